/*
 * Holds the views of one group member row and fills them on each bind. The picture URL is always
 * built from friendId, the name is set as text, and the relation icon comes from LDFriend's
 * relation-to-resource mapping. The remove button is public so the adapter can attach its own
 * click handler on every bind.
 */
package com.pritabex.friends;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDFriend;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LDGroupFriendHolder {
	public ImageButton ibRemoveFriend;
	private LDRoundedImageView mIVProfile;
	private ImageView mIVRelation;
	private TextView mTVUserName;
	
	public LDGroupFriendHolder(View view) {
		mIVProfile = view.findViewById(R.id.ivProfile);
		mIVRelation = view.findViewById(R.id.ivRelation);
		mTVUserName = view.findViewById(R.id.tvUserName);
		ibRemoveFriend = view.findViewById(R.id.btRemoveFriend);
	}
	
	public void setUserInfo(LDFriend friend, DisplayImageOptions options){
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Every loading callback is empty, so the result of the load has no effect here beyond
		// what the image loader itself draws. The options may be null if the adapter never set
		// them.
		imageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friend.friendId), mIVProfile, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				
			}
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		mTVUserName.setText(friend.friendName);
		// Sets the foreground image, whereas LDFriendItem sets its relation icon as the
		// background.
		mIVRelation.setImageResource(LDFriend.getRelationImageResourceByRelation(friend.friendRelation));
	}

}
