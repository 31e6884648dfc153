/*
 * Builds each notification row from four parts: the actor's profile picture loaded from a URL made
 * with actorId, an optional post thumbnail, the user name and the message text. It reads the same
 * list the activity fills, so new data appears after notifyDataSetChanged. Row views are recycled
 * through a NotifyHolder kept in each view's tag.
 */
package com.pritabex.notifications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDNotification;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDNotificationListAdapter extends ArrayAdapter<LDNotification>{

	private Context mContext;
	private ArrayList<LDNotification> mNotificationList;	
	private int mLayoutResourceId;
	
	private Bitmap mProfilePlaceholderBitmap;
	private Bitmap mThumbnailPlaceholderBitmap;
	public DisplayImageOptions mProfileImageOptions;
	private DisplayImageOptions mThumbnailOptions;
	
	public LDNotificationListAdapter(Context context, int layoutResourceId,
			ArrayList<LDNotification> data) {
		super(context, layoutResourceId, data);

		mContext = context;
		// This is the same list object the activity fills; it is not copied.
		mNotificationList = data;
		mLayoutResourceId = layoutResourceId;
		
		// Image options and placeholder bitmaps are prepared once here and reused for every row.
		mThumbnailOptions = LDUtils.getDisplayImageOptions(mContext, R.color.color_placeholder_feedimage);		
		mProfilePlaceholderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_profile_placeholder);
		mThumbnailPlaceholderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.color.color_placeholder_feedimage);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		NotifyHolder holder = null;

		// Only a fresh row inflates its layout and looks up its child views; recycled rows reuse
		// the holder stored in their tag.
		if (rowView == null) {
			// The cast requires the adapter to be built with an Activity context.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();			
			rowView = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new NotifyHolder();
			holder.ivProfile = rowView.findViewById(R.id.ivProfile);
			holder.tvUserName = rowView.findViewById(R.id.tvUserName);			
			holder.tvComment = rowView.findViewById(R.id.tvComment);
			holder.ivFeedThumb = rowView.findViewById(R.id.ivThumbnail);						
			
			rowView.setTag(holder);

		} else {
			holder = (NotifyHolder) rowView.getTag();
		}

		LDNotification notify = mNotificationList.get(position);
		
		//Profile image
		ImageView ivProfile = holder.ivProfile;
		// The URL is URL_PROFILE_PICTURE_FORMAT with actorId substituted through String.format.
		LDUtils.loadImage(ivProfile, String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, notify.actorId), mProfileImageOptions, mProfilePlaceholderBitmap);

		//Image thumbnail
		ImageView ivThumb = holder.ivFeedThumb;
		// Both branches set visibility because a recycled row may still carry the previous row's
		// state.
		if(notify.thumbnailUrl != null && notify.thumbnailUrl.length() > 0){
			ivThumb.setVisibility(View.VISIBLE);
		}else{
			ivThumb.setVisibility(View.GONE);
		}
		LDUtils.loadImage(ivThumb, notify.thumbnailUrl, mThumbnailOptions, mThumbnailPlaceholderBitmap);
		
		holder.tvUserName.setText(notify.userName);		
		holder.tvComment.setText(notify.message);
		
		return rowView;
	}

	/**
	 * Caches the four child views of a row, so getView skips findViewById when a row is reused.
	 */
	static class NotifyHolder {		
		private ImageView ivProfile;
		private ImageView ivFeedThumb;
		private TextView tvUserName;
		private TextView tvComment;		
	}

}
