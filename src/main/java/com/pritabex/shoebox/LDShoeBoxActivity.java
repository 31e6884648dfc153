/*
 * Shows the signed-in user's shoebox as a list of feeds and handles the actions taken on each row.
 * initUI binds a LDShoeBoxListAdapter to mFeedList, and loadFeedList then fills that same list
 * from the server's JSON array and asks the adapter to redraw. Row clicks come back through
 * mFeedAdapterListener with a list position, which picks the feed to like, unlike, remove or open.
 * A successful removal drops the feed from the list and posts a notification through
 * LDObservingService under "tag_observer_refresh_feeds".
 */
package com.pritabex.shoebox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.feeds.LDCommentListActivity;
import com.pritabex.feeds.LDFeedHolder;
import com.pritabex.likes.LDLikeUsersActivity;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDNotify;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDShoeBoxActivity extends LDCommonActivity implements Observer {

	/**
	 * The adapter is built on the same mFeedList instance, so later adds and removes on that list
	 * appear after notifyDataSetChanged. The load starts only after the adapter is attached to the
	 * list view.
	 */
	@Override
	protected void initUI() {
		mPWLoadShoebox = findViewById(R.id.pwLoadShoebox);
		mLVShoebox = findViewById(R.id.lvShoebox);
		
		mFeedListAdapter = new LDShoeBoxListAdapter(this, R.layout.listitem_feed, mFeedList, mFeedAdapterListener);
		mLVShoebox.setAdapter(mFeedListAdapter);
		
		loadFeedList();
	}
	
	@Override
	public boolean supportOffline() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shoebox);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	/**
	 * The wheel is shown and spun before the request and hidden again in both the failure and
	 * success callbacks. Parsed feeds are appended to mFeedList, and the list is not cleared
	 * first.
	 */
	private void loadFeedList() {
		mPWLoadShoebox.setVisibility(View.VISIBLE);
		mPWLoadShoebox.spin();
		
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		
		LDApiClient apiClient = new LDApiClient();
		apiClient.getShoeBoxFeeds(userInfo.userId, new AsyncHttpResponseHandler() {			
			@Override
			public void onFailure(int status, Header[] header, byte[] content, Throwable error) {
				mPWLoadShoebox.setVisibility(View.INVISIBLE);
				mPWLoadShoebox.stopSpinning();
			}
			
			@Override
			public void onSuccess(int status, Header[] header, byte[] content) {
				String strContent = new String(content);
				if (strContent != null) {
					try {
						// Each array element becomes an LDFeed marked with shoebox = 1. If an
						// element fails to parse, the feeds added before it stay in the list and
						// the adapter is still refreshed.
						JSONArray shoeboxArr = new JSONArray(strContent);
						for (int i = 0; i<shoeboxArr.length(); i++) {
							JSONObject obj = shoeboxArr.getJSONObject(i);
							
							LDFeed tmpFeed = new LDFeed(obj);
							tmpFeed.shoebox = 1;
							mFeedList.add(tmpFeed);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					mFeedListAdapter.notifyDataSetChanged();
				}
				
				mPWLoadShoebox.setVisibility(View.INVISIBLE);
				mPWLoadShoebox.stopSpinning();
			}
		});
		
	}
	
	/**
	 * A modal progress dialog covers the request and is dismissed on both outcomes. Only on
	 * success is the feed object removed from mFeedList and the change announced. On failure the
	 * list stays as it was.
	 */
	private void removeFeedFromShoebox(final LDFeed feed) {
		mPGRemoveFeed = ProgressDialog.show(this, null, getResources().getString(R.string.label_shoebox_removefeed));
		
		LDApiClient apiClient  = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		
		apiClient.deleteFeedFromShoeBox(userInfo.userId, feed.contentId, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int status, Header[] header, byte[] content, Throwable error) {
				if ((mPGRemoveFeed != null) && (mPGRemoveFeed.isShowing())) {
					mPGRemoveFeed.dismiss();
				}
			}
			
			@Override
			public void onSuccess(int status, Header[] header, byte[] content) {
				if ((mPGRemoveFeed != null) && (mPGRemoveFeed.isShowing())) {
					mPGRemoveFeed.dismiss();
				}
				
				Toast.makeText(LDShoeBoxActivity.this, getResources().getString(R.string.label_shoebox_removed_done), Toast.LENGTH_LONG).show();
				
				mFeedList.remove(feed);
				mFeedListAdapter.notifyDataSetChanged();
				
				// The notification carries the removed feed's contentId in data, tagged with the
				// removal message type.
				LDNotify notify = new LDNotify();
				notify.msgType = "tag_notify_shoebox_feed_remove";
				notify.data = feed.contentId;

				LDObservingService.getInstance(LDShoeBoxActivity.this).postNotification("tag_observer_refresh_feeds", notify);
			}
		});
	}
	
	/**
	 * The count and icon change before the request is sent. A failed request turns them back.
	 */
	private void likeByFeedId(int position, boolean toLike) {
		// The feed is read at call time. The callbacks later reuse the same position to reverse
		// the optimistic change.
		LDFeed feed = mFeedList.get(position);
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		
		if (toLike) {
			updateLikeIcon(position, true);
			apiClient.likeFeedById(userInfo.userId,feed.contentId, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int status, Header[] header, byte[] contents) {
				}
				
				@Override
				public void onFailure(int status, Header[] header, byte[] contents, Throwable error) {
					updateLikeIcon(position, false);
				}
			});
		}
		else {
			updateLikeIcon(position, false);
			
			apiClient.unlikeFeedById(userInfo.userId,feed.contentId, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int status, Header[] headers, byte[] contents) {
					
					
				}
				
				@Override
				public void onFailure(int status, Header[] header, byte[] contents, Throwable error) {
					updateLikeIcon(position, true);
				}
			});
		}
	}
	
	/**
	 * Sets the liked flag and adjusts the count by one, never letting it go below zero. It then
	 * repaints only the matching on-screen row through its holder, without a full adapter refresh.
	 */
	private void updateLikeIcon(int position, boolean isLike) {
		LDFeed feed = mFeedList.get(position);
		feed.liked = isLike;
		if (isLike) {
			feed.likes++;
		}
		else {
			if (feed.likes>0) {
				feed.likes--;
			}
		}
		
		// Converts the adapter position to a child index of the list view. For example, position 7
		// with first visible position 5 gives child 2.
		position = position - mLVShoebox.getFirstVisiblePosition();
		if (position<0) {
			position = 0;
		}
		
		// getChildAt returns null for an index with no child, so a row that is not laid out is
		// skipped. It shows the new values when getView binds it again.
		View updateRow = mLVShoebox.getChildAt(position);
		
		if (updateRow != null) {
			LDFeedHolder holder = (LDFeedHolder)updateRow.getTag();
			if (holder != null) {
				if (feed.liked) {
					holder.ibLike.setImageResource(R.drawable.ico_like);
				}
				else {
					holder.ibLike.setImageResource(R.drawable.ico_unlike);
				}
				holder.tvLikeCount.setText(String.format(getResources().getString(R.string.label_likescount), feed.likes));
			}
		}
	}
	
	/**
	 * The feed id travels to LDLikeUsersActivity under "key_feedid".
	 */
	private void showLikeUserActivity(long feedId) {
		Intent like_intent = new Intent(LDShoeBoxActivity.this, LDLikeUsersActivity.class);
		
		like_intent.putExtra("key_feedid", feedId);
		startActivity(like_intent);
	}

	private ProgressWheel mPWLoadShoebox;
	private ListView mLVShoebox;
	private LDShoeBoxListAdapter mFeedListAdapter;
	/**
	 * Shared with the adapter, which reads rows from this exact list. Every position in the
	 * callbacks indexes into it.
	 */
	private ArrayList<LDFeed> mFeedList = new ArrayList<LDFeed>();
	/**
	 * Kept as a field so either request callback can dismiss the dialog shown by
	 * removeFeedFromShoebox.
	 */
	private ProgressDialog mPGRemoveFeed;
	
	private LDShoeBoxListAdapter.LDShoeBoxAdapterListener mFeedAdapterListener = new LDShoeBoxListAdapter.LDShoeBoxAdapterListener() {
		
		public void showFriendProfile(int position) {
			
		}
		
		// Passes the feed's contentId, the author's userId and the editable flag to the comment
		// list screen. The adapter sends false from the "view all" link and true from the comment
		// button.
		public void showAllComments(int position, boolean isEditable) {
			LDFeed selectFeed = mFeedList.get(position);
			Intent allCommentsIntent = new Intent(LDShoeBoxActivity.this, LDCommentListActivity.class);
			allCommentsIntent.putExtra("key_feedid", selectFeed.contentId);
			allCommentsIntent.putExtra("key_userid", selectFeed.userId);
			allCommentsIntent.putExtra("key_editable", isEditable);
			
			startActivity(allCommentsIntent);
		}
		
		public void likeFeed(int position, boolean toLike) {
			likeByFeedId(position, toLike);
		}
		
		public void showLikeUsers(int position) {
			LDFeed selectedFeed = mFeedList.get(position);
			//Go to like user activity.
			LDShoeBoxActivity.this.showLikeUserActivity(selectedFeed.contentId);
		}

		// On this screen the shoebox button always removes the feed. The add flag is not read.
		public void addFeedToShoebox(int position, boolean add) {
			final LDFeed selectedFeed = mFeedList.get(position);
			//Remove this feed from shoebox.
			LDShoeBoxActivity.this.removeFeedFromShoebox(selectedFeed);
		}
	};
}
