/*
 * Adapts a list of LDComment objects into rows that show the author's profile picture, user name,
 * comment text and a relative date. It reads from the list object the caller passes in, so changes
 * to that list show up once notifyDataSetChanged is called. Rows are recycled through a holder
 * stored as the view tag. The public mOptions field is set by the caller and used for every image
 * load.
 */
package com.pritabex.feeds;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDComment;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDPrettyDate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LDCommentListAdapter extends ArrayAdapter<LDComment>{
	private Context mContext;
	private ArrayList<LDComment> mCommentList;
	private ImageLoader mImageLoader;
	private int mLayoutResourceId;
	
	/**
	 * Public so the owning activity can assign it after construction; it is passed to each
	 * displayImage call.
	 */
	public DisplayImageOptions mOptions;
	
	public LDCommentListAdapter (Context context, int textViewResourceId, ArrayList<LDComment> objects)
	{
		super (context, textViewResourceId, objects);
		this.mContext = context;
		this.mCommentList = objects;
		this.mImageLoader = ImageLoader.getInstance();
		
		mLayoutResourceId = textViewResourceId;
	}
	/**
	 * Caches the four child views per row so recycled rows skip the findViewById lookups.
	 */
	static class CommentHolder
	{
		private ImageView ivProfile;
		private TextView tvUserName;
		private TextView tvComment;
		private TextView tvDay;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHolder holder = null;
		View row = convertView;
		
		if (row == null)
		{
			// A new row is inflated only when no recycled view is given; the cast means the
			// adapter needs an Activity as its context.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row	= inflater.inflate(mLayoutResourceId, parent, false);
			holder = new CommentHolder ();
			holder.ivProfile = row.findViewById(R.id.imageview_user);
			holder.tvUserName = row.findViewById(R.id.textview_username);
			holder.tvComment = row.findViewById(R.id.textview_comment);
			holder.tvDay = row.findViewById(R.id.textview_day);
			row.setTag(holder);
		}
		else
		{
			holder = (CommentHolder) row.getTag();
		}
		
		LDComment commentItem = mCommentList.get(position);
		
		// The picture URL is built by formatting the comment's userId into
		// URL_PROFILE_PICTURE_FORMAT, and the image is loaded asynchronously into the row's
		// ImageView.
		mImageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, commentItem.userId), holder.ivProfile, mOptions, null);
		
		holder.tvUserName.setText(commentItem.userName);
		holder.tvComment.setText(commentItem.comment);
		// A null date sets empty text so a recycled row does not keep the previous comment's date.
		if (commentItem.createdDate != null)
		{
			LDPrettyDate prettyDate = new LDPrettyDate (commentItem.createdDate);
			holder.tvDay.setText(prettyDate.toString());
		}
		else
			holder.tvDay.setText("");
		return row;
	}
}
