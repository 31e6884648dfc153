/*
 * Adapts a list of LDMessage objects into chat rows for a list view, using one of two row layouts
 * per message: messages whose isMine() is true get listitem_row_left, and the rest get
 * listitem_row_right. getView binds the message text and loads the sender's profile picture
 * through the shared ImageLoader. The picture URL is built from the message's userId, and the load
 * uses the public options field. Rows are recycled through a ViewHolder tag whose holderType
 * records which layout the row holds.
 */
package com.pritabex.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDMessage;
import com.pritabex.utils.LDApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BubbleListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<LDMessage> mMessages;

    /**
     * Passed to every image load. getView reads it on each call, so a change takes effect for rows
     * bound afterwards.
     */
    public DisplayImageOptions options;

    public BubbleListAdapter(Context mContext, ArrayList<LDMessage> mMessages) {
        this.mContext = mContext;
        this.mMessages = mMessages;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot in the list, not a particular message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LDMessage item = (LDMessage)getItem(position);

        ViewHolder holder;

        // holderType 0 marks the left layout and 1 the right one. A recycled row is reused only
        // when its holderType matches the current message; otherwise a new row with the matching
        // layout is inflated in its place.
        if(convertView == null) {
            holder = new ViewHolder();

            if(item.isMine()) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.listitem_row_left, parent, false);
                holder.holderType = 0;
            } else {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.listitem_row_right, parent, false);
                holder.holderType = 1;
            }

            holder.message = convertView.findViewById(R.id.textview_message);
            holder.profileImageView = convertView.findViewById(R.id.imageview_user);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            if(item.isMine()) {
                if(holder == null || holder.holderType != 0) {
                    holder = new ViewHolder();

                    convertView = LayoutInflater.from(this.mContext).inflate(R.layout.listitem_row_left, parent, false);
                    holder.holderType = 0;
                    holder.message = convertView.findViewById(R.id.textview_message);
                    holder.profileImageView = convertView.findViewById(R.id.imageview_user);

                }
            } else {
                if(holder == null || holder.holderType != 1) {
                    holder = new ViewHolder();

                    convertView = LayoutInflater.from(this.mContext).inflate(R.layout.listitem_row_right, parent, false);
                    holder.holderType = 1;
                    holder.message = convertView.findViewById(R.id.textview_message);
                    holder.profileImageView = convertView.findViewById(R.id.imageview_user);

                }
            }
        }

        holder.message.setText(item.getMessage());


        // The URL is URL_PROFILE_PICTURE_FORMAT with the message's userId filled in by
        // String.format, and the null last argument means no loading listener is attached.
        ImageLoader.getInstance().displayImage(
                String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, item.userId),
                holder.profileImageView,
                this.options,
                null);

        return convertView;
    }

    private static class ViewHolder {
        int holderType;
        TextView message;
        ImageView profileImageView;
    }

}
