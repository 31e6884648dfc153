/*
 * Shows one feed post fetched by its id. initUI reads the id from the launching intent, binds the
 * layout's views and calls loadFeedDetail; on success that parses the JSON into an LDFeed, stores
 * it with setFeed and calls updateUI. updateUI fills the views from the shared mFeed field and
 * wires the buttons, so it can only run once mFeed is set. Like and unlike taps change mFeed and
 * the views before the request goes out. The shoebox button sends the feed with a progress dialog
 * that stays up until the reply arrives.
 */
package com.pritabex.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.common.ui.LDRichTextView;
import com.pritabex.likes.LDLikeUsersActivity;
import com.pritabex.model.LDComment;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDAspectRatioImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LDFeedDetailActivity extends LDCommonActivity {
    /**
     * Sets the layout that the findViewById lookups in initUI depend on.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeddetail);
    }

    /**
     * Extra key for the feed id; the intents built for the like list and the comment list pass the
     * same string written out rather than this constant.
     */
    public static final String KEY_FEEDID = "key_feedid";

    /**
     * The profile options use a drawable placeholder, while the feed options use a color resource
     * as the placeholder.
     */
    private DisplayImageOptions mProfileImageOptions;
    private DisplayImageOptions mFeedImageOptions;

    private ScrollView mSVFeedDetail;
    private ProgressWheel mPWLoadFeedDetail;

    private LDAspectRatioImageView mIVFeed;
    private ImageView mIVUser;
    private TextView mTVName;
    private TextView mTVTime;
    private LDRichTextView mTVFeedMessage;
    private ProgressWheel mPWLoad;
    private LinearLayout mLLComment;
    private TextView mTVViewComments;
    private ImageButton mIBComment;
    private ImageButton mIBLike;
    private TextView mTVLikeCount;

    private TextView mTVGroupMessage;
    private ImageButton mIBAddToShoebox;

    /**
     * Stays null until the fetch succeeds; updateUI, the like handling and the shoebox request all
     * read it, so none of them may run before then.
     */
    private LDFeed mFeed;
    private long mFeedId;
    private ImageButton mIBMore;

    /**
     * getExtras must not be null here; Bundle.getLong returns 0 when the key is absent, so a
     * missing id becomes feed 0.
     */
    private void loadBundleData() {
        Intent intent = getIntent();
        mFeedId = intent.getExtras().getLong(KEY_FEEDID);
    }

    /**
     * The icon and count change before the request is sent, so the tap shows at once. A failed
     * request turns them back.
     */
    private void likeByFeedId(boolean isLiked) {
        LDApiClient client = new LDApiClient();
        LDUserInfo userInfo = LDUserInfo.getInstance(this);
        if (isLiked) {
            updateLikeIcon(true);
            client.likeFeedById(userInfo.userId, mFeed.contentId, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    updateLikeIcon(false);
                }

                // Nothing to do on success, since the icon and count already show the new state.
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {

                }

            });
        } else {
            updateLikeIcon(false);
            client.unlikeFeedById(userInfo.userId, mFeed.contentId, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    updateLikeIcon(true);
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {

                }

            });
        }
    }

    /**
     * Each call sets the flag and moves the count by one, so like then revert nets to zero: 4
     * likes becomes 5 on the tap and back to 4 if the request fails.
     */
    private void updateLikeIcon(boolean isLiked) {
        mFeed.liked = isLiked;
        if (isLiked) {
            mFeed.likes++;
        } else {
            // Keeps the count from going negative; an unlike at 0 leaves it at 0.
            if (mFeed.likes > 0) {
                mFeed.likes--;
            }
        }

        if (mFeed.liked) {
            mIBLike.setImageResource(R.drawable.ico_like);
        } else {
            mIBLike.setImageResource(R.drawable.ico_unlike);
        }

        // The likes-count format string takes the count as its only argument.
        mTVLikeCount.setText(String.format(getResources().getString(R.string.label_likescount), mFeed.likes));
    }

    private void showLikeUserActivity(long feedId) {
        Intent intent = new Intent(this, LDLikeUsersActivity.class);
        intent.putExtra("key_feedid", feedId);
        startActivity(intent);
    }

    private ProgressDialog mPGAddToShoebox;

    /**
     * The dialog is kept in a field so both callbacks can dismiss it. Success shows the done toast,
     * failure the network error.
     */
    private void addFeedToShoeBox() {
        //show progress indicator
        mPGAddToShoebox = ProgressDialog.show(this, null, getResources().getString(R.string.label_shoebox_addfeed));

        LDApiClient client = new LDApiClient();
        LDUserInfo userInfo = LDUserInfo.getInstance(this);
        client.addFeedToShoeBox(userInfo.userId, mFeed.contentId, new AsyncHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                // Both callbacks check that the dialog exists and is still showing before
                // dismissing it.
                if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing()) {
                    mPGAddToShoebox.dismiss();
                }
                Toast.makeText(LDFeedDetailActivity.this, getResources().getString(R.string.label_error_network), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing()) {
                    mPGAddToShoebox.dismiss();
                }

                Toast.makeText(LDFeedDetailActivity.this, getResources().getString(R.string.label_shoebox_added_done), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Needs a non-null mFeed with a non-null comment list and type. Calling it again rebuilds the
     * comment rows and replaces every click listener.
     */
    private void updateUI() {
        // the "more" button is always hidden
        mIBMore.setVisibility(View.GONE);
        //set feed title
        mTVName.setText(mFeed.dataName);
        //set feed datetime
        if (mFeed.dataDate != null) {
            // When the date is null, the time view keeps whatever text the layout gave it.
            LDPrettyDate date = new LDPrettyDate(mFeed.dataDate);
            mTVTime.setText(date.toFeedTimeStampString());
        }
        //set feed image
        ImageLoader.getInstance().displayImage(mFeed.dataPic, mIVFeed, mFeedImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // The wheel becomes visible only on the first progress callback, so a load that
                // reports no progress never shows it.
                if (mPWLoad.getVisibility() == View.GONE) {
                    mPWLoad.setVisibility(View.VISIBLE);
                    mPWLoad.spin();
                }

                // Converts bytes read into degrees of the wheel: 500 of 2000 gives 360f / 2000 *
                // 500 = 90. The float literal keeps the division from truncating, which integer
                // 360 / total would do to 0 for any total above 360.
                int progress = (int) (360f / total * current);
                mPWLoad.setProgress(progress);
            }
        });

        // set user profile image
        ImageLoader.getInstance().displayImage(mFeed.dataUpic, mIVUser, mProfileImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap is set in the completion callback. Failure and cancel do nothing, so
                // the view keeps what the options placed there.
                mIVUser.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // Only the "photo" and "message" types touch the two text views; any other type leaves
        // both as the layout set them. Photo hides the group text with INVISIBLE, which keeps its
        // space, while message removes the feed text with GONE.
        if (mFeed.type.equals("photo")) {
            //set feed description
            mTVFeedMessage.setVisibility(View.VISIBLE);
            mTVGroupMessage.setVisibility(View.INVISIBLE);
            mTVFeedMessage.setText(mFeed.dataName, mFeed.dataText, true);
        } else if (mFeed.type.equals("message")) {
            mTVFeedMessage.setVisibility(View.GONE);
            mTVGroupMessage.setVisibility(View.VISIBLE);
            mTVGroupMessage.setText(mFeed.dataText);

        }


        //set feeds comment info
        mLLComment.removeAllViews();

        if (mFeed.commentList.size() > 0) {
            // Caps the preview at three rows. With 5 comments the first three show and the "view
            // all" text appears with 5; with 2 comments both show and that text is hidden.
            int count = mFeed.commentList.size() > 3 ? 3 : mFeed.commentList.size();
            for (int i = 0; i < count; i++) {
                LDComment comment = mFeed.commentList.get(i);
                LDRichTextView tv = new LDRichTextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setText(comment.userName, comment.comment);
                mLLComment.addView(tv);
            }
            mTVViewComments.setText(String.format(getResources().getString(R.string.label_view_allcomments), mFeed.commentList.size()));
            if (mFeed.commentList.size() > 3) {
                mTVViewComments.setVisibility(View.VISIBLE);
                mTVViewComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // no action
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
            public void onClick(View view) {
                // Passes the opposite of the current flag. Because updateLikeIcon flips
                // mFeed.liked before any reply, each tap toggles from the state the screen now
                // shows.
                likeByFeedId(!mFeed.liked);
            }
        });

        mIBComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The comment list receives the feed id, the id of the feed's owner and an
                // editable flag.
                Intent intent = new Intent(LDFeedDetailActivity.this, LDCommentListActivity.class);
                intent.putExtra("key_feedid", mFeed.contentId);
                intent.putExtra("key_userid", mFeed.userId);
                intent.putExtra("key_editable", true);
                startActivity(intent);
            }
        });

        mIBAddToShoebox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFeedToShoeBox();

            }
        });

        // Sets the starting icon and count without moving the count, unlike updateLikeIcon, which
        // adds or removes one.
        if (mFeed.liked) {
            mIBLike.setImageResource(R.drawable.ico_like);
        } else {
            mIBLike.setImageResource(R.drawable.ico_unlike);
        }

        mTVLikeCount.setText(String.format(getResources().getString(R.string.label_likescount), mFeed.likes));

        // Tapping the count opens the list of users who liked this feed.
        mTVLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLikeUserActivity(mFeed.contentId);
            }
        });
    }


    @Override
    public boolean supportOffline() {
        return false;
    }


    private void loadFeedDetail() {

        // Fetches only when no feed has been set; otherwise this method does nothing, and the
        // scroll view hidden in initUI stays hidden.
        if (mFeed == null) {
            mPWLoadFeedDetail.setVisibility(View.VISIBLE);
            mPWLoadFeedDetail.spin();
            LDApiClient client = new LDApiClient();
            LDUserInfo userInfo = LDUserInfo.getInstance(this);
            client.getFeedByFeedId(userInfo.userId, mFeedId, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                    // On failure only the spinner goes away; the content stays hidden.
                    mPWLoadFeedDetail.setVisibility(View.INVISIBLE);
                    mPWLoadFeedDetail.stopSpinning();
                }

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                    // new String(byte[]) decodes with the platform default charset.
                    String data = new String(responseBody);
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(data);
                            if (obj != null) {
                                LDFeedDetailActivity.this.setFeed(new LDFeed(obj));
                            }
                        } catch (JSONException e) {
                            // A parse error goes through the same onFailure path to hide the
                            // spinner, and the return skips revealing the content and updateUI.
                            e.printStackTrace();
                            onFailure(statusCode, headers, responseBody, e);
                            return;
                        }
                    }
                    // The content is revealed only after the feed has been stored, so updateUI
                    // reads a set mFeed.
                    mPWLoadFeedDetail.setVisibility(View.INVISIBLE);
                    mPWLoadFeedDetail.stopSpinning();
                    mSVFeedDetail.setVisibility(View.VISIBLE);
                    updateUI();
                }
            });
        }
    }

    /**
     * Only stores the feed; it does not refresh any view.
     */
    public void setFeed(LDFeed feed) {
        mFeed = feed;
    }

    @Override
    protected void initUI() {
        // Runs first so mFeedId is set before loadFeedDetail, which comes last because it uses the
        // views found in between.
        loadBundleData();
        mProfileImageOptions = LDUtils.getDisplayImageOptions(this, R.drawable.ico_profile_large_placeholder);
        mFeedImageOptions = LDUtils.getDisplayImageOptions(this, R.color.color_placeholder_feedimage);
        mSVFeedDetail = findViewById(R.id.svFeedDetail);
        // Hidden until the fetch succeeds and updateUI has filled it.
        mSVFeedDetail.setVisibility(View.INVISIBLE);
        mPWLoadFeedDetail = findViewById(R.id.pwLoadFeedDetail);
        mIVFeed = findViewById(R.id.ivFeed);
        mIVUser = findViewById(R.id.ivUser);
        mTVName = findViewById(R.id.tvUserName);
        mTVTime = findViewById(R.id.tvDateTime);
        mTVFeedMessage = findViewById(R.id.tvFeedMessage);
        mPWLoad = findViewById(R.id.pwLoad);
        mLLComment = findViewById(R.id.llComment);
        mTVViewComments = findViewById(R.id.tvViewComments);
        mIBComment = findViewById(R.id.ibComment);
        mIBLike = findViewById(R.id.ibLike);
        mTVGroupMessage = findViewById(R.id.tvGroupMessage);
        mIBAddToShoebox = findViewById(R.id.ibAddShoeBox);
        mTVLikeCount = findViewById(R.id.tvLikeCount);
        mIBMore = findViewById(R.id.ibMore);
        loadFeedDetail();
    }

}
