/*
 * Shows one feed post in full and lets the viewer like it, comment on it, add it to the shoebox,
 * or delete it if they own it. setFeed must run before the view is created, because onCreateView
 * calls initUI, and initUI reads mFeed straight away to fill the views, load both images and
 * attach every click handler. Likes update the icon and count first and then call LDApiClient. The
 * shoebox and delete requests each show a progress dialog that their callbacks dismiss. Delete can
 * only be reached through the context menu that the More button opens.
 */
package com.pritabex.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.LDRichTextView;
import com.pritabex.likes.LDLikeUsersActivity;
import com.pritabex.model.LDComment;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDAspectRatioImageView;
import com.pritabex.utils.LDObservingService;
import com.pritabex.utils.LDPrettyDate;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.todddavies.components.progressbar.ProgressWheel;

import org.apache.http.Header;

public class LDFeedDetailFragment extends LDBaseContainerFragment {
    private View 
    mVContent;
    private ImageButton
    mIBMore,
    mIBAddToShoebox,
    mIBLike,
    mIBComment;
    private ProgressWheel 
    mPWLoad;
    private ImageView
    mIVUser;
    private LinearLayout
    mLLComment;
    private TextView 
    mTVViewComments,
    mTVTime,
    mTVName,
    mTVGroupMessage,
    mTVLikeCount;
    private LDRichTextView
    mTVFeedMessage;
    private LDAspectRatioImageView
    mIVFeed;
    /**
     * The post on display, held as the object passed to setFeed. updateLikeIcon writes liked and
     * likes back into this same object.
     */
    private LDFeed mFeed;
    /**
     * Both are built in initUI, each with its own placeholder: a drawable for the profile picture
     * and a color for the post image.
     */
    private DisplayImageOptions mProfileImageOptions, mFeedImageOptions;
    /**
     * Kept as fields so that the asynchronous response handlers can dismiss the dialog that
     * addFeedToShoeBox or deleteFeed opened.
     */
    private ProgressDialog
    mPGDialog,
    mPGAddToShoebox;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mVContent = inflater.inflate(R.layout.fragment_feeddetail, container,
                false);
        // initUI looks up child views through mVContent, so it can only run after mVContent has
        // been assigned on the line above.
        initUI();
        return mVContent;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1003 must match the case in onContextItemSelected that calls deleteFeed; it differs
        // from LDUserProfileFragment's 1001, which is offered the item first when both are added.
        menu.add(0, 1003, 0, getResources().getString(R.string.menu_string_delete_feed));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as true, meaning the item was handled. Only ids this fragment does not know fall
        // through to the superclass, and its result is returned instead.
        boolean retValue = true;
        switch (item.getItemId()) {
        case 1003:
            deleteFeed();
            break;
        case 1002:
            break;
        default:
            retValue = super.onContextItemSelected(item);
            break;
        }
        
        return retValue;
    }
    
    /**
     * Runs once for each created view. It binds the mFeed data to the child views and attaches all
     * listeners, so a later change to mFeed is not shown until the view is built again.
     */
    private void initUI() {
        mProfileImageOptions = LDUtils.getDisplayImageOptions(
                getActivity(), R.drawable.ico_profile_large_placeholder);
        mFeedImageOptions = LDUtils.getDisplayImageOptions(
                getActivity(), R.color.color_placeholder_feedimage);
        
        mIVFeed = mVContent.findViewById(R.id.ivFeed);
        mIVUser = mVContent.findViewById(R.id.ivUser);
        mTVName = mVContent.findViewById(R.id.tvUserName);
        mTVTime = mVContent.findViewById(R.id.tvDateTime);
        mTVFeedMessage = mVContent.findViewById(R.id.tvFeedMessage);
        mPWLoad = mVContent.findViewById(R.id.pwLoad);
        mLLComment = mVContent.findViewById(R.id.llComment);
        mTVViewComments = mVContent.findViewById(R.id.tvViewComments);
        mIBComment = mVContent.findViewById(R.id.ibComment);
        mIBLike = mVContent.findViewById(R.id.ibLike);
        mTVGroupMessage = mVContent.findViewById(R.id.tvGroupMessage);
        mIBAddToShoebox = mVContent.findViewById(R.id.ibAddShoeBox);
        mTVLikeCount = mVContent.findViewById(R.id.tvLikeCount);
        mIBMore = mVContent.findViewById(R.id.ibMore);
        
        mTVName.setText(mFeed.dataName);
        // If the post has no date, the time view keeps whatever text the layout gives it.
        if (mFeed.dataDate != null) {
            mTVTime.setText(new LDPrettyDate(mFeed.dataDate).toFeedTimeStampString());
        }
        
        // The progress wheel is shown by the first progress update and hidden again on success or
        // failure. If loading finishes with no bitmap, the image area is painted white.
        ImageLoader.getInstance().displayImage(mFeed.dataPic, mIVFeed, 
                mFeedImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
                mPWLoad.setVisibility(View.GONE);
                mPWLoad.stopSpinning();
                if (loadedImage == null) {
                    mIVFeed.setBackgroundColor(Color.WHITE);
                }
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mPWLoad.setVisibility(View.GONE);
                mPWLoad.stopSpinning();
            }
            
        },new ImageLoadingProgressListener() {
            
            @Override
            public void onProgressUpdate(String imageUri, View view, int current,
                    int total) {
                // The wheel is started only once: the first update finds it GONE, and every later
                // update skips this block and just moves the progress.
                if (mPWLoad.getVisibility() == View.GONE) {
                    mPWLoad.setVisibility(View.VISIBLE);    
                    mPWLoad.spin();
                }
                // Maps the bytes read onto the wheel's 360-step scale. For example, current 500 of
                // total 2000 gives 360/2000*500 = 90.
                int progress = (int) (360.0f/total * current);
                mPWLoad.setProgress(progress);
            }
        });
        
        // The loaded profile bitmap is also set on mIVUser by hand in onLoadingComplete. The other
        // callbacks are left empty on purpose, so failures keep the placeholder.
        ImageLoader.getInstance().displayImage(mFeed.dataUpic, mIVUser, 
                mProfileImageOptions, new ImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {
                mIVUser.setImageBitmap(loadedImage);
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        
        // A photo post shows its text in the rich text view next to the author's name and hides
        // the group message. A message post does the opposite. For any other type, both views keep
        // their layout visibility.
        if (mFeed.type.equals("photo")) {
            mTVFeedMessage.setVisibility(View.VISIBLE);
            mTVGroupMessage.setVisibility(View.INVISIBLE);
            mTVFeedMessage.setText(mFeed.dataName, mFeed.dataText,true);
        } else if (mFeed.type
                .equals("message")) {
            mTVFeedMessage.setVisibility(View.GONE);
            mTVGroupMessage.setVisibility(View.VISIBLE);
            mTVGroupMessage.setText(mFeed.dataText);

        }
        
        // show at most three comments inline
        mLLComment.removeAllViews();
        // Shows the first min(size, 3) comments. With 5 comments, 3 are added and the "view all"
        // label is formatted with 5 and made visible. With 2 comments, both are added and the
        // label is hidden. With none, the label is hidden too.
        if (mFeed.commentList.size() > 0) {
            int tmpLimit = 0;
            if (mFeed.commentList.size() > 3) {
                tmpLimit = 3;
            } else {
                tmpLimit = mFeed.commentList.size();
            }
            for (int i=0; i<tmpLimit; i++) {
                LDComment comment = mFeed.commentList.get(i);
                // create comment tv
                LDRichTextView tvComment = new LDRichTextView(getActivity());
                // Each comment gets its own new LDRichTextView. removeAllViews above keeps a
                // rebuilt view from stacking a second set of comments.
                tvComment.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                tvComment.setText(comment.userName,comment.comment);
                mLLComment.addView(tvComment);
            }
            mTVViewComments.setText(String.format(getActivity().getResources().
                    getString(R.string.label_view_allcomments), mFeed.commentList.size()));
            if (mFeed.commentList.size() > 3) {
                mTVViewComments.setVisibility(View.VISIBLE);
                mTVViewComments.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                mTVViewComments.setVisibility(View.GONE);
            }
        } else {
            mTVViewComments.setVisibility(View.GONE);
        }
        
        mIBLike.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current liked state, so each tap toggles it.
                // likeByFeedId flips mFeed.liked right away, so the next tap sees the new state.
                likeByFeedId(!mFeed.liked);
            }
        });
        mIBComment.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The comment list is opened for this post's contentId and owner userId, with
                // key_editable set to true so comments can be added there.
                Intent intent = new Intent(getActivity(), LDCommentListActivity.class);
                intent.putExtra("key_feedid", mFeed.contentId);
                intent.putExtra("key_userid", mFeed.userId);
                intent.putExtra("key_editable", true);
                getActivity().startActivity(intent);
            }
        });
        mIBAddToShoebox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                addFeedToShoeBox();
            }
        });
        // Sets the starting icon and count straight from mFeed. Later changes go through
        // updateLikeIcon, which repeats this same mapping.
        if (mFeed.liked) {
            mIBLike.setImageResource(R.drawable.ico_like);
        } else {
            mIBLike.setImageResource(R.drawable.ico_unlike);
        }
        mTVLikeCount.setText(String.format(
                getActivity().getResources().getString(R.string.label_likescount),
                mFeed.likes));
        mTVLikeCount.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showLikeUserActivity(mFeed.contentId);
            }
        });
        
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        // Compares the stored current user's id with the post's author. The More button, and with
        // it the delete menu, is shown only when they match.
        if (user.userId.equals(mFeed.userId)) {
            mIBMore.setVisibility(View.VISIBLE);
        } else {
            mIBMore.setVisibility(View.GONE);
        }
        mIBMore.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The content view must be registered before openContextMenu, or
                // onCreateContextMenu is never called for it and no delete item appears.
                registerForContextMenu(mVContent);
                getActivity().openContextMenu(mVContent);
            }
        });
    }
    
    /**
     * The icon and count change before the request is sent. A failed request turns them back
     * while the fragment is still attached.
     */
    private void likeByFeedId(boolean shouldLike){
        LDApiClient client = new LDApiClient();
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        // Each branch picks its API call from shouldLike. Its failure handler calls updateLikeIcon
        // with the opposite value to undo the early change.
        if (shouldLike) {
            updateLikeIcon(true);
            client.likeFeedById(user.userId, mFeed.contentId, new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                        Throwable error) {
                    if (isAdded()) {
                        updateLikeIcon(false);
                    }
                }
            });
        } else {
            updateLikeIcon(false);
            client.unlikeFeedById(user.userId, mFeed.contentId, new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                        Throwable error) {
                    if (isAdded()) {
                        updateLikeIcon(true);
                    }
                }
            });
        }
    }
    
    /**
     * Changes the model and the UI together. For example, likes 4 and liked false; a like sets
     * liked to true and likes to 5, and a failed request then calls this with false, bringing it
     * back to 4.
     */
    private void updateLikeIcon(boolean isLike) {
        mFeed.liked = isLike;
        if (isLike) {
            mFeed.likes++;
        } else {
            // The count is never pushed below zero, so an unlike on a post showing 0 likes leaves
            // it at 0.
            if (mFeed.likes > 0) {
                mFeed.likes--;
            }
        }
        if (mFeed.liked) {
            mIBLike.setImageResource(R.drawable.ico_like);
        } else {
            mIBLike.setImageResource(R.drawable.ico_unlike);
        }
        // Uses getResources(), so it needs an attached fragment. This is why the network failure
        // callbacks only call it after checking isAdded.
        mTVLikeCount.setText(String.format(
                getResources().getString(R.string.label_likescount),
                mFeed.likes));
        
    }
    
    private void showLikeUserActivity(long feedid) {
        // Only the post id is passed. The list of users who liked it is loaded from that id.
        Intent intent = new Intent(getActivity(), LDLikeUsersActivity.class);
        intent.putExtra("key_feedid", feedid);
        getActivity().startActivity(intent);
    }
    
    private void addFeedToShoeBox() {
        // The dialog is shown before the request starts. Both callbacks dismiss it whether or not
        // the fragment is still attached, so it does not stay on screen.
        mPGAddToShoebox = ProgressDialog.show(getActivity(), null, 
                getResources().getString(R.string.label_shoebox_addfeed));
        LDApiClient client = new LDApiClient();
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        client.addFeedToShoeBox(user.userId, mFeed.contentId,
                new AsyncHttpResponseHandler() {
                    
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if(mPGAddToShoebox != null && mPGAddToShoebox.isShowing()) {
                            mPGAddToShoebox.dismiss();
                        }
                        // The toast needs getActivity and getResources, which are not available
                        // once the fragment is detached, so it is skipped in that case.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), 
                                    getResources().getString(R.string.label_shoebox_added_done),
                                    Toast.LENGTH_LONG).show();
                        }
                        
                    }
                    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable error) {
                        if(mPGAddToShoebox != null && mPGAddToShoebox.isShowing()) {
                            mPGAddToShoebox.dismiss();
                        }
                        if (isAdded()) {
                            Toast.makeText(getActivity(), 
                                    getResources().getString(R.string.label_error_network),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    
    /**
     * Reached only from context menu item 1003. A null title is passed to ProgressDialog.show, so
     * the dialog shows just the message.
     */
    private void deleteFeed() {
        mPGDialog = ProgressDialog.show(getActivity(), null, 
                getResources().getString(R.string.label_deletecomment));
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        LDApiClient client = new LDApiClient();
        client.deleteFeedById(user.userId, mFeed.contentId, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                new String(responseBody);
                if(mPGDialog != null && mPGDialog.isShowing()) {
                    mPGDialog.dismiss();
                }
                // Posts a refresh notification so that any observer of the profile can reload
                // without this post, then leaves the screen through the activity's back handling.
                if (isAdded()) {
                    LDObservingService.getInstance(getActivity())
                    .postNotification("tag_observer_refresh_profile", null);
                    getActivity().onBackPressed();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                if(mPGDialog != null && mPGDialog.isShowing()) {
                    mPGDialog.dismiss();
                }
                if (isAdded()) {
                    Toast.makeText(getActivity(), 
                            getResources().getString(R.string.label_error_network),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Must be called before the fragment's view is created. Calling it afterwards does not redraw
     * views that are already bound.
     */
    public void setFeed(LDFeed feed) {
        mFeed = feed;
    }
}
