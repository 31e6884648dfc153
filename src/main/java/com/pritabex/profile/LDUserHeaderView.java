/*
 * Profile header that inflates its layout into itself and forwards presses of the family-map and
 * settings buttons to a listener given at construction. The two setUserProfileInfo overloads fill
 * the header from the signed-in user's info or from a friend record. In both, the profile picture
 * URL is formed by putting an id into LDApiClient.URL_PROFILE_PICTURE_FORMAT and is loaded with
 * the public options field.
 */
package com.pritabex.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDRoundedImageView;
import com.nhaarman.supertooltips.ToolTipView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LDUserHeaderView extends LinearLayout implements ToolTipView.OnToolTipViewClickedListener {

	/**
	 * Implemented by the hosting screen, and called on the UI thread from the button click
	 * handlers.
	 */
	public static interface LDUserHeaderViewListener {
		void onFamilyMapButtonClicked();
		void onSettingButtonClicked();
	}

	private LDUserHeaderViewListener mListener;
	private ImageButton mIBFamilyMap;
	private ImageButton mIBSetting;
	private LDRoundedImageView mIVProfile;
	private TextView mTVFullName;
	private ImageView mIVRelation;
	public DisplayImageOptions options;

	/**
	 * The listener may be null, in which case both buttons do nothing.
	 */
	public LDUserHeaderView(Context context, LDUserHeaderViewListener listener) {
		super(context);

		// Get data
		mListener = listener;

		// Inflate View
		ViewGroup _view = (ViewGroup) View.inflate(getContext(),R.layout.view_header_userprofile, null);
		// The layout is inflated without a parent and then added as the single child, so this
		// LinearLayout only wraps it.
		addView(_view);

		// Init UI
		initUI(context, _view);

	}

	private void initUI(Context context, View view) {
		// Mapping View

		mIVProfile = view.findViewById(R.id.ivProfile);
		mTVFullName = view.findViewById(R.id.tvUserName);

		mIBFamilyMap = view.findViewById(R.id.ibFamilyMap);
		mIBFamilyMap.setOnClickListener(mIBFamilyMapClickListener);
		mIVRelation = view.findViewById(R.id.ivRelation);

		mIBSetting = view.findViewById(R.id.ibSetting);
		mIBSetting.setOnClickListener(mIBSettingClickListener);

	}

	/**
	 * Field initializers run before the constructor body, so this listener and the settings one
	 * already exist when initUI attaches them.
	 */
	private OnClickListener mIBFamilyMapClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onFamilyMapButtonClicked();
		}
	}; 

	private OnClickListener mIBSettingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onSettingButtonClicked();
		}
	}; 

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
	}

	/**
	 * The user's own profile needs no relation badge, so the icon is hidden rather than set.
	 */
	public void setUserProfileInfo(LDUserInfo userInfo){
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		imageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT,userInfo.userId), mIVProfile,options, null);
		
		mIVRelation.setVisibility(View.INVISIBLE);
		
		mTVFullName.setText(userInfo.userName);
		
	}
	
	public void setUserProfileInfo(LDFriend friendInfo){
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		// A friendType of 0 takes the picture from userId, and any other value takes it from
		// friendId.
		if(friendInfo.friendType == 0)
			imageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT,friendInfo.userId), mIVProfile,options, null);
		else
			imageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT,friendInfo.friendId), mIVProfile,options, null);
			
		mTVFullName.setText(friendInfo.friendName);
		// The relation image comes from mapping friendRelation through LDFriend.
		mIVRelation.setImageResource(LDFriend.getRelationImageResourceByRelation(friendInfo.friendRelation));
	}
}
