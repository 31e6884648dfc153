/*
 * Shows the feed for the user in LDUserInfo in a pull-to-refresh list and keeps it in step with
 * the server and with notifications from other screens. loadFeedList fetches a page from an offset
 * and parses the JSON into LDFeed objects in mFeedList, which the adapter shares. It then calls
 * notifyDataSetChanged, and onLoad resets the list's indicators. Adapter taps arrive through
 * mFeedListAdapterListener and open a profile fragment or the comment or like-user activities, or
 * send like, unlike and shoebox requests. The fragment registers with LDObservingService in
 * onCreate and unregisters in onDestroy; update reloads one feed, clears a shoebox flag or reloads
 * everything.
 */
package com.pritabex.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.pulltorefreshview.LDRefreshListView;
import com.pritabex.likes.LDLikeUsersActivity;
import com.pritabex.model.LDFeed;
import com.pritabex.model.LDNotify;
import com.pritabex.model.LDUserInfo;
import com.pritabex.profile.LDUserProfileFragment;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDDateTimeHelper;
import com.pritabex.utils.LDObservingService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDFeedListFragment extends LDBaseContainerFragment
        implements LDRefreshListView.IXListViewListener, Observer {

    /**
     * Page size the list is compared against: onLoad enables pull-to-load-more only once mFeedList
     * holds at least this many feeds.
     */
    public static final int COUNT_LOADMORE = 25;


    private LDRefreshListView mLVFeed;
    private ProgressWheel mPWLoadFeed;
    private ArrayList<LDFeed> mFeedList = new ArrayList<LDFeed>();
    private LDFeedListAdapter mFeedListAdapter;
    /**
     * Offset for the next page, set to the list size after each parsed response; after a 25-feed
     * refresh it is 25, and after one more page of 25 it is 50.
     */
    private int mCurrentOffset = 0;
    /**
     * Shared by the add and remove requests; each request replaces it, and the callbacks dismiss
     * whichever dialog the field holds at that time.
     */
    private ProgressDialog mPGAddToShoebox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here is paired with removal in onDestroy, so the fragment hears refresh
        // notifications for its whole lifetime rather than only while its view exists.
        super.onCreate(savedInstanceState);
        // Observer
        initObserver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove observer
        removeObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root layout's own layout params are not applied.
        LayoutInflater lif = LayoutInflater.from(getActivity());

        View rootView = lif.inflate(R.layout.fragment_feedlist, null);
        initUI(rootView);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the first creation loads; mFeedList is a fragment field, so a view rebuilt for the
        // same instance keeps the feeds already fetched and skips this request.
        if (mFeedList == null || mFeedList.size() == 0) {
            loadFeedList(true, mCurrentOffset, true);
        }
    }

    /**
     * The tag must match the one used by whoever posts refresh notifications and the one used in
     * removeObserver.
     */
    private void initObserver() {
        LDObservingService os = LDObservingService.getInstance(getActivity());
        os.addObserver("tag_observer_refresh_feeds", this);
    }

    private void removeObserver() {
        LDObservingService os = LDObservingService.getInstance(getActivity());
        os.removeObserver("tag_observer_refresh_feeds", this);
    }

    private void initUI(View rootView) {

        mPWLoadFeed = rootView.findViewById(R.id.pwLoadFeed);

        mLVFeed = rootView.findViewById(R.id.lvFeed);

        // Load-more starts off; onLoad turns it on once a full page is present.
        mLVFeed.setPullLoadEnable(false);
        mLVFeed.setPullRefreshEnable(true);
        mLVFeed.setXListViewListener(this);

        // feed list
        mFeedListAdapter = new LDFeedListAdapter(getActivity(), 0,
                mFeedList, mFeedListAdapterListener);

        mLVFeed.setAdapter(mFeedListAdapter);

    }

    /**
     * Runs after every load, success or failure, to stop both pull indicators and the initial
     * wheel. Load-more is decided by the total list size, not by the last page's size: 24 feeds
     * disable it, while 25 plus a page of 10 (35) keep it on.
     */
    private void onLoad() {
        mLVFeed.stopRefresh();
        mLVFeed.stopLoadMore();
        if (mFeedList.size() >= COUNT_LOADMORE) {
            mLVFeed.setPullLoadEnable(true);
        } else {
            mLVFeed.setPullLoadEnable(false);
        }
        mLVFeed.setRefreshTime(LDDateTimeHelper.toDeviceDateTime(new Date()));
        mPWLoadFeed.stopSpinning();
        mPWLoadFeed.setVisibility(View.INVISIBLE);
    }

    private LDFeedListAdapter.LDFeedListAdapterListener mFeedListAdapterListener = new LDFeedListAdapter.LDFeedListAdapterListener() {

        // Opens the poster's profile inside flFeedRoot in place of this list, with the user id
        // passed as an argument.
        public void showFriendProfile(int position) {
            LDFeed feed = mFeedList.get(position);
            LDUserProfileFragment profileFragment = new LDUserProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key_userid", feed.userId);
            profileFragment.setArguments(bundle);
            replaceFragment(R.id.flFeedRoot, profileFragment, true,
                    "feed" + profileFragment.getClass().getName(), true);

        }

        public void likeFeed(int position, boolean like) {
            likeByFeedId(position, like);

        }

        // Tutorial feeds open no comment screen. edit is true when the comment button is tapped
        // and false when the view-all label is tapped.
        public void showAllComments(int position, boolean edit) {
            LDFeed feed = mFeedList.get(position);
            if (!feed.type.equals("tutorial")) {
                Intent i = new Intent(getActivity(),
                        LDCommentListActivity.class);
                i.putExtra("key_feedid", feed.contentId);
                i.putExtra("key_userid", feed.userId);
                i.putExtra("key_editable", edit);
                getActivity().startActivity(i);
            }

        }

        public void showLikeUsers(int position) {
            LDFeed feed = mFeedList.get(position);
            showLikeUserActivity(feed.contentId);

        }

        @Override
        public void addFeedToShoebox(int position, boolean add) {
            addFeedToShoeBox(position, add);
        }

    };

    /**
     * Refetches one feed and swaps it in for the entry with the same contentId; if no entry
     * matches, nothing is replaced. Parse errors are printed and request failures are ignored.
     */
    private void loadFeedDetailById(long contentid) {

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());

        apiClient.getFeedByFeedId(userInfo.userId, contentid,
                new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] content) {
                        String contentStr = new String(content);
                        try {

                            if (contentStr != null) {

                                JSONObject responseObj = new JSONObject(
                                        contentStr);
                                LDFeed feed = new LDFeed(responseObj);
                                // check if there is existing in feed list
                                for (int i = 0; i < mFeedList.size(); i++) {
                                    LDFeed aFeed = mFeedList.get(i);
                                    if (aFeed.contentId == feed.contentId) {
                                        mFeedList.set(i, feed);
                                        break;
                                    }
                                }

                                mFeedListAdapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] content, Throwable error) {

                    }
                });
    }

    /**
     * Shows a blocking progress dialog, then asks the server to add the feed to the shoebox or
     * remove it; on success the feed's shoebox field is set to 1 or 0 and the rows rebind.
     */
    private void addFeedToShoeBox(int position, boolean add) {
        final LDFeed feed = mFeedList.get(position);
        LDApiClient apiClient = new LDApiClient();
        LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());

        if (add) {
            mPGAddToShoebox = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_shoebox_addfeed));

            apiClient.addFeedToShoeBox(userInfo.userId, feed.contentId,
                    new AsyncHttpResponseHandler() {

                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] content) {

                            if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing())
                                mPGAddToShoebox.dismiss();

                            // The toast needs an attached activity, and the callback can arrive
                            // after the fragment has left it; the model is still updated below
                            // either way.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getResources().getString(R.string.label_shoebox_added_done), Toast.LENGTH_LONG).show();

                            feed.shoebox = 1;
                            mFeedListAdapter.notifyDataSetChanged();

                        }

                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] content, Throwable error) {

                            if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing())
                                mPGAddToShoebox.dismiss();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getResources().getString(R.string.label_error_network), Toast.LENGTH_LONG).show();

                        }
                    });
        } else {

            mPGAddToShoebox = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_shoebox_removefeed));

            apiClient.deleteFeedFromShoeBox(userInfo.userId, feed.contentId,
                    new AsyncHttpResponseHandler() {

                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] content) {

                            if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing())
                                mPGAddToShoebox.dismiss();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), getResources().getString(R.string.label_shoebox_removed_done), Toast.LENGTH_LONG).show();
                            feed.shoebox = 0;
                            mFeedListAdapter.notifyDataSetChanged();

                        }

                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] content, Throwable error) {

                            if (mPGAddToShoebox != null && mPGAddToShoebox.isShowing())
                                mPGAddToShoebox.dismiss();

                        }
                    });
        }
    }

    /**
     * runningWheel shows the central wheel and is used only by the first load. isRefresh clears
     * the list before parsing, so a refresh replaces all feeds while a load-more appends.
     */
    private void loadFeedList(boolean runningWheel, int offset,
                              final boolean isRefresh) {
        if (runningWheel) {
            mPWLoadFeed.setVisibility(View.VISIBLE);
            mPWLoadFeed.spin();
        }
        LDApiClient apiClient = new LDApiClient();
        LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());

        apiClient.getFeedByUserId(userInfo.userId, offset,
                new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] content) {

                        String contentStr = new String(content);
                        if (contentStr != null) {
                            // Clearing happens before parsing, so a refresh whose response fails
                            // to parse leaves the list empty.
                            if (isRefresh) {
                                mFeedList.clear();
                            }

                            try {

                                JSONObject jsonResponse = new JSONObject(contentStr);
                                // Feeds are tagged by response type: "friends" gives feedType 0
                                // and any other type gives 1; both paths parse data the same way.
                                if (jsonResponse.getString("type").equals("friends")) {
                                    String data = jsonResponse.getString("data");
                                    JSONArray dataArray = new JSONArray(data);
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject obj = dataArray
                                                .getJSONObject(i);
                                        LDFeed feed = new LDFeed(obj);
                                        feed.feedType = 0;
                                        mFeedList.add(feed);

                                    }

                                    // The offset follows the list size, so the next onLoadMore
                                    // asks for feeds after the last one held.
                                    mCurrentOffset = mFeedList.size();

                                } else {
                                    String data = jsonResponse.getString("data");
                                    JSONArray dataArray = new JSONArray(data);
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject obj = dataArray
                                                .getJSONObject(i);
                                        LDFeed feed = new LDFeed(obj);
                                        feed.feedType = 1;
                                        mFeedList.add(feed);
                                    }

                                    mCurrentOffset = mFeedList.size();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            mFeedListAdapter.notifyDataSetChanged();

                        }

                        // onLoad runs whether or not parsing succeeded, so the indicators always
                        // stop.
                        onLoad();
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] content, Throwable error) {
                        onLoad();
                    }
                });

    }

    private void likeByFeedId(int position, boolean like) {
        LDFeed feed = mFeedList.get(position);
        // Tutorial feeds cannot be liked.
        if (!feed.type.equals("tutorial")) {
            LDApiClient apiClient = new LDApiClient();
            LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());
            if (like) {

                // The icon and count change before the request is sent. A failed request turns
                // them back while the fragment still has its activity.
                updateLikeIcon(position, true);

                apiClient.likeFeedById(userInfo.userId, feed.contentId, new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] content) {

                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] content, Throwable error) {
                        if (getActivity() != null)
                            updateLikeIcon(position, false);
                    }
                });
            } else {
                // Unliking follows the same pattern: the state drops first and is restored if the
                // request fails.
                updateLikeIcon(position, false);
                apiClient.unlikeFeedById(userInfo.userId, feed.contentId,
                        new AsyncHttpResponseHandler() {

                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] content) {

                            }

                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] content, Throwable error) {
                                if (getActivity() != null)
                                    updateLikeIcon(position, true);
                            }
                        });
            }

        }
    }

    /**
     * Updates the model and, if the row is on screen, changes its icon and count in place without
     * a full notifyDataSetChanged. The count never drops below zero.
     */
    private void updateLikeIcon(int position, boolean liked) {
        LDFeed feed = mFeedList.get(position);
        feed.liked = liked;
        if (liked)
            feed.likes++;
        else {
            if (feed.likes > 0)
                feed.likes--;
        }
        // Converts the adapter position to a child index among the visible rows: position 12 with
        // first visible 10 gives child 2. Negative values are clamped to 0.
        int row = position - mLVFeed.getFirstVisiblePosition();

        if (row < 0)
            row = 0;

        // getChildAt returns null when the row is off screen; then only the model changes, and the
        // next getView shows it.
        View updateRow = mLVFeed.getChildAt(row);

        if (updateRow != null) {
            LDFeedHolder holder = (LDFeedHolder) updateRow.getTag();
            if (holder != null) {
                if (feed.liked)
                    holder.ibLike.setImageResource(R.drawable.ico_like);
                else
                    holder.ibLike.setImageResource(R.drawable.ico_unlike);

                holder.tvLikeCount.setText(String.format(getResources()
                        .getString(R.string.label_likescount), feed.likes));
            }
        }
    }

    private void showLikeUserActivity(long feedId) {

        Intent i = new Intent(getActivity(), LDLikeUsersActivity.class);
        i.putExtra("key_feedid", feedId);
        getActivity().startActivity(i);

    }

    /**
     * Pull-to-refresh reloads from offset 0 and replaces the list.
     */
    @Override
    public void onRefresh() {

        loadFeedList(false, 0, true);

    }

    /**
     * Appends the next page starting at mCurrentOffset.
     */
    @Override
    public void onLoadMore() {

        loadFeedList(false, mCurrentOffset, false);

    }

    /**
     * A null payload reloads the whole list. Otherwise data must be an LDNotify whose data is a
     * Long feed id: a refresh message refetches that feed, and a shoebox-removal message clears
     * the shoebox flag on the first matching entry.
     */
    public void update(Observable observable, Object data) {
        if (data != null) {
            LDNotify aNotify = (LDNotify) data;
            if (aNotify.msgType == "tag_notify_feed_refresh") {
                long feedid = (Long) aNotify.data;
                loadFeedDetailById(feedid);
            } else if (aNotify.msgType == "tag_notify_shoebox_feed_remove") {
                long feedid = (Long) aNotify.data;
                for (int i = 0; i < mFeedList.size(); i++) {
                    LDFeed feed = mFeedList.get(i);
                    if (feed.contentId == feedid) {
                        feed.shoebox = 0;
                        break;
                    }
                }
                mFeedListAdapter.notifyDataSetChanged();
            }

        } else {
            loadFeedList(false, 0, true);
        }

    }

}
