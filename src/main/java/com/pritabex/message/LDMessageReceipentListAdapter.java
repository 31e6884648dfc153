/*
 * Binds LDFriend objects to item_friend rows through LDFriendItem holders and reports taps to
 * mListener as didSelectFriend. The list is typed as Object, and getView casts each entry to
 * LDFriend.
 */
package com.pritabex.message;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pritabex.R;
import com.pritabex.friends.LDFriendItem;
import com.pritabex.model.LDFriend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDMessageReceipentListAdapter extends ArrayAdapter<Object> {
    private Context mContext;
    private ArrayList<Object> mFriendList;

    public static interface ReceiptListAdapterListener {
        public void didSelectFriend(LDFriend friend);
    }
    public ReceiptListAdapterListener mListener;

    /**
     * Copied into a holder only when its row is first inflated, so it has to be set before the
     * grid first asks for rows.
     */
    public DisplayImageOptions options;

    public LDMessageReceipentListAdapter(Context context, int resource, ArrayList<Object> objects) {
        super(context, resource, objects);
        mContext = context;
        mFriendList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LDFriendItem holder = null;

        if(row == null)
        {
            // The context is cast to Activity to reach its inflater, so this adapter needs an
            // Activity as its context.
            row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_friend, parent, false);

            holder = new LDFriendItem(row, mContext);
            holder.setHiddenTypeIcon(true);
            holder.options = this.options;

            row.setTag(holder);
        }
        else
        {
            holder = (LDFriendItem)row.getTag();
        }


        final LDFriend friend = (LDFriend)this.mFriendList.get(position);
        holder.setFriendInfo(friend);
        // The listener is replaced at each bind and captures this position's friend, so a recycled
        // row reports the friend it shows now. With mListener null, a tap does nothing.
        holder.listener = new LDFriendItem.FriendItemListener() {
            @Override
            public void didSelectFriendItem() {
                if(mListener != null) {
                    mListener.didSelectFriend(friend);
                }
            }
        };

        return row;
    }

}
