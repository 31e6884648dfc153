/*
 * Feeds friend records into an AdapterView using the view-holder pattern. Each new row is inflated
 * from item_friend once and gets an LDFriendItem stored as its tag; recycled rows reuse that
 * holder. Every bind replaces the holder's tap listener with one that reports the record now shown
 * to this adapter's public listener.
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

public class LDFriendListAdapter extends ArrayAdapter<LDFriend> {
    private Context mContext;
    private ArrayList<LDFriend> mFriendList;
    /**
     * Copied into a holder only when its row is first created, so assigning it after rows exist
     * does not reach those rows.
     */
    public DisplayImageOptions mImageOptions;
    /**
     * Read when a tap happens, so it can be assigned or changed after rows are built.
     */
    public FriendListAdapterListener mListener;

    public interface FriendListAdapterListener{
        void didSelectFriend(LDFriend friend);
    }

	public LDFriendListAdapter(Context context, int textViewResourceId, ArrayList<LDFriend> lstFriend) {
		super(context, textViewResourceId, lstFriend);
		mContext = context;
		mFriendList = lstFriend;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		LDFriendItem holder = null;

		if (row == null)
		{
			// The cast requires the context passed to the constructor to be an Activity; any other
			// context throws ClassCastException here.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.item_friend, parent, false);

			holder = new LDFriendItem(row, mContext);
			holder.options = mImageOptions;
			row.setTag(holder);
		}
		else
		{
			holder = (LDFriendItem)row.getTag();
		}

        final LDFriend friend = mFriendList.get(position);
        // A new listener is built on every bind, capturing the final friend. A recycled row
        // therefore reports the friend it shows now, not the one it showed before.
        holder.listener = new LDFriendItem.FriendItemListener() {
            @Override
            public void didSelectFriendItem() {
                if(mListener != null){
                    mListener.didSelectFriend(friend);
                }
            }
        };
		holder.setFriendInfo(friend);

		return row;
	}
}
