/*
 * Binds one friend record onto an inflated row view. The constructor looks up the child views
 * once, and setFriendInfo rewrites the name, relation label, unread badge, profile picture and
 * relation icon on every bind. Because of this, a recycled row never keeps data from the record it
 * showed before. A tap on the profile picture goes to whatever listener is set at the moment of
 * the tap, so the owner can swap the listener each time it rebinds the row. The public image
 * options are passed to the image loader on each bind, so the owner assigns them before the first
 * bind.
 */
package com.pritabex.friends;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.model.LDCommon;
import com.pritabex.model.LDFriend;
import com.pritabex.utils.LDApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LDFriendItem {

    private Context mContext;
	private ImageView mIVProfile;
    private ImageView mIVFriendType;
    private TextView nameTextView;
    private TextView relateTextView;

    private FrameLayout badgeFrameLayout;
    private TextView badgeTextView;
	/**
	 * Passed unchanged to ImageLoader.displayImage on every bind and stays null until the owner
	 * assigns it.
	 */
	public DisplayImageOptions options;
	
	/**
	 * The callback carries no data, so the owner must capture which record the row currently shows
	 * when it builds the listener.
	 */
	public interface FriendItemListener{
		void didSelectFriendItem();
	}
	
	/**
	 * This field is read at tap time, not at construction. Replacing it after a rebind redirects
	 * later taps to the new record.
	 */
	public FriendItemListener listener;
	
	public LDFriendItem(View view, Context context){
		mContext = context;

        badgeFrameLayout = view.findViewById(R.id.flBadge);
        badgeTextView = view.findViewById(R.id.tvBadge);

        mIVProfile = view.findViewById(R.id.ivProfile);
        // The null check makes a tap before any listener is assigned do nothing.
        mIVProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.didSelectFriendItem();
                }
            }
        });
        mIVFriendType = view.findViewById(R.id.ivType);

        nameTextView = view.findViewById(R.id.tvName);
        relateTextView = view.findViewById(R.id.tvRelation);
	}

    /**
     * GONE takes the icon out of the layout entirely, so neighbouring views may move into its
     * space; VISIBLE puts it back.
     */
    public void setHiddenTypeIcon(boolean bHidden){
        if(bHidden){
            mIVFriendType.setVisibility(View.GONE);
        }else{
            mIVFriendType.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Every bound view is written on each call, including the fallback cases, so a row reused for
	 * another friend shows nothing of the old one. The friend must be non-null.
	 */
	public void setFriendInfo(LDFriend friend){
        nameTextView.setText(friend.friendName);
        relateTextView.setText(getRelationShipStringFromRelation(friend.friendRelation));

        // A zero count uses INVISIBLE, so the badge keeps its space and the row layout does not
        // shift. Any other count, negative included, shows the badge.
        if(friend.messageCount == 0){
            badgeFrameLayout.setVisibility(View.INVISIBLE);
        }else{
            badgeFrameLayout.setVisibility(View.VISIBLE);
        }
        // The text is set even while the badge is hidden. A count of 0 writes "0" into the hidden
        // badge, and a count of 3 shows "3".
        badgeTextView.setText(String.format("%d", friend.messageCount));
        // A friendType of 0 formats the picture URL with userId; any other type uses friendId. For
        // example, the friend list loader sets type 1, so its rows load by friendId.
        ImageLoader.getInstance().displayImage((friend.friendType == 0)? String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friend.userId) : String.format(LDApiClient.URL_PROFILE_PICTURE_FORMAT, friend.friendId), mIVProfile, options, null);

        // Codes 1 to 7 pick a relation icon and -1 picks the phone icon. Any other code clears the
        // background, so a recycled row shows no icon of its previous friend.
        if(friend.friendRelation == LDCommon.RELATION_FRIEND){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_friend);
        }else if(friend.friendRelation == LDCommon.RELATION_MOTHER){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_mother);
        }else if(friend.friendRelation == LDCommon.RELATION_FATHER){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_father);
        }else if(friend.friendRelation == LDCommon.RELATION_BROTHER){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_brother);
        }else if(friend.friendRelation == LDCommon.RELATION_SISTER){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_sister);
        }else if(friend.friendRelation == LDCommon.RELATION_GRANDMA){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_grandma);
        }else if(friend.friendRelation == LDCommon.RELATION_GRANDPA){
            mIVFriendType.setBackgroundResource(R.drawable.ico_profile_grandfathrer);
        }else if(friend.friendRelation == -1){
            mIVFriendType.setBackgroundResource(R.drawable.ico_phone_call);
        }else{
            mIVFriendType.setBackgroundResource(0);
        }
	}
    
    /**
     * Maps a relation code to a localised label from the context's resources. Any code not
     * matched, -1 included, returns the empty string, so the relation text shows blank.
     */
    private String getRelationShipStringFromRelation(int nRelation){
        String strRelation = "";
        switch (nRelation) {
            case LDCommon.RELATION_FRIEND:
                strRelation = mContext.getResources().getString(R.string.label_relationship_friend);
                break;
            case LDCommon.RELATION_MOTHER:
                strRelation = mContext.getResources().getString(R.string.label_relationship_mother);
                break;
            case LDCommon.RELATION_FATHER:
                strRelation = mContext.getResources().getString(R.string.label_relationship_father);
                break;
            case LDCommon.RELATION_BROTHER:
                strRelation = mContext.getResources().getString(R.string.label_relationship_brother);
                break;
            case LDCommon.RELATION_SISTER:
                strRelation = mContext.getResources().getString(R.string.label_relationship_sister);
                break;
            case LDCommon.RELATION_GRANDMA:
                strRelation = mContext.getResources().getString(R.string.label_relationship_grandma);
                break;
            case LDCommon.RELATION_GRANDPA:
                strRelation = mContext.getResources().getString(R.string.label_relationship_grandpa);
                break;
            // This case falls into default, which only breaks, so the result is the same as with
            // its own break.
            case LDCommon.RELATION_OTHER:
                strRelation = mContext.getResources().getString(R.string.label_relationship_other);
            default:
                break;
        }

        return strRelation;
    }

}
