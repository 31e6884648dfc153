/*
 * Binds LDFriend entries to rows from listitem_addfriend that show a rounded profile picture and a
 * name, with the distance label and invite button hidden. Each row's add button reports its
 * position to the listener given at construction. As in the group adapter, a holder stored as the
 * row tag caches the child views across reuse. Profile pictures load asynchronously through
 * Universal Image Loader from a URL built from the friend id.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDFriend;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LDNotGroupFriendListAdapter extends ArrayAdapter<LDFriend> {
	
	public interface LDNotGroupUserAdapterListener {
		/**
		 * Receives the adapter position of the row whose add button was tapped.
		 */
		void addFriend (int position);
	}
	
	static class AddFriendHolder {
        public LDRoundedImageView	ivProfile;
        public TextView	tvName;
        public TextView	tvDistance;
        public Button	btInvite;
        
        public ImageButton ibAddFriend;
    }
    
	/**
	 * Shared Universal Image Loader singleton; it must be initialised with a configuration before
	 * displayImage is called, or the call throws.
	 */
	private ImageLoader			mImageLoader = ImageLoader.getInstance();
	
    private Context mContext;
    private ArrayList<LDFriend> mUserList;
    private LDNotGroupUserAdapterListener mListener;
    
    /**
     * Used for every image request, so set it before rows are bound; if it is null the loader
     * falls back to its configured default options.
     */
    public DisplayImageOptions mImageOptions;
    
    public LDNotGroupFriendListAdapter(Context context, int textViewResourceId, ArrayList<LDFriend> users, LDNotGroupUserAdapterListener listener) {
        super(context, textViewResourceId, users);
        mContext = context;
        mUserList = users;
        mListener = listener;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AddFriendHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.listitem_addfriend, parent, false);

            holder = new AddFriendHolder();
            holder.ivProfile = row.findViewById(R.id.ivProfile);
            holder.tvName = row.findViewById(R.id.tvName);
            holder.tvDistance = row.findViewById(R.id.tvDistance);
            // Hidden once at inflation; nothing in this adapter shows them again, so recycled rows
            // keep them hidden.
            holder.tvDistance.setVisibility(View.GONE);
            holder.ibAddFriend = row.findViewById(R.id.ibAddFriend);
            holder.btInvite = row.findViewById(R.id.btInvite);
            holder.btInvite.setVisibility(View.GONE);
            
            row.setTag(holder);
        } else {
            holder = (AddFriendHolder)row.getTag();
        }
        
        LDFriend friendInfo = mUserList.get(position);
        // Set on every bind, not only at inflation, so a recycled row always shows the add icon.
        holder.ibAddFriend.setBackgroundResource(R.drawable.ico_btn_addfriend);
        // A new listener is attached on each bind so that it captures this call's position; one
        // set only at inflation would report the row's earlier position after reuse. A null
        // listener turns the tap into a no-op.
        holder.ibAddFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					mListener.addFriend(position);
				}
			}
		});
        holder.tvName.setText(friendInfo.friendName);
        
        // Formats URL_PROFILE_PICTURE_FORMAT with the friend id and loads the image asynchronously
        // into the holder's view.
        mImageLoader.displayImage(String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friendInfo.friendId), holder.ivProfile, mImageOptions, null);
        
        return row;
    }
}
