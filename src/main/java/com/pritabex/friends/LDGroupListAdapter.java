/*
 * Binds a list of LDGroup entries to rows inflated from listitem_group, each showing the group's
 * icon, name and friend count. Rows handed back by the list are reused: on first inflation a
 * holder caching the child views is stored as the row's tag, and on later binds it is read back,
 * so findViewById runs once per row view instead of once per bind.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDGroupIconView;
import com.pritabex.model.LDGroup;

import java.util.ArrayList;

public class LDGroupListAdapter extends ArrayAdapter<LDGroup> {
    
	static class LDGroupHolder {
        public LDGroupIconView ivGroup;
        public TextView tvGroupName;
        public TextView tvFriendCount;
        public LinearLayout llFriends;
    }
    
    private Context mContext;
    private ArrayList<LDGroup>	mGroupList;
    
    public LDGroupListAdapter(Context context, int textViewResourceId, ArrayList<LDGroup> groups) {
        super(context, textViewResourceId, groups);
        mContext = context;
        mGroupList = groups;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LDGroupHolder holder;
        if (row == null) {
            // The context must be an Activity, because the inflater is taken from it; any other
            // Context makes this cast throw.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.listitem_group, parent, false);

            holder = new LDGroupHolder();
            holder.ivGroup = row.findViewById(R.id.ivGroup);
            holder.tvGroupName = row.findViewById(R.id.tvGroupName);
            holder.tvFriendCount = row.findViewById(R.id.tvCount);
            
            row.setTag(holder);
        } else {
            // A recycled row always carries the holder set when it was inflated, so the lookups
            // above are skipped.
            holder = (LDGroupHolder)row.getTag();
        }
        
        LDGroup groupInfo = mGroupList.get(position);
        holder.ivGroup.setGroupInfo(groupInfo);
        holder.tvGroupName.setText(groupInfo.groupName);
        // Formats the count as a plain decimal, e.g. a friendCount of 12 shows as "12".
        holder.tvFriendCount.setText(String.format("%d", groupInfo.friendCount));
        
        return row;
    }
}
