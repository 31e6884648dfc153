/*
 * Holds the views of one liker row and fills them from an LDLikeUser. The constructor looks up the
 * views once. setUserInfo loads the profile picture asynchronously through ImageLoader from a URL
 * built with the user's id, sets the name, and shows a relation badge only for friends.
 */
package com.pritabex.likes;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDLikeUser;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LDLikeUserHolder {

	private LDRoundedImageView mIVProfile;
	private ImageView mIVRelation;
	private TextView mTVUserName;
    /**
     * Public so the owner can wire it; nothing here sets its listener or visibility.
     */
    public ImageButton ibRemoveFriend;

	public LDLikeUserHolder(View view) {
		mIVProfile = view.findViewById(R.id.ivProfile);
		mIVRelation = view.findViewById(R.id.ivRelation);
		mTVUserName = view.findViewById(R.id.tvUserName);
        ibRemoveFriend = view.findViewById(R.id.btRemoveFriend);
	}

	public void setUserInfo(LDLikeUser user, DisplayImageOptions options) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The URL is LDApiClient.URL_PROFILE_PICTURE_FORMAT filled with the user's id. None of the
		// listener callbacks do anything.
		imageLoader.displayImage(
				String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT,
						user.userId), mIVProfile, options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		mTVUserName.setText(user.userName);

		// Only a friend value of 1 shows the badge. Any other value hides it with INVISIBLE, which
		// keeps its space in the layout.
		if (user.friend == 1) {
			mIVRelation.setImageResource((LDFriend
					.getRelationImageResourceByRelation(user.relation)));
			mIVRelation.setVisibility(View.VISIBLE);
		} else {
			mIVRelation.setVisibility(View.INVISIBLE);
		}

	}

}
