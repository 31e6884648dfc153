/*
 * Shows one user's profile as a header plus a grid of that user's feeds, loaded from the API in
 * pages. Pull-to-refresh reloads from offset 0 and replaces the list, while load-more appends from
 * mCurrentOffset; both paths end in onLoad, which stops the list indicators. The fragment observes
 * a refresh tag from creation to destruction: a notification with data reloads one feed by id, and
 * one without data reloads everything. The settings button opens a tooltip menu, with photo retake
 * and sign-out on the signed-in user's own profile and remove or block on anyone else's. A long
 * press records the index and then opens the context menu used for deletion.
 */
package com.pritabex.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.pulltorefreshview.LDRefreshListView;
import com.pritabex.feeds.LDFeedDetailFragment;
import com.pritabex.friends.LDFamilyMapFragment;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDNotify;
import com.pritabex.model.LDUserInfo;
import com.pritabex.operator.LDHomeActivity;
import com.pritabex.operator.LDTakeProfilePhotoActivity;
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

public class LDUserProfileFragment extends LDBaseContainerFragment implements
		Observer, LDRefreshListView.IXListViewListener,
		ToolTipView.OnToolTipViewClickedListener {

	/**
	 * Argument key for the profile's user id; initData reads it, and the family map fragment
	 * receives the same key.
	 */
	public final static String KEY_USERID = "key_userid";
	private LDUserHeaderView mVProfileHeader;
	/**
	 * Minimum total list size for load-more to stay on in onLoad; a first page of 10 items
	 * disables it, and a list of 25 or more enables it.
	 */
	public final static int COUNT_LOADMORE = 25;

	private RelativeLayout mRLHeaderContainer;
	/**
	 * Full-screen mask shown while the settings popup is open; tapping it closes the popup.
	 */
	private RelativeLayout mRLMask;

	private LDRefreshListView mLVFeed;
	private LDFeedGridAdapter mFeedAdapter;
	private ProgressDialog mPGDialog;
	private ProgressWheel mPWLoadFeed;
	private LinearLayout mLLContainer;
	private View mVContent;
	private ToolTipView mToolTipView;
	private ToolTip mToolTip;
	private View mVToolTip;

	/**
	 * Stays null when the fragment has no arguments or lacks KEY_USERID.
	 */
	private String mUserId;

	/**
	 * The same list instance is handed to the adapter, so every change here must be followed by
	 * notifyDataSetChanged; it lives as long as the fragment, not the view.
	 */
	private ArrayList<LDFeed> mUserFeeds = new ArrayList<LDFeed>();
	private LDUserInfo mUser;
	/**
	 * Offset for the next load-more, reset to the list size after each successful response.
	 */
	private int mCurrentOffset = 0;
	/**
	 * Index recorded on long press and read when the delete item is chosen.
	 */
	private int mSelectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before any data loads so refresh notifications are caught; onDestroy removes
		// the registration.
		initNotification();

		initData();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removeNotification();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the container argument is not used for layout parameters.
		mVContent = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_userprofile, null);

		return mVContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initUI();

		// When the view is recreated, for example after returning from a detail screen, the feeds
		// held by the fragment are rebound without a network call; otherwise the first page loads
		// with the progress wheel.
		if (mUserFeeds != null && mUserFeeds.size() > 0) {
			updateUI();
		} else {
			loadFeedList(true, mCurrentOffset, true);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1001 must match the case in onContextItemSelected. The group is this fragment's
		// container, so a profile in another tab does not take the item.
		menu.add(getId(), 1001, 0,
				getResources().getString(R.string.menu_string_delete_feed));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1001:
			// Item 1001 comes from any fragment's menu with that id, so only the group matching
			// this fragment's id is handled here.
			if (item.getGroupId() != getId())
				return false;
			// mSelectedIndex is the index from the most recent long press.
			LDFeed feed = mUserFeeds.get(mSelectedIndex);
			deleteFeed(feed);
			break;
		case 1002:
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void initData() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			if (bundle.containsKey(KEY_USERID)) {
				// A present key with a null value gives the empty-string default.
				mUserId = bundle.getString(KEY_USERID, "");
			}
		}
	}

	private void initNotification() {
		LDObservingService observingService = LDObservingService
				.getInstance(getActivity());
		// Anything posted under this tag calls update() on this fragment.
		observingService.addObserver("tag_observer_refresh_profile", this);
	}

	private void removeNotification() {
		LDObservingService observingService = LDObservingService
				.getInstance(getActivity());
		observingService.removeObserver("tag_observer_refresh_profile",
				this);
	}

	private void initUI() {
		mPWLoadFeed = mVContent.findViewById(R.id.pwLoadFeed);
		mLLContainer = mVContent.findViewById(R.id.llContainer);

		mRLHeaderContainer = mVContent
				.findViewById(R.id.rlHeaderContainer);
		// The header listener field is initialised when the fragment is constructed, so it is set
		// by the time this runs.
		mVProfileHeader = new LDUserHeaderView(getActivity(),
				mHeaderViewListener);
		mRLHeaderContainer.addView(mVProfileHeader);

		mRLMask = mVContent.findViewById(R.id.rlMask);
		mRLMask.setOnClickListener(mRLMaskClickListener);

		mLVFeed = mVContent.findViewById(R.id.lvFeed);
		mLVFeed.setPullLoadEnable(true);
		mLVFeed.setPullRefreshEnable(true);
		mLVFeed.setXListViewListener(this);
		mLVFeed.setItemsCanFocus(true);

		mFeedAdapter = new LDFeedGridAdapter(getActivity(), mUserFeeds, 3);
		mFeedAdapter
				.setListener(new LDFeedGridAdapter.LDFeedGridAdapterListener() {

					@Override
					public void didSelectFeedItem(int index) {
						LDFeed feed = mUserFeeds.get(index);
						LDFeedDetailFragment feedUserDetailFragment = new LDFeedDetailFragment();
						feedUserDetailFragment.setFeed(feed);

						// The parent container's id picks a tag prefix; a container that matches
						// none of the three ids gives an empty prefix.
						ViewGroup parent = (ViewGroup) getView().getParent();
						int containerId = parent.getId();
						String tag = "";
						if (containerId == R.id.flFeedRoot) {
							tag = "feed";
						} else if (containerId == R.id.flFriendRoot) {
							tag = "friend";
						} else if (containerId == R.id.flUserProfileRoot) {
							tag = "profile";
						}

						// The back-stack tag is the prefix plus the class name, e.g. "profile"
						// followed by the detail fragment's full class name.
						replaceFragment(containerId, feedUserDetailFragment,
								true, tag
										+ feedUserDetailFragment.getClass()
												.getName(), true);
					}

					@Override
					public void didLongSelectFeedItem(int index) {
						mSelectedIndex = index;
						// The context menu is opened from code on long press, so the list is
						// registered here before it opens.
						registerForContextMenu(mLVFeed);
						getActivity().openContextMenu(mLVFeed);
					}

				});

		mLVFeed.setAdapter(mFeedAdapter);
	}

	/**
	 * progress hides the content and spins the wheel, offset selects the page, and fresh clears
	 * the list before the new items are added.
	 */
	private void loadFeedList(boolean progress, int offset, final boolean fresh) {

		// show the progress wheel only when requested
		if (progress) {
			mLLContainer.setVisibility(View.INVISIBLE);
			mPWLoadFeed.setVisibility(View.VISIBLE);
			mPWLoadFeed.spin();
		}

		LDApiClient client = new LDApiClient();
		client.getAllFeedByUserId(mUserId, mUserId, offset,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] header,
							byte[] rawdata) {
						String jsonString = new String(rawdata);
						if (jsonString != null) {
							try {

								JSONObject jsonObject = new JSONObject(
										jsonString);

								JSONObject jsonUser = jsonObject
										.getJSONObject("profile");

								// The "feed" value is read as a string and then parsed as an
								// array.
								JSONArray feedArray = new JSONArray(jsonObject
										.getString("feed"));

								// A fresh load replaces the whole list once the answer parses;
								// load-more appends.
								if (fresh) mUserFeeds.clear();

								for (int i = 0; i < feedArray.length(); i++) {
									JSONObject jsonfeed = feedArray
											.getJSONObject(i);
									LDFeed feed = new LDFeed(jsonfeed);
									// Every item from this endpoint gets feed type 0.
									feed.feedType = 0;
									mUserFeeds.add(feed);
								}

								// Reached only if every item parsed; a parse error after the clear
								// keeps the items added so far and leaves mUser as it was.
								mUser = new LDUserInfo(jsonUser);

							} catch (JSONException e) {
								e.printStackTrace();
								if (isAdded())
									Toast.makeText(getActivity(), R.string.label_error_network, Toast.LENGTH_LONG).show();
							}

							// Also runs after a parse error, so the offset always equals the
							// number of items held, e.g. 25 existing plus 25 appended gives 50.
							mCurrentOffset = mUserFeeds.size();
						}

						mPWLoadFeed.stopSpinning();
						mPWLoadFeed.setVisibility(View.INVISIBLE);
						// Shows the container even after a parse error, since the progress path
						// may have hidden it.
						updateUI();
						onLoad();
					}

					@Override
					public void onFailure(int status, Header[] header,
							byte[] rawdata, Throwable error) {
						mPWLoadFeed.stopSpinning();
						mPWLoadFeed.setVisibility(View.INVISIBLE);
						// The list keeps its old contents on failure; the container is made
						// visible again because a progress load hid it.
						mLLContainer.setVisibility(View.VISIBLE);
						onLoad();
						if (isAdded())
							Toast.makeText(getActivity(), R.string.label_error_network, Toast.LENGTH_LONG).show();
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

	private void updateUserInfoUI() {
		// fall back to the signed-in user until the profile is loaded
		if (mUser == null) {
			// The signed-in user from local storage fills the header until a response supplies
			// mUser.
			LDUserInfo user = LDUserInfo.getInstance(getActivity());
			mVProfileHeader.setUserProfileInfo(user);
		} else {
			mVProfileHeader.setUserProfileInfo(mUser);
		}
	}

	private LDUserHeaderView.LDUserHeaderViewListener mHeaderViewListener = new LDUserHeaderView.LDUserHeaderViewListener() {

		@Override
		public void onSettingButtonClicked() {
			showSettingPopup(true);
		}

		@Override
		public void onFamilyMapButtonClicked() {
			// bring to family map

			LDFamilyMapFragment familyMapFragment = new LDFamilyMapFragment();
			Bundle bundle = new Bundle();
			// The family map receives the same user id as this profile.
			bundle.putString(KEY_USERID, mUserId);
			familyMapFragment.setArguments(bundle);

			ViewGroup parent = (ViewGroup) getView().getParent();
			int containerId = parent.getId();
			String tag = "";
			if (containerId == R.id.flFeedRoot) {
				tag = "feed";
			} else if (containerId == R.id.flFriendRoot) {
				tag = "friend";
			} else if (containerId == R.id.flUserProfileRoot) {
				tag = "profile";
			}

			replaceFragment(containerId, familyMapFragment, true, tag
					+ familyMapFragment.getClass().getName(), true);

		}
	};

	private View.OnClickListener mRLMaskClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);
		}
	};

	private void showSettingPopup(boolean show) {
		if (show) {
			mRLMask.setVisibility(View.VISIBLE);

			LayoutInflater inflater = getActivity().getLayoutInflater();
			LDUserInfo userLocal = LDUserInfo.getInstance(getActivity());
			// The menu depends on whether the shown profile is the signed-in user.
			if (userLocal.userId.equals(mUserId)) {
				// is myself
				mVToolTip = inflater
						.inflate(R.layout.view_menu_myprofile, null);

				Button btRetakePhoto = mVToolTip
						.findViewById(R.id.btRetakePhoto);
				btRetakePhoto.setOnClickListener(mBTRetakeClickListener);

				Button btSignout = mVToolTip
						.findViewById(R.id.btSignOut);
				btSignout.setOnClickListener(mBTSignoutClickListener);
			} else {

				// is other user
				mVToolTip = inflater.inflate(R.layout.view_menu_friendprofile,
						null);
				Button btRemoveFriend = mVToolTip
						.findViewById(R.id.btRemoveFriend);
				btRemoveFriend.setOnClickListener(mBTRemoveFriendListener);

				Button btBlockFriend = mVToolTip
						.findViewById(R.id.btBlockFriend);
				btBlockFriend.setOnClickListener(mBTBlockFriendListener);
			}

			// The tooltip is anchored to the header's settings button and drawn in the activity's
			// rlToolTip layout, so the host activity must contain that view.
			mToolTip = new ToolTip()
					.withContentView(mVToolTip)
					.withoutShadow()
					.withColor(
							getResources().getColor(R.color.color_green))
					.withAnimationType(ToolTip.AnimationType.NONE);

			ToolTipRelativeLayout rlToolTip = getActivity()
					.findViewById(R.id.rlToolTip);

			mToolTipView = rlToolTip.showToolTipForView(mToolTip,
					mVProfileHeader.findViewById(R.id.ibSetting));
			// Tapping the tooltip itself closes it.
			mToolTipView.setOnToolTipViewClickedListener(this);
		} else {
			mRLMask.setVisibility(View.GONE);
			// The hide branch relies on an earlier show, since mToolTipView is only set in the
			// show branch.
			mToolTipView.remove();
		}
	}

	private View.OnClickListener mBTRetakeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);
			Intent intent = new Intent(getActivity(),
					LDTakeProfilePhotoActivity.class);
			intent.putExtra("fromlogin", false);
			getActivity().startActivity(intent);
		}

	};

	private View.OnClickListener mBTSignoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showSettingPopup(false);

			LDUserInfo user = LDUserInfo.getInstance(getActivity());
			// Local user data is cleared before the Facebook session is closed.
			user.clearUserInfo();

			Session session = Session.getActiveSession();

			// Without an active session, a new one is created and set active only so that closing
			// it clears any stored token.
			if (session != null) {
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			} else {
				session = new Session(getActivity());
				Session.setActiveSession(session);
				session.closeAndClearTokenInformation();
			}

			// return to the home screen
			Intent intent = new Intent(getActivity(), LDHomeActivity.class);
			// Together these flags clear the activities above the home screen, so back does not
			// return to the signed-out profile.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
	};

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

	private void removeFriend() {
		// mPGDialog is shared by remove, block and delete; each handler dismisses it only if it is
		// still showing.
		mPGDialog = ProgressDialog.show(getActivity(), null,
				getResources()
						.getString(R.string.label_progress_removing_a_friend));

		LDApiClient client = new LDApiClient();
		LDUserInfo userLocal = LDUserInfo.getInstance(getActivity());
		client.removeFriend(userLocal.userId, mUserId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] header,
							byte[] rawdata) {

						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();

						String jsonString = new String(rawdata);

						// After a removal, subscribers to the friend refresh tag are told to
						// reload.
						refreshFriendList();
					}

					@Override
					public void onFailure(int status, Header[] header,
							byte[] rawdata, Throwable error) {
						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();
						if (isAdded())
							Toast.makeText(getActivity(), R.string.label_error_network, Toast.LENGTH_LONG).show();
					}
				});
	}

	private void blockFriend() {
		mPGDialog = ProgressDialog.show(getActivity(), null,
				getResources()
						.getString(R.string.label_progress_blocking_a_friend));

		LDApiClient client = new LDApiClient();
		LDUserInfo userLocal = LDUserInfo.getInstance(getActivity());
		client.blockFriend(userLocal.userId, mUserId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] header,
							byte[] rawdata) {

						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();

						String jsonString = new String(rawdata);
					}

					@Override
					public void onFailure(int status, Header[] header,
							byte[] rawdata, Throwable error) {
						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();
						if (isAdded())
							Toast.makeText(getActivity(), R.string.label_error_network, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Both indicators are stopped because the caller may be either a refresh or a load-more.
	 */
	private void onLoad() {
		mLVFeed.stopRefresh();
		mLVFeed.stopLoadMore();

		if (mUserFeeds.size() >= COUNT_LOADMORE) {
			mLVFeed.setPullLoadEnable(true);
		} else {
			mLVFeed.setPullLoadEnable(false);
		}

		// Marks the list's last refresh time with the device's current time.
		mLVFeed.setRefreshTime(LDDateTimeHelper.toDeviceDateTime(new Date()));

		mPWLoadFeed.stopSpinning();
		mPWLoadFeed.setVisibility(View.INVISIBLE);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			LDNotify notify = (LDNotify) data;
			// Non-null data must be an LDNotify whose data is a Long content id, or the casts
			// throw.
			long contentId = (Long) notify.data;
			loadFeedDetailById(contentId);

		} else {
			// Null data means a full reload from offset 0 without the progress wheel.
			loadFeedList(false, 0, true);
		}

	}

	private void loadFeedDetailById(long contentid) {
		LDApiClient client = new LDApiClient();
		LDUserInfo userLocal = LDUserInfo.getInstance(getActivity());
		client.getFeedByFeedId(userLocal.userId, contentid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] header,
							byte[] rawdata) {

						String jsonString = new String(rawdata);

						try {
							if (jsonString != null) {
								JSONObject jsonObject = new JSONObject(
										jsonString);
								LDFeed updateFeed = new LDFeed(jsonObject);

								// Only the first feed with a matching content id is replaced; if
								// none matches, the list is unchanged but the adapter is still
								// notified.
								for (int i = 0; i < mUserFeeds.size(); i++) {
									LDFeed item = mUserFeeds.get(i);
									if (item.contentId == updateFeed.contentId) {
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

					@Override
					public void onFailure(int status, Header[] header,
							byte[] rawdata, Throwable error) {
						// do nothing
					}
				});
	}

	private void refreshFriendList() {
		LDObservingService observingService = LDObservingService
				.getInstance(getActivity());
		observingService
				.postNotification("tag_observer_refresh_friend", null);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh starts over at offset 0 and replaces the list.
		loadFeedList(false, 0, true);
	}

	@Override
	public void onLoadMore() {
		// Load-more continues at the current list size and appends.
		loadFeedList(false, mCurrentOffset, false);
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		showSettingPopup(false);
	}

	private void deleteFeed(final LDFeed model) {
		mPGDialog = ProgressDialog.show(getActivity(), null, getResources()
				.getString(R.string.label_deletecomment));

		LDUserInfo userLocal = LDUserInfo.getInstance(getActivity());
		LDApiClient client = new LDApiClient();
		client.deleteFeedById(userLocal.userId, model.contentId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, Header[] header,
							byte[] rawdata) {

						String jsonString = new String(rawdata);
						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();

						// ArrayList.remove(Object) drops the first element equal to model, the
						// instance taken from the list at long press.
						mUserFeeds.remove(model);

						mFeedAdapter.notifyDataSetChanged();

					}

					@Override
					public void onFailure(int status, Header[] header,
							byte[] rawdata, Throwable error) {
						// On failure the dialog is dismissed and the list is left unchanged.
						if (mPGDialog != null && mPGDialog.isShowing())
							mPGDialog.dismiss();
					}
				});
	}

}
