/*
 * Array adapter for liker rows. Each row caches an LDLikeUserHolder in its view tag, so recycled
 * rows reuse it instead of looking their views up again.
 */
package com.pritabex.likes;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pritabex.R;
import com.pritabex.model.LDLikeUser;
import com.pritabex.operator.LDAddFriendListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDLikeUserListAdapter extends ArrayAdapter<LDLikeUser> {

	private ArrayList<LDLikeUser> mLikeUserList;
	private Context mContext;
    /**
     * Not read anywhere in this adapter.
     */
    public LDAddFriendListAdapter.AddFriendListAdapterListener mListener;

	/**
	 * Passed to every holder's image load; the owner sets it.
	 */
	public DisplayImageOptions mImageOptions;

	public LDLikeUserListAdapter(Context context, int textViewResourceId,
			ArrayList<LDLikeUser> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mLikeUserList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LDLikeUserHolder holder = null;
		View row = convertView;
		if (row == null) {
			// The context given to the constructor must be an Activity for this cast to succeed.
			row = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.listitem_likeuser, parent, false);
			holder = new LDLikeUserHolder(row);
			row.setTag(holder);
		} else {
			holder = (LDLikeUserHolder) row.getTag();
		}

		LDLikeUser likeUser = mLikeUserList.get(position);
		holder.setUserInfo(likeUser, mImageOptions);

		return row;
	}

}
