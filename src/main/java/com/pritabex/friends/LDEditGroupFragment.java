/*
 * Lets the user view and change the members of an existing group passed in the fragment arguments.
 * The group's members are fetched from the server, matched against the cached friend list into
 * mGroupFriendList and shown in one list. A second list shows cached friends filtered by a search
 * box in its header, and each of its rows can add that friend. Adding and removing each send a
 * request and change mGroupFriendList only when the reply has error 0, then refresh the member
 * adapter. Each request keeps a progress dialog in its own field, which its success and failure
 * callbacks both dismiss.
 */
package com.pritabex.friends;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.common.ui.LDGroupIconView;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDGroup;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDEditGroupFragment extends LDBaseContainerFragment {
    private View mVContent;

    private ListView mLVGroupFriends;
    private LDGroupFriendListAdapter mGroupFriendAdapter;
    /**
     * Members of mGroup, filled by loadGroupFriends and changed in place by add and remove, so the
     * adapter holding this same list sees the changes after notifyDataSetChanged.
     */
    private ArrayList<LDFriend> mGroupFriendList = new ArrayList<LDFriend>();

    private LDGroup mGroup;

    private ListView mLVUsers;
    private LDNotGroupFriendListAdapter mNotGroupFriendAdapter;
    /**
     * Search results shown in mLVUsers; the adapter holds this same list object, so it is cleared
     * and refilled rather than replaced.
     */
    private ArrayList<LDFriend> mUserList = new ArrayList<LDFriend>();

    private ProgressDialog mPGRemoveUserFromGroup;
    private ProgressDialog mPGAddUserToGroup;

    private LinearLayout mllHeader;

    private EditText mETSearchFriend;
    private ProgressWheel mPWLoadFriend;

    private DisplayImageOptions mProfileImageOptions;

    private LinearLayout mllContainer;

    /**
     * Argument key for the LDGroup, stored as a Serializable, that this fragment edits;
     * loadBundleData reads it without checks.
     */
    public static final String KEY_GROUP = "key_group";

    public LDEditGroupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here, before any view exists, because initHeaderView and every request use mGroup.
        loadBundleData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mVContent = inflater.inflate(R.layout.fragment_editgroup, container, false);

        return mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();
    }

    private void loadBundleData() {
        Bundle args = getArguments();

        // Throws if the fragment was created without arguments; a missing key leaves mGroup null,
        // and the later reads of its fields then throw.
        mGroup = (LDGroup) args.getSerializable(KEY_GROUP);
    }

    /**
     * Order matters: both adapters and mLVUsers must exist before initSearchHeaderView adds a
     * header to mLVUsers, and searchFriendByKeyword must run after that because it calls
     * requestFocus on mETSearchFriend, which is set there.
     */
    private void initUI() {
        mProfileImageOptions = LDUtils.getDisplayImageOptions(getActivity(), R.drawable.ico_profile_large_placeholder);

        mllContainer = mVContent.findViewById(R.id.llContainer);


        mPWLoadFriend = mVContent.findViewById(R.id.pwLoadFriend);

        mNotGroupFriendAdapter = new LDNotGroupFriendListAdapter(getActivity(), R.layout.listitem_addfriend, mUserList, mUserAdapterListener);
        // Both adapters share one options object built with the large profile placeholder.
        mNotGroupFriendAdapter.mImageOptions = mProfileImageOptions;

        mLVUsers = mVContent.findViewById(R.id.lvUsers);
        mLVUsers.setAdapter(mNotGroupFriendAdapter);

        mGroupFriendAdapter = new LDGroupFriendListAdapter(getActivity(), R.layout.listitem_groupuser, mGroupFriendList, mGroupFriendAdapterListener);
        mGroupFriendAdapter.mImageOptions = mProfileImageOptions;
        mLVGroupFriends = mVContent.findViewById(R.id.lvFriends);
        mLVGroupFriends.setAdapter(mGroupFriendAdapter);

        mllHeader = mVContent.findViewById(R.id.llHeaderView);
        initHeaderView();
        initSearchHeaderView();

        loadGroupFriends();

        // An empty keyword matches every cached friend, since String.contains("") is true, so the
        // add list starts with the whole friend list.
        searchFriendByKeyword("");
    }

    private void initHeaderView() {
        // Clearing first means a repeated call replaces the header instead of stacking a second
        // one.
        mllHeader.removeAllViews();

        View vHeader = getActivity().getLayoutInflater().inflate(R.layout.view_header_editgroup, null);

        LDGroupIconView ivGroup = vHeader.findViewById(R.id.ivGroup);
        ivGroup.setGroupInfo(mGroup);

        TextView tvGroupName = vHeader.findViewById(R.id.tvGroupName);
        tvGroupName.setText(mGroup.groupName);

        mllHeader.addView(vHeader);
    }

    private void initSearchHeaderView() {
        View vHeader = getActivity().getLayoutInflater().inflate(R.layout.view_header_searchfriend, null);

        mETSearchFriend = vHeader.findViewById(R.id.etSearchFriend);
        mETSearchFriend.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so each typed character reruns the search over the cached
                // list; focus is dropped here and requested again at the end of
                // searchFriendByKeyword.
                mETSearchFriend.clearFocus();
                searchFriendByKeyword(editable.toString());

            }
        });

        // As a list header, the search box scrolls with the results and sits at ListView position
        // 0, ahead of the first friend row.
        mLVUsers.addHeaderView(vHeader);
    }

    /**
     * Load Friends when the group already exists
     */
    private void loadGroupFriends() {
        // The spinner stays up until a response of either kind arrives, and only then is
        // mllContainer made visible.
        mPWLoadFriend.setVisibility(View.VISIBLE);
        mPWLoadFriend.spin();

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo currentUserInfo = LDUserInfo.getInstance(getActivity());
        apiClient.getGroupDetailById(currentUserInfo.userId, mGroup.groupId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only this callback checks isAdded, because it calls getActivity to reach the
                // cached user info.
                if (isAdded() == false)
                    return;

                String responseString = new String(responseBody);

                if (responseString != null) {
                    try {

                        JSONObject responseObj = new JSONObject(responseString);
                        if (responseObj != null) {
                            // Cleared only after the reply parses as an object, so a reply that is
                            // not JSON keeps the old members, while a later JSONException leaves
                            // whichever members were added before it.
                            mGroupFriendList.clear();

                            LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());
                            ArrayList<LDFriend> friendList = userInfo.getFriendList();
                            // The friends value is read as a string and parsed again as an array;
                            // each entry must have a user_id field.
                            JSONArray groupFriendArr = new JSONArray(responseObj.getString("friends"));

                            for (int i = 0 ; i < groupFriendArr.length(); i++) {
                                JSONObject friendObj = groupFriendArr.getJSONObject(i);
                                String friendId = friendObj.getString("user_id");

                                // Each server id is looked up in the cached friend list, and the
                                // cached LDFriend is kept; ids with no cached match are dropped.
                                // For example, server ids A, B and C against a cache holding A and
                                // C give members A and C, in server order.
                                for (int j = 0 ; j < friendList.size() ; j++) {
                                    LDFriend aFriend = friendList.get(j);
                                    if (aFriend.friendId.equals(friendId)) {
                                        mGroupFriendList.add(aFriend);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Runs whether or not parsing succeeded, so the spinner stops and the container
                // appears either way.
                mPWLoadFriend.stopSpinning();
                mPWLoadFriend.setVisibility(View.INVISIBLE);
                mllContainer.setVisibility(View.VISIBLE);
                mGroupFriendAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

                // On failure the member list is left unchanged but the container is still shown,
                // so it shows the members held before, which is none on the first load.
                mPWLoadFriend.stopSpinning();
                mPWLoadFriend.setVisibility(View.INVISIBLE);

                mllContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Passes the member adapter's remove action and its index straight to removeUserFromGroup.
     */
    private LDGroupFriendListAdapter.LDGroupFriendAdapterListener mGroupFriendAdapterListener = new LDGroupFriendListAdapter.LDGroupFriendAdapterListener() {

        @Override
        public void removeFriend(int index) {
            removeUserFromGroup(index);
        }
    };

    private LDNotGroupFriendListAdapter.LDNotGroupUserAdapterListener mUserAdapterListener = new LDNotGroupFriendListAdapter.LDNotGroupUserAdapterListener() {

        @Override
        public void addFriend(int index) {
            addUserToGroup(index);
        }
    };

    /**
     * Rebuilds mUserList from the cached friend list, keeping each friend whose id or name
     * contains the keyword; the match is case sensitive, so "ann" does not match "Ann".
     */
    private void searchFriendByKeyword(String keyword) {
        mUserList.clear();

        LDUserInfo currentUserInfo = LDUserInfo.getInstance(getActivity());

        ArrayList<LDFriend> cachedFriendList = currentUserInfo.getFriendList();
        for (int i = 0 ; i < cachedFriendList.size() ; i++) {
            LDFriend aFriend = cachedFriendList.get(i);
            if (aFriend.friendId.contains(keyword) || aFriend.friendName.contains(keyword)) {
                mUserList.add(aFriend);
            }
        }

        mNotGroupFriendAdapter.notifyDataSetChanged();

        mETSearchFriend.requestFocus();
    }

    private void removeUserFromGroup(final int index) {
        mPGRemoveUserFromGroup = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_progress_removinguserfromgroup));

        // The friend's id is taken at the given index before the request; on a confirmed reply,
        // that same index is removed from mGroupFriendList.
        final LDFriend friend = mGroupFriendList.get(index);

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo currentUserInfo = LDUserInfo.getInstance(getActivity());
        apiClient.deleteUserFromGroup(currentUserInfo.userId, mGroup.groupId, friend.friendId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);

                if (responseString != null) {
                    JSONObject responseObj;
                    try {
                        responseObj = new JSONObject(responseString);

                        // A reply counts as success only when its error field is 0; any other
                        // value, or a reply without the field, leaves the list unchanged, and the
                        // dialog is still dismissed.
                        int error = responseObj.getInt("error");
                        if (error == 0) {
                            mGroupFriendList.remove(index);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mGroupFriendAdapter.notifyDataSetChanged();

                if (mPGRemoveUserFromGroup != null && mPGRemoveUserFromGroup.isShowing()) {
                    mPGRemoveUserFromGroup.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                if (mPGRemoveUserFromGroup != null && mPGRemoveUserFromGroup.isShowing()) {
                    mPGRemoveUserFromGroup.dismiss();
                }
            }
        });
    }

    private void addUserToGroup(final int index) {
        final LDFriend friend = mUserList.get(index);

        // A friend already in the group, by LDFriend's equals, causes no request and no dialog.
        if (mGroupFriendList.contains(friend) == false) {
            mPGAddUserToGroup = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.label_progress_addingusertogroup));
            // Not cancelable, so the back key cannot dismiss the dialog while the request is
            // pending; only the callbacks below close it.
            mPGAddUserToGroup.setCancelable(false);
            mPGAddUserToGroup.show();

            LDApiClient apiClient = new LDApiClient();
            LDUserInfo currentUserInfo = LDUserInfo.getInstance(getActivity());
            apiClient.addUserToGroup(currentUserInfo.userId, mGroup.groupId, friend.friendId, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = new String(responseBody);

                    if (responseString != null) {
                        JSONObject responseObj;
                        try {
                            responseObj = new JSONObject(responseString);

                            int error = responseObj.getInt("error");
                            if (error == 0) {
                                // The friend object from the search list is appended, so it shows
                                // in the member list without reloading the group.
                                mGroupFriendList.add(friend);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mGroupFriendAdapter.notifyDataSetChanged();


                    if (mPGAddUserToGroup != null && mPGAddUserToGroup.isShowing()) {
                        mPGAddUserToGroup.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    // A failed request only closes the dialog; no message is shown and the list is
                    // unchanged.
                    if (mPGAddUserToGroup != null && mPGAddUserToGroup.isShowing()) {
                        mPGAddUserToGroup.dismiss();
                    }
                }
            });
        }

    }
}
