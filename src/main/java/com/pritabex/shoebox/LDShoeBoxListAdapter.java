/*
 * Builds each shoebox row from an LDFeed in a list shared with the activity, reusing recycled row
 * views through an LDFeedHolder tag. getView fills in the name, relative time, feed picture with a
 * progress wheel, profile picture, message text by feed type, the first few comments and the like
 * state. Every click handler it attaches forwards the row position to the LDShoeBoxAdapterListener
 * given at construction, and the activity does the actual work. The fade-in effect is played once
 * per image URI, tracked in mDisplayedImages across all rows.
 */
package com.pritabex.shoebox;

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
import com.pritabex.feeds.LDFeedHolder;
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

public class LDShoeBoxListAdapter extends ArrayAdapter<LDFeed>{
	/** Max number of comments in one row */
	public static final int COUNT_COMMENT = 3;
	/** Image display options */
	private DisplayImageOptions mProfileImageOptions;
	private DisplayImageOptions mFeedImageOptions;
    /**
     * Holds the URIs that have already faded in, so a URI seen again shows without animation.
     * Entries are only ever added, never removed.
     */
    private final List<String> mDisplayedImages = Collections.synchronizedList(new LinkedList<String>());

	/**
	 * Every index passed to these methods is the adapter position of the clicked row, which is
	 * also its index in the shared feed list.
	 */
	public interface LDShoeBoxAdapterListener {
		void addFeedToShoebox(int position, boolean add);
		void likeFeed(int index, boolean toLike);
	    void showAllComments(int index, boolean editable);
	    void showFriendProfile(int index);
	    void showLikeUsers(int position);
	}
	
	/**
	 * Keeps the caller's ArrayList reference rather than a copy, so the owner can change it and
	 * call notifyDataSetChanged. The feed picture uses a plain colour placeholder and the profile
	 * picture uses a drawable.
	 */
	public LDShoeBoxListAdapter(Context context, int textViewResourceId, ArrayList<LDFeed> objects, LDShoeBoxAdapterListener listener) {
		super(context, textViewResourceId, objects);
		
		this.mContext = context;
		this.mFeedList = objects;
		this.mListener = listener;
		
		mProfileImageOptions = LDUtils.getDisplayImageOptions(mContext, R.drawable.ico_profile_large_placeholder);
		mFeedImageOptions = LDUtils.getDisplayImageOptions(mContext, R.color.color_placeholder_feedimage);
	}
	
	/**
	 * Click listeners are attached again on every bind, so a recycled row's buttons always capture
	 * the current position and feed.
	 */
	public View getView(final int position, View rowView, ViewGroup parent) {
		
		final LDFeedHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			rowView = inflater.inflate(R.layout.listitem_feed_shoebox, parent, false);
			
			holder = new LDFeedHolder(rowView);
			rowView.setTag(holder);
		}
		else {
			holder = (LDFeedHolder) rowView.getTag();
		}
		
		final LDFeed feed = mFeedList.get(position);
		
		/* Show profile info */
		holder.tvName.setText(feed.dataName);
		
		// The time is cleared when there is no date, so a recycled row does not keep the previous
		// feed's time.
		if (feed.dataDate != null) {
			LDPrettyDate prettyDate = new LDPrettyDate(feed.dataDate);
			holder.tvTime.setText(prettyDate.toFeedTimeStampString());
		}
		else {
			holder.tvTime.setText("");
		}
		

        
		// The placeholder background is reset before each load, because a recycled view may still
		// hold another image's state.
		holder.ivFeed.setBackgroundResource(R.color.color_placeholder_feedimage);
		ImageLoader.getInstance().displayImage(feed.dataPic, holder.ivFeed, mFeedImageOptions, 
				new SimpleImageLoadingListener() {
	                @Override
	                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                	holder.pwLoad.setVisibility(View.GONE);
	                	holder.pwLoad.stopSpinning();
	                	
	        			if (loadedImage != null) {
	    					// For example, the first load of a URI fades in over 500 ms, while
	    					// scrolling back to that row later shows the image at once.
	    					boolean firstDisplay = !mDisplayedImages.contains(imageUri);
	    					if (firstDisplay) {// Only apply effect for first
	    						//time of image loading.
				                FadeInBitmapDisplayer.animate(holder.ivFeed, 500);
	    						mDisplayedImages.add(imageUri);
	    					}		    					
	    				}
	    				else {
	    					// A completed load with no bitmap leaves a white background instead of
	    					// the placeholder colour.
	    					holder.ivFeed.setBackgroundColor(Color.WHITE);
	    				}
	                }
	                
	                @Override
	                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                	holder.pwLoad.setVisibility(View.GONE);
	                	holder.pwLoad.stopSpinning();
	                }
	            },
				new ImageLoadingProgressListener() {
					
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
	                	// The wheel is made visible and spinning on the first progress report
	                	// only, and it is hidden again when loading completes or fails.
	                	if (holder.pwLoad.getVisibility() == View.GONE) {
	                		holder.pwLoad.setVisibility(View.VISIBLE);
				        	holder.pwLoad.spin();
	                	}
	                	
			            // Maps the bytes loaded onto degrees of the wheel. For example, 500 of
			            // 2000 gives 90.
			            int progress = (int)((360.0f / total) * current);
			            holder.pwLoad.setProgress(progress);
					}
				});
		
		ImageLoader.getInstance().displayImage(feed.dataUpic, holder.ivUser, mProfileImageOptions,
				new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The profile bitmap is set by hand once loading completes. A null result leaves
				// whatever the loader showed.
				if (loadedImage != null) {
					holder.ivUser.setImageBitmap(loadedImage);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		holder.ivUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.showFriendProfile(position);
				}
			}
		});
		
		// "photo" feeds show the rich text view with the author's name, while "message" feeds show
		// the plain group message view.
		if(feed.type.equals("photo")){
			holder.tvFeedMessage.setVisibility(View.VISIBLE);
			holder.tvGroupMessage.setVisibility(View.INVISIBLE);
			holder.tvFeedMessage.setText(feed.dataName, feed.dataText, true);
		}
		else if(feed.type.equals("message")){
			holder.tvFeedMessage.setVisibility(View.GONE);
			holder.tvGroupMessage.setVisibility(View.VISIBLE);
			holder.tvGroupMessage.setText(feed.dataText);
		}
		
		// Comment views are rebuilt on every bind, because a recycled row may still hold another
		// feed's comments.
		holder.llComment.removeAllViews();
		if (feed.commentList.size() > 0) {
			int commentCount;
			
			// Shows at most COUNT_COMMENT rows. For example, 5 comments show 3 rows and the link
			// reads with 5, while 2 comments show 2 rows and hide the link.
			if (feed.commentList.size() > COUNT_COMMENT) {
				commentCount = COUNT_COMMENT;
			}
			else {
				commentCount = feed.commentList.size();
			}
			
			for (int i=0; i< commentCount; i++) {
            	LDComment comment = feed.commentList.get(i);
				LDRichTextView tvComment = new LDRichTextView(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				tvComment.setLayoutParams(layoutParams);
				tvComment.setText(comment.userName, comment.comment);
				
				holder.llComment.addView(tvComment);
			}
			
			// The label is always formatted with the full comment count, even when it is then
			// hidden.
			holder.tvViewComments.setText(String.format(mContext.getResources().getString(R.string.label_view_allcomments), feed.commentList.size()));
			if (feed.commentList.size() > COUNT_COMMENT) {
				holder.tvViewComments.setVisibility(View.VISIBLE);
				
				holder.tvViewComments.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if (mListener != null) {
							mListener.showAllComments(position, false);
						}
					}
				});
			}
			else {
				holder.tvViewComments.setVisibility(View.GONE);
			}
		}
		else {
			holder.tvViewComments.setVisibility(View.GONE);
		}
		
		//Like button callback.
		holder.ibLike.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mListener != null) {
					// Sends the opposite of the current liked state, and the activity applies that
					// state at once before the request.
					mListener.likeFeed(position, !feed.liked);
				}
			}
		});
		
		holder.ibComment.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mListener != null) {
					mListener.showAllComments(position, true);
				}
			}
		});
		
		//Shoebox button callback.
		holder.ibAddToShoebox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mListener != null) {
					// Always passes false. On this screen the button means removal from the
					// shoebox.
					mListener.addFeedToShoebox(position, false);
				}
			}
		});
		
		if (feed.liked) {
			holder.ibLike.setImageResource(R.drawable.ico_like);
		}
		else {
			holder.ibLike.setImageResource(R.drawable.ico_unlike);
		}
		
		// The count is filled into the label_likescount format string, and tapping it asks the
		// listener for the list of liking users.
		holder.tvLikeCount.setText(String.format(mContext.getResources().getString(R.string.label_likescount), feed.likes));
		holder.tvLikeCount.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mListener != null) {
					mListener.showLikeUsers(position);
				}
			}
		});
		
		return rowView;
	}
	
	private Context mContext;
	private ArrayList<LDFeed> mFeedList;
	private LDShoeBoxAdapterListener mListener;
}
