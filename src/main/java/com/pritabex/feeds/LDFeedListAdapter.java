/*
 * Binds each LDFeed in a list shared with its owner to a recycled row layout, reusing the
 * LDFeedHolder stored as the row's tag. For each row it fills in the name and relative time, loads
 * the feed photo and the poster picture through the ImageLoader singleton, and spins a progress
 * wheel while the photo downloads. It lists up to COUNT_COMMENT comments and sets the like,
 * comment and shoebox controls from the feed's fields. Taps never change the model here; each is
 * forwarded with the row position to the LDFeedListAdapterListener, and when that listener is
 * null, taps do nothing.
 */
package com.pritabex.feeds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.pritabex.R;
import com.pritabex.common.ui.LDRichTextView;
import com.pritabex.model.LDComment;
import com.pritabex.model.LDFeed;
import com.pritabex.utils.LDPrettyDate;
import com.pritabex.utils.LDUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LDFeedListAdapter extends ArrayAdapter<LDFeed> {

    /**
     * Receives row taps; every method takes the adapter position of the tapped feed, which the
     * receiver uses to index the same list the adapter reads.
     */
    public interface LDFeedListAdapterListener {
        void showFriendProfile(int position);

        void likeFeed(int position, boolean like);

        void showAllComments(int position, boolean edit);

        void showLikeUsers(int position);

        void addFeedToShoebox(int position, boolean add);

    }
    /**
     * URIs of feed photos that have already faded in, so a photo that loads again after its row is
     * recycled appears without the animation; entries are added once per URI and kept for the
     * adapter's lifetime.
     */
    private final List<String> mDisplayedImages = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Number of comments shown inline per row; when a feed has more, a view-all label appears.
     */
    public static final int COUNT_COMMENT = 3;
    private Context mContext;
    /**
     * Same list object passed to the ArrayAdapter superclass; the owner mutates it and calls
     * notifyDataSetChanged to rebind rows.
     */
    private ArrayList<LDFeed> mFeedList;
    private LDFeedListAdapterListener mListener;
    private DisplayImageOptions mProfileImageOptions;
    private DisplayImageOptions mFeedImageOptions;

    /**
     * The context must be an Activity, since getView casts it to get a layout inflater. Both image
     * option sets are built once here and reused for every row.
     */
    public LDFeedListAdapter(Context context, int resource,
                             ArrayList<LDFeed> feedList, LDFeedListAdapterListener listener) {
        super(context, resource, feedList);

        mContext = context;
        mFeedList = feedList;
        mListener = listener;

        mProfileImageOptions = LDUtils.getDisplayImageOptions(mContext, R.drawable.ico_profile_large_placeholder);
        mFeedImageOptions = LDUtils.getDisplayImageOptions(mContext, R.color.color_placeholder_feedimage);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LDFeedHolder holder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder cached as the tag; otherwise the holder from an earlier bind is reused, and every
        // field below must be overwritten because it still shows the previous feed.
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            row = inflater.inflate(R.layout.listitem_feed, parent, false);


            holder = new LDFeedHolder(row);
            row.setTag(holder);

        } else {
            holder = (LDFeedHolder) row.getTag();
        }

        final LDFeed feed = mFeedList.get(position);

        holder.tvName.setText(feed.dataName);

        // A feed without a date gets an empty time, so a recycled row does not keep an older
        // timestamp.
        if (feed.dataDate != null) {
            LDPrettyDate prettyDate = new LDPrettyDate(feed.dataDate);
            holder.tvTime.setText(prettyDate.toFeedTimeStampString());
        } else {
            holder.tvTime.setText("");
        }

        // Reset the placeholder background because a recycled row may still have the white
        // background set when an earlier load completed without a bitmap.
        holder.ivFeed.setBackgroundResource(R.color.color_placeholder_feedimage);
        ImageLoader.getInstance().displayImage(feed.dataPic, holder.ivFeed, mFeedImageOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.pwLoad.setVisibility(View.GONE);
                holder.pwLoad.stopSpinning();
                if (loadedImage != null) {
                    // Only the first successful load of a URI fades in over 500 ms; later loads of
                    // the same URI, for example after scrolling back, show at once.
                    boolean firstDisplay = !mDisplayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(holder.ivFeed, 500);
                        mDisplayedImages.add(imageUri);
                    }
                } else {
                    holder.ivFeed.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.pwLoad.setVisibility(View.GONE);
                holder.pwLoad.stopSpinning();
            }

        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

                // The wheel is made visible and started only on the first progress update, so a
                // load that reports no progress never shows it.
                if (holder.pwLoad.getVisibility() == View.GONE) {
                    holder.pwLoad.setVisibility(View.VISIBLE);
                    holder.pwLoad.spin();
                }
                // Maps bytes loaded onto the wheel's 360 sweep: with total 2000 and current 500,
                // 360f / 2000 * 500 = 90.
                int progress = (int) (360f / total * current);
                holder.pwLoad.setProgress(progress);

            }

        });

        // The poster picture is set from the completion callback only when a bitmap arrives; the
        // other callbacks are empty.
        ImageLoader.getInstance().displayImage(feed.dataUpic, holder.ivUser, mProfileImageOptions, new ImageLoadingListener() {

                                                   @Override
                                                   public void onLoadingStarted(String s, View view) {

                                                   }

                                                   @Override
                                                   public void onLoadingFailed(String s, View view, FailReason failReason) {

                                                   }

                                                   @Override
                                                   public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                                       if (bitmap != null)
                                                           holder.ivUser.setImageBitmap(bitmap);

                                                   }

                                                   @Override
                                                   public void onLoadingCancelled(String s, View view) {

                                                   }
                                               }

        );


        // Listeners are reassigned on every bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        holder.ivUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mListener != null)
                    mListener.showFriendProfile(position);

            }

        });

        // Photo feeds show the rich text message and hide the group text while keeping its space;
        // message feeds do the reverse but collapse the rich view. Any other type leaves both
        // views as the recycled row had them.
        if (feed.type.equals("photo")) {
            holder.tvFeedMessage.setVisibility(View.VISIBLE);
            holder.tvGroupMessage.setVisibility(View.INVISIBLE);
            holder.tvFeedMessage.setText(feed.dataName, feed.dataText, true);
        } else if (feed.type.equals("message")) {
            holder.tvFeedMessage.setVisibility(View.GONE);
            holder.tvGroupMessage.setVisibility(View.VISIBLE);
            holder.tvGroupMessage.setText(feed.dataText);
        }

        // Comment rows are built fresh on each bind, so the previous feed's comments must be
        // cleared first.
        holder.llComment.removeAllViews();

        if (feed.commentList.size() > 0) {
            int showingCommentCount = 0;
            // Shows min(size, COUNT_COMMENT) comments from the front of the list: 5 comments give
            // 3 rows, and 2 give 2.
            if (feed.commentList.size() > COUNT_COMMENT) {
                showingCommentCount = COUNT_COMMENT;
            } else {
                showingCommentCount = feed.commentList.size();
            }

            for (int i = 0; i < showingCommentCount; i++) {

                LDComment comment = feed.commentList.get(i);

                LDRichTextView tvComment = new LDRichTextView(mContext);
                tvComment.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tvComment.setText(comment.userName, comment.comment);

                holder.llComment.addView(tvComment);

            }

            // The label always carries the full count, for example 5, though it is visible only
            // when some comments are hidden.
            holder.tvViewComments.setText(String.format(mContext.getResources().getString(R.string.label_view_allcomments), feed.commentList.size()));

            if (feed.commentList.size() > COUNT_COMMENT) {

                holder.tvViewComments.setVisibility(View.VISIBLE);
                holder.tvViewComments.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (mListener != null)
                            mListener.showAllComments(position, false);

                    }

                });
            } else {
                holder.tvViewComments.setVisibility(View.GONE);

            }

        } else {
            holder.tvViewComments.setVisibility(View.GONE);
        }

        // Requests the opposite of the current state; the icon itself changes only when the owner
        // updates feed.liked.
        holder.ibLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.likeFeed(position, !feed.liked);

            }

        });


        holder.ibComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.showAllComments(position, true);

            }

        });

        // Always asks to add, so removal is never requested from this row.
        holder.ibAddToShoebox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.addFeedToShoebox(position, true);

            }

        });

        if (feed.liked)
            holder.ibLike.setImageResource(R.drawable.ico_like);
        else
            holder.ibLike.setImageResource(R.drawable.ico_unlike);


        holder.tvLikeCount.setText(String.format(mContext.getResources().getString(R.string.label_likescount), feed.likes));
        holder.tvLikeCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.showLikeUsers(position);

            }

        });

        return row;
    }

}
