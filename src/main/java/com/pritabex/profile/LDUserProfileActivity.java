/*
 * Profile screen for the user whose id arrives in the intent. It shows a header and a three-column
 * feed grid that is loaded page by page from getAllFeedByUserId. Pull-to-refresh reloads from
 * offset 0 and replaces the list, and load-more asks from mCurrentOffset and appends. The settings
 * button opens a tooltip menu over a click-catching mask, with one menu for the signed-in user's
 * own profile and another for a friend's. Observer notifications reload one feed item when they
 * carry a content id, and the whole list when they carry none.
 */
package com.pritabex.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.common.ui.pulltorefreshview.LDRefreshListView;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDDateTimeHelper;
import com.pritabex.utils.LDObservingService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDUserProfileActivity extends LDCommonActivity implements
		Observer, LDRefreshListView.IXListViewListener, ToolTipView.OnToolTipViewClickedListener {

	/**
	 * Stays null when the intent carries no KEY_USERID. It is sent as both ids of the feed request
	 * and as the target of remove and block.
	 */
	private String mUserId;
	private ArrayList<LDFeed> mUserFeeds = new ArrayList<LDFeed>();
	private ProgressWheel mPWLoadFeed;
	private LinearLayout mLLContainer;
	private RelativeLayout mRLHeaderContainer;
	private LDUserHeaderView mVProfileHeader;
	private LDRefreshListView mLVFeed;
	private LDFeedGridAdapter mFeedAdapter;

	/**
	 * Number of feeds currently held, used as the offset of the next load-more request.
	 */
	private int mCurrentOffset = 0;
	private View mVToolTip;
	private LDUserInfo mUser;
	private ToolTip mToolTip;
	private RelativeLayout mRLMask;
	private ToolTipView mToolTipView;

	public final static String KEY_USERID = "key_userid";
	/**
	 * Load-more is enabled only while at least this many feeds are held. For example, 24 feeds
	 * disable it and 25 enable it.
	 */
	public final static int COUNT_LOADMORE = 25;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userprofile);
	}

	/**
	 * getString with a default returns an empty string when the key maps to null.
	 */
	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Get Info
			if (bundle.containsKey(KEY_USERID))
				mUserId = bundle.getString(KEY_USERID, "");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * initData must run before loadFeedList so the first request carries the profile's user id.
	 */
	@Override
	protected void initUI() {

		// Get Data
		initData();

		// Mapping View
		mPWLoadFeed = findViewById(R.id.pwLoadFeed);
		mLLContainer = findViewById(R.id.llContainer);

		mRLHeaderContainer = findViewById(R.id.rlHeaderContainer);
		// The header is built in code. mHeaderViewListener is a field initializer, so it is
		// already set when passed here.
		mVProfileHeader = new LDUserHeaderView(this, mHeaderViewListener);
		mRLHeaderContainer.addView(mVProfileHeader);

		mRLMask = findViewById(R.id.rlMask);
		mRLMask.setOnClickListener(mRLMaskClickListener);
		
		mLVFeed = findViewById(R.id.lvFeed);
		mLVFeed.setPullLoadEnable(true);
		mLVFeed.setPullRefreshEnable(true);
		mLVFeed.setXListViewListener(this);
		mLVFeed.setItemsCanFocus(true);

		// The same list object is shared with the adapter, so clearing or appending to mUserFeeds
		// followed by notifyDataSetChanged updates the grid.
		mFeedAdapter = new LDFeedGridAdapter(this, mUserFeeds,3);
		mFeedAdapter.setListener(new LDFeedGridAdapter.LDFeedGridAdapterListener() {
			
			@Override
			public void didSelectFeedItem(int position) {

			}

			@Override
			public void didLongSelectFeedItem(int position) {

			}
		});

		// Feed Listview
		mLVFeed.setAdapter(mFeedAdapter);

		// Init data
		loadFeedList(true, mCurrentOffset, true);
	}

	@Override
	public boolean supportOffline() {
		return false;
	}

	/**
	 * The response must hold a "profile" object and a "feed" value read as a string and parsed as
	 * a JSON array. A missing key goes to the JSONException branch.
	 */
	private void loadFeedList(boolean showLoading, int offset,
			final boolean refresh) {
		if (showLoading) {
			mLLContainer.setVisibility(View.INVISIBLE);
			mPWLoadFeed.setVisibility(View.VISIBLE);
			mPWLoadFeed.spin();
		}

		LDApiClient apiClient = new LDApiClient();
		apiClient.getAllFeedByUserId(mUserId, mUserId, offset,new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the content is shown again and onLoad ends any pull gesture,
						// leaving the list as it was.
						mPWLoadFeed.stopSpinning();
						mPWLoadFeed.setVisibility(View.INVISIBLE);
						mLLContainer.setVisibility(View.VISIBLE);
						onLoad();
						Toast.makeText(LDUserProfileActivity.this, R.string.label_error_network, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						if (result != null) {
							try {
								// A refresh clears the list once the profile and feed parse; load-more appends.
								// A JSON error is shown like a network error; mUser is set only after the feed.
								JSONObject jResult = new JSONObject(result);
								JSONObject jProfile = jResult
										.getJSONObject("profile");
								JSONArray jList = new JSONArray(
										jResult.getString("feed"));
								if (refresh) mUserFeeds.clear();
								for (int i = 0; i < jList.length(); i++) {
									JSONObject jSubResult = jList
											.getJSONObject(i);
									LDFeed feed = new LDFeed(jSubResult);
									// Every feed from this request gets feedType 0.
									feed.feedType = 0;
									mUserFeeds.add(feed);
								}

								mUser = new LDUserInfo(jProfile);

							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(LDUserProfileActivity.this, R.string.label_error_network, Toast.LENGTH_LONG).show();
							}

							// The offset follows the list size even after a parse error, when the
							// size is unchanged. For example, a refresh returning 25 feeds sets
							// 25, and a load-more returning 10 more sets 35.
							mCurrentOffset = mUserFeeds.size();
						}

						mPWLoadFeed.stopSpinning();
						mPWLoadFeed.setVisibility(View.INVISIBLE);

						// updateUI also makes the container visible, undoing the hiding done when
						// showLoading was true.
						updateUI();
						onLoad();

					}
				});
	}

	private void updateUI() {
		updateFeedListUI();
		updateUserInfoUI();

		mLLContainer.setVisibility(View.VISIBLE);
	}

	private void updateFeedListUI() {
		mFeedAdapter.notifyDataSetChanged();
	}

	/**
	 * Until a profile has parsed, mUser is null and the header shows the signed-in user's stored
	 * info instead.
	 */
	private void updateUserInfoUI() {
		
		if(mUser == null)
		{
			LDUserInfo userInfo = LDUserInfo.getInstance(this);
			mVProfileHeader.setUserProfileInfo(userInfo);
		}else{
			mVProfileHeader.setUserProfileInfo(mUser);
		}
	}
	/**
	 * Only the settings button has an action, which opens the popup menu.
	 */
	private LDUserHeaderView.LDUserHeaderViewListener mHeaderViewListener = new LDUserHeaderView.LDUserHeaderViewListener() {

		@Override
		public void onFamilyMapButtonClicked() {

		}

		@Override
		public void onSettingButtonClicked() {
			showSettingPopup(true);
		}
	};

	/**
	 * The mask covers the screen while the menu is open, and tapping it closes the menu.
	 */
	private View.OnClickListener mRLMaskClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showSettingPopup(false);
		}
	};
	
	private View.OnClickListener mBTRetakeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);		
		}
	};

	private View.OnClickListener mBTSignoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);
		}
	};
	
	/**
	 * The menu is closed before the request starts, so its progress dialog is not covered by the
	 * tooltip.
	 */
	private View.OnClickListener mBTRemoveFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);
			removeFriend();
		}
	};
	
	private View.OnClickListener mBTBlockFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);
			blockFriend();
		}
	};
	private ProgressDialog mPGDialog;
	
	/**
	 * Each show inflates and anchors a new tooltip. Hiding calls remove on mToolTipView, so it
	 * assumes a tooltip has already been shown.
	 */
	private void showSettingPopup(boolean show) {
		if (show) {
			mRLMask.setVisibility(View.VISIBLE);
			
			LayoutInflater inflater = getLayoutInflater();
			// ToolTip
			LDUserInfo userInfo = LDUserInfo.getInstance(this);
			// Choosing between the own and friend menus compares ids; the shown user's id is known
			// before any load.
			if(userInfo.userId.equals(mUserId)){
				mVToolTip = inflater.inflate(R.layout.view_menu_myprofile, null);
				Button btRetakePhoto = mVToolTip.findViewById(R.id.btRetakePhoto);
				btRetakePhoto.setOnClickListener(mBTRetakeClickListener);
				
				Button btSignout = mVToolTip.findViewById(R.id.btSignOut);
				btSignout.setOnClickListener(mBTSignoutClickListener);
			}else{
				mVToolTip = inflater.inflate(R.layout.view_menu_friendprofile, null);
				Button btRemoveFriend = mVToolTip.findViewById(R.id.btRemoveFriend);
				btRemoveFriend.setOnClickListener(mBTRemoveFriendListener);
				
				Button btBlockFriend = mVToolTip.findViewById(R.id.btBlockFriend);
				btBlockFriend.setOnClickListener(mBTBlockFriendListener);
			}
					
			// The content view gets the menu's button listeners before it is wrapped. Animation is
			// turned off, so the menu appears at once.
			mToolTip = new ToolTip()
					.withContentView(mVToolTip)
					.withoutShadow()
					.withColor(getResources().getColor(R.color.color_green))
					.withAnimationType(ToolTip.AnimationType.NONE);

			ToolTipRelativeLayout rlToolTip = findViewById(R.id.rlToolTip);
			// The tooltip is anchored to the settings button inside the header, found by id
			// through the header view.
			mToolTipView = rlToolTip.showToolTipForView(mToolTip,
					mVProfileHeader.findViewById(R.id.ibSetting));
			// Tapping the tooltip itself also closes it, through onToolTipViewClicked.
			mToolTipView
					.setOnToolTipViewClickedListener(LDUserProfileActivity.this);
		} else {
			mRLMask.setVisibility(View.GONE);
			mToolTipView.remove();
		}
	}
	
	/**
	 * Removes the shown user from the signed-in user's friends. On success it posts the
	 * friend-refresh notification, and on failure it shows the network error toast.
	 */
	private void removeFriend(){
		// Show Loading
		mPGDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.label_progress_removing_a_friend));
		
		// Create API client
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		apiClient.removeFriend(userInfo.userId, mUserId, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// mPGDialog is shared with blockFriend, so it is dismissed only if it exists and
				// is still showing.
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();

				String result = new String(responseBody);
				if (result != null) {
					refreshFriendList();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				Toast.makeText(LDUserProfileActivity.this, R.string.label_error_network, Toast.LENGTH_LONG).show();
			}
			
		});
	}

	/**
	 * Blocks the shown user for the signed-in user. On success it only dismisses the progress
	 * dialog, and on failure it also shows the network error toast.
	 */
	private void blockFriend(){
		// Show Loading
		mPGDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.label_progress_blocking_a_friend));
		
		// Create API client
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		apiClient.blockFriend(userInfo.userId, mUserId, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();

				new String(responseBody);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				Toast.makeText(LDUserProfileActivity.this, R.string.label_error_network, Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	/**
	 * Ends both pull indicators, sets load-more from the list size, and stamps the refresh time.
	 * It also stops the wheel, so the failure path needs no separate cleanup for it.
	 */
	private void onLoad() {
		mLVFeed.stopRefresh();
		mLVFeed.stopLoadMore();

		if (mUserFeeds.size() >= COUNT_LOADMORE) {
			mLVFeed.setPullLoadEnable(true);
		} else {
			mLVFeed.setPullLoadEnable(false);
		}
		mLVFeed.setRefreshTime(LDDateTimeHelper.toDeviceDateTime(new Date()));

		mPWLoadFeed.stopSpinning();
		mPWLoadFeed.setVisibility(View.INVISIBLE);
	}

	/**
	 * Fetches one feed as seen by the signed-in user and replaces the first held feed with the
	 * same contentId. When none matches, the list is unchanged but the grid is still notified.
	 * Failures are ignored.
	 */
	private void loadFeedDetailById(long contentid) {
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		apiClient.getFeedByFeedId(userInfo.userId, contentid,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						String result = new String(responseBody);
						try {
							if (result != null) {
								JSONObject jResult = new JSONObject(result);
								LDFeed updateFeed = new LDFeed(jResult);
								// find feed in array and set new feed
								for (int i = 0; i < mUserFeeds.size(); i++) {
									LDFeed feed = mUserFeeds.get(i);
									if (feed.contentId == updateFeed.contentId) {
										mUserFeeds.set(i, updateFeed);
										break;
									}
								}
								mFeedAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Posts the friend-refresh notification with no data through the shared observing service.
	 */
	private void refreshFriendList() {
		LDObservingService.getInstance(this).postNotification(
				"tag_observer_refresh_friend", null);
	}

	/**
	 * Data is read as a content id through toString and Long.parseLong, so "42" reloads feed 42,
	 * and a non-numeric value throws NumberFormatException. Null data reloads the whole list from
	 * offset 0 without the spinner.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			// get contentid and load from api to update gridlist
			long contentid = Long.parseLong(data.toString());

			loadFeedDetailById(contentid);
		} else {
			loadFeedList(false, 0, true);
		}

	}

	@Override
	public void onRefresh() {
		loadFeedList(false, 0, true);
	}

	/**
	 * Appends from the current offset. For example, with 25 feeds held the request asks from
	 * offset 25.
	 */
	@Override
	public void onLoadMore() {
		loadFeedList(false, mCurrentOffset, false);
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		showSettingPopup(false);
	}
}
