/*
 * Lists the current user's friends in a grid, with a count label, and opens a personal-message
 * screen for the friend tapped. Data comes from getMessageCountForFriends for the user id in
 * LDUserInfo; each JSON object becomes an LDFriend in mFriendList, which backs an
 * LDMessageReceipentListAdapter. The fragment observes "tag_observer_refresh_friend" on
 * LDObservingService from onCreate to onDestroy, and each notification reloads the list through
 * update. A tap passes the friend's userId to LDSendPersonalMsgFragment as the "friendid"
 * argument.
 */
package com.pritabex.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDMsgReceipentListFragment extends LDBaseContainerFragment implements Observer {
    private View mVContent;
    /**
     * Counts the friends parsed from the last successful response. It is reset to 0 when a reload
     * starts and is the number the count label shows.
     */
    private int myFriendCount;

    private ArrayList<Object> mFriendList = new ArrayList<Object>();
    private LDMessageReceipentListAdapter mFriendListAdapter;
    private ProgressWheel mPWLoadFriend;
    private GridView mGVFriend;
    private TextView mTVFriendCount;
    private DisplayImageOptions mOptions;

    public LDMsgReceipentListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and removing in onDestroy keeps the observer for the fragment's whole
        // life, even while its view is destroyed and rebuilt.
        this.initObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.removeObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVContent = inflater.inflate(R.layout.fragment_receipentlist, container, false);
        return mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    private void initData() {
        mOptions = LDUtils.getDisplayImageOptions(this.getActivity(), R.drawable.ico_profile_large_placeholder);
    }

    private void initObserver() {
        LDObservingService observingService = LDObservingService.getInstance(getActivity());
        observingService.addObserver("tag_observer_refresh_friend", this);
    }

    private void removeObserver() {
        LDObservingService observingService = LDObservingService.getInstance(getActivity());
        observingService.removeObserver("tag_observer_refresh_friend", this);
    }

    private void loadData(boolean refresh) {
        loadMessageCount(refresh);
    }

    private void loadMessageCount(boolean refresh) {
        // With friends already loaded, the label is redrawn from myFriendCount, and without
        // refresh the method stops there. For example, with 5 friends held and refresh false, it
        // shows the count 5 and sends no request; with refresh true it goes on to reload.
        if (mFriendList.size() > 0) {
            mTVFriendCount.setText(String.format(getResources().getString(R.string.label_friends_count), myFriendCount));
            if (!refresh)
                return;
        }

        if (mFriendList.size() == 0) {
            mPWLoadFriend.setVisibility(View.VISIBLE);
            mPWLoadFriend.spin();
        }

        // A refresh empties the list and count before the request is sent, and tells the grid at
        // once. If the request fails, the list stays empty and the count label keeps its old text.
        mFriendList.clear();
        mFriendListAdapter.notifyDataSetChanged();
        myFriendCount = 0;
        this.mPWLoadFriend.setVisibility(View.VISIBLE);
        this.mPWLoadFriend.spin();

        final LDApiClient client = new LDApiClient();
        LDUserInfo curUser = LDUserInfo.getInstance(this.getActivity());
        client.getMessageCountForFriends(curUser.userId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dropped once the fragment is detached, as the count label needs its resources.
                if (!isAdded())
                    return;
                mPWLoadFriend.setVisibility(View.INVISIBLE);
                mPWLoadFriend.stopSpinning();

                String response = new String(responseBody);

                try {
                    JSONArray objAry = new JSONArray(response);

                    for(int i = 0; i < objAry.length(); ++i) {
                        JSONObject obj = objAry.getJSONObject(i);
                        LDFriend friendItem = new LDFriend(obj);
                        // The count rises once per parsed friend. If an entry fails to parse, the
                        // loop stops, and the friends read so far are counted and shown.
                        myFriendCount++;

                        mFriendList.add(friendItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // With three objects in the response, myFriendCount is 3, and that number goes
                // into the label_friends_count format.
                mTVFriendCount.setText(String.format(getResources().getString(R.string.label_friends_count), myFriendCount));
                mFriendListAdapter.notifyDataSetChanged();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPWLoadFriend.setVisibility(View.INVISIBLE);
                mPWLoadFriend.stopSpinning();
            }
        });
    }

    private void showSendMessageActivity(LDFriend friend) {
        LDSendPersonalMsgFragment sendFragment = new LDSendPersonalMsgFragment();
        Bundle bundle = new Bundle();
        // The send screen gets only the friend's user id, under the key friendid.
        bundle.putString("friendid", friend.userId);
        sendFragment.setArguments(bundle);

        replaceFragment(R.id.flMessageRoot, sendFragment, true, "msg" + sendFragment.getClass().getName(), true);
    }



    private void initUI() {
        // initData runs first so that mOptions is ready when it is handed to the adapter below.
        initData();

        mPWLoadFriend = mVContent.findViewById(R.id.pwLoadFriend);

        mFriendListAdapter = new LDMessageReceipentListAdapter(this.getActivity(), R.layout.item_friend, mFriendList);
        mFriendListAdapter.options = this.mOptions;
        mFriendListAdapter.mListener = new LDMessageReceipentListAdapter.ReceiptListAdapterListener() {
            @Override
            public void didSelectFriend(LDFriend friend) {
                showSendMessageActivity(friend);
            }
        };
        mGVFriend = mVContent.findViewById(R.id.gvFriend);
        mGVFriend.setAdapter(mFriendListAdapter);

        mTVFriendCount = mVContent.findViewById(R.id.tvFriendCount);

        // The first load passes false, so a list kept by this fragment from an earlier view is
        // shown again without a new request.
        loadData(false);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification forces a reload, even when friends are already shown.
        loadData(true);
    }
}
