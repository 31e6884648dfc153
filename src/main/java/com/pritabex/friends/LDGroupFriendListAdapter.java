/*
 * Lists the members of a group with a remove button on each row, reusing a holder stored in each
 * row's tag. A remove tap reports only the row position to the listener given to the constructor;
 * this adapter never removes anything itself.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pritabex.R;
import com.pritabex.model.LDFriend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDGroupFriendListAdapter extends ArrayAdapter<LDFriend> {
	
	private Context mContext;
	private ArrayList<LDFriend> mFriendList;
	/**
	 * Passed to the holder on every bind, so assigning it later also affects recycled rows.
	 */
	public DisplayImageOptions mImageOptions;
	
	private LDGroupFriendAdapterListener mListener;
	
	public interface LDGroupFriendAdapterListener{
		void removeFriend(int nPosition);
	}

	public LDGroupFriendListAdapter(Context context, int textViewResourceId, ArrayList<LDFriend> lstFriends, LDGroupFriendAdapterListener listener) {
		super(context, textViewResourceId, lstFriends);
		this.mContext = context;
		this.mFriendList = lstFriends;
		this.mListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		LDGroupFriendHolder holder = null;
		
		if (row == null)
		{
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.listitem_groupuser, parent, false);

			holder = new LDGroupFriendHolder(row);
			row.setTag(holder);
		}
		else
		{
			holder = (LDGroupFriendHolder)row.getTag();
		}
		
		LDFriend friend = mFriendList.get(position);
		// The listener is rebuilt on each bind with the final position, so a recycled row reports
		// its current index. That index is the bind-time position and holds only until the list
		// changes and the view is rebound.
		holder.ibRemoveFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.removeFriend(position);
				}
			}
		});
		
		holder.setUserInfo(friend, mImageOptions);
		return row;
	}
	
}
