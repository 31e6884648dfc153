/*
 * Binds a list of friend candidates to rows of an Android list, one row per entry. getView
 * inflates or reuses a row and caches its child views in a holder. It then shows either an invite
 * button for contact-sourced entries or an add/relationship button for the others, fills the
 * status text and loads a profile picture. Button clicks go to the public listener field, which
 * callers assign after construction. The two private helpers turn a relation code into a button
 * background or a text label.
 */
package com.pritabex.operator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDCommon;
import com.pritabex.model.LDFriend;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDRoundedImageView;
import com.pritabex.utils.LDUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class LDAddFriendListAdapter extends ArrayAdapter<LDFriend> {
	
	public interface AddFriendListAdapterListener {
        void addFriendButtonClicked(View sendView, int position, LDFriend friend);
        void inviteFriendButtonClicked(View sendView, int position, LDFriend friend);
    }
    /**
     * Public and possibly null; each click handler checks it before calling, so clicks do nothing
     * until a caller assigns it.
     */
    public AddFriendListAdapterListener mListener;

	private Context mContext;
    /**
     * The same list object handed to the superclass, so getView reads exactly the entries the
     * ArrayAdapter counts.
     */
    private ArrayList<LDFriend> mFriendList;
    private DisplayImageOptions mProfileImageOptions;
    /**
     * Decoded once here and reused by every row as the fallback image, instead of decoding on each
     * bind.
     */
    private Bitmap mPlaceholderBitmap;
    
    public LDAddFriendListAdapter(Context context, int textViewResourceId, ArrayList<LDFriend> friendList){
    	super(context, textViewResourceId, friendList);
    	mContext = context;
    	mFriendList = friendList;
    	mProfileImageOptions = LDUtils.getDisplayImageOptions(mContext, R.drawable.ico_profile_placeholder);
        mPlaceholderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ico_profile_placeholder);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
    	
        View v = convertView;
        AddFriendHolder holder;
        
        // Only freshly inflated rows get a new holder stored in their tag. Recycled rows reuse
        // that holder, so the code below must reset visibility and text for whichever entry the
        // row now shows.
        if(v == null){
        	// The cast requires the adapter's context to be an Activity; any other Context throws
        	// ClassCastException here.
        	LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        	v = inflater.inflate(R.layout.listitem_addfriend, parent, false);
        	
        	holder = new AddFriendHolder();
        	holder.ivProfile = v.findViewById(R.id.ivProfile);
        	holder.nameTextView = v.findViewById(R.id.tvName);
        	holder.distanceTextView = v.findViewById(R.id.tvDistance);
        	holder.addFriendButton = v.findViewById(R.id.ibAddFriend);
        	holder.inviteButton = v.findViewById(R.id.btInvite);
        	v.setTag(holder);
        	
        } else {
        	
        	holder = (AddFriendHolder)v.getTag();
        }
        
        final LDFriend friend = mFriendList.get(position);
        
        // Contact entries get only the invite button and an empty status line, because they have
        // no distance or relation to show.
        if(friend.userFromContact){
        	
        	holder.inviteButton.setVisibility(Button.VISIBLE);
        	holder.addFriendButton.setVisibility(ImageButton.GONE);
        	holder.distanceTextView.setText("");
        	
        } else {
        	
        	holder.inviteButton.setVisibility(Button.GONE);
        	holder.addFriendButton.setVisibility(ImageButton.VISIBLE);
        	
        	// Uses the default locale and one decimal place, so a distance of 12.345 becomes "12.3
        	// m". The relation branches below may overwrite this text.
        	holder.distanceTextView.setText(String.format("%.1f m", friend.distance));
        	// friendRelationType 0 shows the add icon until requestSent becomes nonzero, and then
        	// shows the pending icon. Type 1 always shows pending with the "following" label. Type
        	// 2 keeps the distance text and shows the relation's own icon.
        	if(friend.friendRelationType == 0){
        		
        		if(friend.requestSent == 0) {
        			
        			holder.addFriendButton.setBackgroundResource(R.drawable.ico_btn_addfriend);
        			
        		} else {
        			
        			// label_state_following is a format string that takes the relation label. For
        			// an unknown relation code it receives the empty string.
        			holder.distanceTextView.setText(String.format(mContext.getResources().getString(R.string.label_state_following), 
            				getRelationShipStringFromRelation(friend.friendRelation)));
        			holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_pending);
        		}
        		
        	} else if (friend.friendRelationType == 1){
        		
        		holder.distanceTextView.setText(String.format(mContext.getResources().getString(R.string.label_state_following), 
        				getRelationShipStringFromRelation(friend.friendRelation)));
        		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_pending);
        		
        	} else if (friend.friendRelationType == 2) {
        		
        		showRelationImageByRelation(friend.friendRelation, holder);
        	}
        	
        }
        
        // Final copy so the anonymous listeners can capture it; the whole row view is what the
        // listener receives.
        final View sendView = v;
        
        // Listeners are replaced on every bind so a recycled row reports its current position and
        // friend, not those of the entry it showed before.
        holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Only type 0 entries forward the click. Types 1 and 2 still show the button but
            	// ignore taps on it.
            	if(friend.friendRelationType != 0)
            		return;
            	
            	if(mListener != null)
            		mListener.addFriendButtonClicked(sendView, position, friend);
            }
        });
        
        holder.inviteButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The invite button is hidden for non-contact entries, but this guard still blocks
				// any click that arrives for them.
				if(!friend.userFromContact)
					return;
				
				if(mListener != null)
					mListener.inviteFriendButtonClicked(sendView, position, friend);
			}
		});
        
        holder.nameTextView.setText(friend.friendName);
        ImageView profileView = holder.ivProfile;
        if(friend.userFromContact){
        	// The thumbnail is read by contactId on the calling thread during every bind. A null
        	// result falls back to the cached placeholder.
        	Bitmap contactPhoto = LDUtils.loadContactPhotoThumbnail(mContext, friend.contactId);
        	if(contactPhoto != null){
        		
        		LDUtils.loadImage(profileView, null, mProfileImageOptions, contactPhoto);
        	} else
        		LDUtils.loadImage(profileView, null, mProfileImageOptions, mPlaceholderBitmap);
        	
        } else {
        	
        	// friendType 0 builds the picture URL from userId; every other friendType builds it
        	// from friendId.
        	if(friend.friendType == 0){
            	String thumbUrl = String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friend.userId);
            	LDUtils.loadImage(profileView, thumbUrl, mProfileImageOptions, mPlaceholderBitmap);
            	
            } else {
            	
            	String thumbUrl = String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friend.friendId);
            	LDUtils.loadImage(profileView, thumbUrl, mProfileImageOptions, mPlaceholderBitmap);
            }
        }
        return v;
    }
    
    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    static class AddFriendHolder {
		LDRoundedImageView ivProfile;
		TextView nameTextView;
		TextView distanceTextView;
		ImageButton addFriendButton;
		Button inviteButton;
	}
    
    /**
     * Compares against each LDCommon relation constant in turn. A code that matches none of them
     * sets no background at all.
     */
    private void showRelationImageByRelation(int relation, AddFriendHolder holder){
    	
    	if(relation == LDCommon.RELATION_FRIEND){
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_friend);
    		
    	} else if(relation == LDCommon.RELATION_MOTHER) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_mother);
    		
    	} else if(relation == LDCommon.RELATION_FATHER) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_father);
    		
    	} else if(relation == LDCommon.RELATION_BROTHER) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_brother);
    		
    	} else if(relation == LDCommon.RELATION_SISTER) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_sister);
    		
    	} else if(relation == LDCommon.RELATION_GRANDMA) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_grandma);
    		
    	} else if(relation == LDCommon.RELATION_GRANDPA) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_grandfa);
    		
    	} else if(relation == LDCommon.RELATION_OTHER) {
    		
    		holder.addFriendButton.setBackgroundResource(R.drawable.ico_relationship_other);
    	}
    }
    
	/**
	 * Same relation codes as showRelationImageByRelation, mapped to localized labels; any code not
	 * listed returns the empty string.
	 */
	private String getRelationShipStringFromRelation(int relation){
    	String relationShipString = "";
    	
    	switch (relation) {
		case LDCommon.RELATION_FRIEND:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_friend);
			break;
			
		case LDCommon.RELATION_BROTHER:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_brother);
			break;
			
		case LDCommon.RELATION_SISTER:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_sister);
			break;
			
		case LDCommon.RELATION_FATHER:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_father);
			break;
			
		case LDCommon.RELATION_MOTHER:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_mother);
			break;
			
		case LDCommon.RELATION_GRANDPA:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_grandpa);
			break;
			
		case LDCommon.RELATION_GRANDMA:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_grandma);
			break;
		
		case LDCommon.RELATION_OTHER:
			relationShipString = mContext.getResources().getString(R.string.label_relationship_other);
			break;
			
		default:
			break;
		}
    	
    	return relationShipString;
    }
    
}
