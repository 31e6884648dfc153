/*
 * Shows the user's friends in a grid and their groups in a list, with two tab labels that switch
 * which panel is visible. onActivityCreated calls initUI, which builds adapters over two
 * fragment-owned lists and then starts both network loads. Each successful response refills its
 * list in place, notifies its adapter and calls updateUI to redraw the tab colours, panel
 * visibility and count. mSelectedType is shared by updateUI and the add button: 0 means friends,
 * any other value means groups. Tapping a friend, a group or the add button replaces the content
 * of flFriendRoot with another fragment.
 */
package com.pritabex.friends;

import android.os.Bundle;
import android.test.suitebuilder.annotation.SmallTest;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDGroup;
import com.pritabex.model.LDUserInfo;
import com.pritabex.profile.LDUserProfileFragment;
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

public class LDFriendListFragment extends LDBaseContainerFragment {

    private View mVContent;
    private TextView mTVFriends;
    private TextView mTVGroups;
    private ImageButton mIBSegment;
    /**
     * The friend adapter wraps this same list object, so the loader clears and refills it rather
     * than assigning a new list, which the grid would never see.
     */
    private ArrayList<LDFriend> mOriginalFriendList = new ArrayList<LDFriend>();
    /**
     * The group adapter wraps this same list object, so it is likewise only cleared and refilled
     * in place.
     */
    private ArrayList<LDGroup> mGroupList = new ArrayList<LDGroup>();
    /**
     * Counted while parsing, so after a full parse it equals the list size. It is shown only on
     * the friends tab.
     */
    private int mFriendCount;

    /**
     * 0 selects the friends panel in updateUI and the add-friends screen; any other value selects
     * groups.
     */
    private int mSelectedType = 0;
    private LDGroupListAdapter mGroupListApdater;
    private ListView mLVGroup;
    private GridView mGVFriend;
    private TextView mTVCount;
    private ImageButton mIBAddFriend;
    private DisplayImageOptions mImageOptions;
    private RelativeLayout mRLFriends;
    private RelativeLayout mRLGroups;
    private LDFriendListAdapter mFriendListAdapter;
    private ProgressWheel mPWLoadFriend;
    private ProgressWheel mPWLoadGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because initUI looks up every child through it later, in
        // onActivityCreated.
        mVContent = inflater.inflate(R.layout.fragment_friendlist, container, false);
        return  mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI runs here rather than in onCreateView because it calls findViewById on mVContent,
        // which onCreateView has already stored.
        initUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_friend, menu);
    }

    private void initUI() {
        // Runs first so mImageOptions exists before it is handed to the friend adapter below.
        initData();

        mPWLoadFriend = mVContent.findViewById(R.id.pwLoadFriend);
        mPWLoadGroup = mVContent.findViewById(R.id.pwLoadGroup);
        mIBSegment = mVContent.findViewById(R.id.ibSegment);
        mIBAddFriend = mVContent.findViewById(R.id.ibAddFriend);
        mIBAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNearbyFriendListActivity();
            }
        });

        mRLFriends = mVContent.findViewById(R.id.rlFriends);
        // mImageOptions is assigned right after construction, before any row exists, because the
        // adapter copies it into each holder only when that holder is created.
        mFriendListAdapter = new LDFriendListAdapter(getActivity(), R.layout.item_friend, mOriginalFriendList);
        mFriendListAdapter.mImageOptions = mImageOptions;
        mFriendListAdapter.mListener = new LDFriendListAdapter.FriendListAdapterListener() {
            @Override
            public void didSelectFriend(LDFriend friend) {
                showUserProfileByFriend(friend);
            }
        };
        mGVFriend = mVContent.findViewById(R.id.gvFriend);
        mGVFriend.setAdapter(mFriendListAdapter);
        registerForContextMenu(mGVFriend);

        mRLGroups = mVContent.findViewById(R.id.rlGroups);
        mGroupListApdater = new LDGroupListAdapter(getActivity(), R.layout.listitem_group, mGroupList);
        mLVGroup = mVContent.findViewById(R.id.lvGroups);
        mLVGroup.setAdapter(mGroupListApdater);
        mLVGroup.setOnItemClickListener(mLVGroupOnItemClickListener);

        mTVFriends = mVContent.findViewById(R.id.tvFriends);
        mTVFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs only changes mSelectedType and redraws; it never reloads data.
                mSelectedType = 0;
                updateUI();
            }
        });

        mTVGroups = mVContent.findViewById(R.id.tvGroups);
        mTVGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedType = 1;
                updateUI();
            }
        });

        mTVCount = mVContent.findViewById(R.id.tvCount);
        // Both loads are asynchronous. The updateUI right after them shows counts for the lists as
        // they stand, zero on first creation, and each response calls updateUI again.
        loadData();
        updateUI();
    }

    private void initData(){
        mImageOptions = LDUtils.getDisplayImageOptions(getActivity(), R.drawable.ico_profile_large_placeholder);
    }

    /**
     * The selected label turns white and the other green. The segment button's tag and background
     * track the tab. The count line is formatted with the matching number; for example, 3 groups
     * on the groups tab gives label_groups_count with 3.
     */
    private void updateUI(){
        if(mSelectedType == 0){
            mIBSegment.setTag(0);
            mTVFriends.setTextColor(getResources().getColor(R.color.White));
            mTVGroups.setTextColor(getResources().getColor(R.color.color_green));
            mRLFriends.setVisibility(View.VISIBLE);
            mRLGroups.setVisibility(View.GONE);
            mIBSegment.setBackgroundResource(R.drawable.ico_segment_nearby);

            // Uses mFriendCount, not the list size, so the number changes only when a friend
            // response is parsed.
            mTVCount.setText(String.format(getResources().getString(R.string.label_friends_count), mFriendCount));
        }else {
            mIBSegment.setTag(1);
            mTVFriends.setTextColor(getResources().getColor(R.color.color_green));
            mTVGroups.setTextColor(getResources().getColor(R.color.White));
            mRLFriends.setVisibility(View.GONE);
            mRLGroups.setVisibility(View.VISIBLE);
            mIBSegment.setBackgroundResource(R.drawable.ico_segment_facebook);

            mTVCount.setText(String.format(getResources().getString(R.string.label_groups_count), mGroupList.size()));
        }
    }

    private void loadData(){
        loadFriends();
        loadGroups();
    }

    /**
     * The spinner appears only while the list is empty, so a reload over data already shown runs
     * without it.
     */
    public void loadGroups(){
        if(mGroupList.size() == 0){
            mPWLoadGroup.setVisibility(View.VISIBLE);
            mPWLoadGroup.spin();
        }

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        apiClient.getGroupListByUserId(user.userId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String strResponse = new String(responseBody);
                if(strResponse != null) {
                    // The list is cleared before parsing. A JSONException part way through keeps
                    // only the groups parsed so far; failing on the third element leaves two.
                    mGroupList.clear();

                    try {
                        JSONArray arrayGroup  = new JSONArray(strResponse);
                        for(int i = 0;i< arrayGroup.length(); i++) {
                            JSONObject objGroup = arrayGroup.getJSONObject(i);
                            LDGroup group = new LDGroup(objGroup);
                            mGroupList.add(group);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Dropped from here once the fragment is detached, as updateUI needs its resources.
                if (!isAdded())
                    return;
                mGroupListApdater.notifyDataSetChanged();
                mPWLoadGroup.stopSpinning();
                mPWLoadGroup.setVisibility(View.INVISIBLE);
                updateUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the spinner is hidden and the list and count keep their previous
                // values.
                mPWLoadGroup.setVisibility(View.INVISIBLE);
                mPWLoadGroup.stopSpinning();
            }
        });
    }

    private void loadFriends(){
        // The spinner appears only on an empty list, the same rule as loadGroups.
        if(mOriginalFriendList.size() == 0) {
            mPWLoadFriend.setVisibility(View.VISIBLE);
            mPWLoadFriend.spin();
        }

        LDApiClient apiClient = new LDApiClient();
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        apiClient.getFriendListByUserId(user.userId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResponse = new String(responseBody);

                try {
                    // The list and mFriendCount are reset together, so the count always matches
                    // the number of friends added below.
                    mOriginalFriendList.clear();
                    LDUserInfo user = LDUserInfo.getInstance(getActivity());
                    mFriendCount = 0;

                    JSONArray arrayFriend = new JSONArray(strResponse);
                    for (int i = 0; i < arrayFriend.length(); i++) {
                        JSONObject objFriend = arrayFriend.getJSONObject(i);
                        LDFriend friend = new LDFriend(objFriend);
                        // Every loaded friend gets type 1, so LDFriendItem builds its picture URL
                        // from friendId.
                        friend.friendType = 1;
                        mFriendCount++;

                        mOriginalFriendList.add(friend);
                    }

                    // Hands this list object to the user info singleton. This line is reached only
                    // when the whole array parses; a JSONException skips it while the partial list
                    // is still shown.
                    user.setFriendList(mOriginalFriendList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same guard as in loadGroups: a response arriving after detach stops here,
                // before touching views or resources.
                if (!isAdded())
                    return;
                mFriendListAdapter.notifyDataSetChanged();
                mPWLoadFriend.stopSpinning();
                mPWLoadFriend.setVisibility(View.INVISIBLE);
                updateUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Leaves the list and count as they were.
                mPWLoadFriend.setVisibility(View.INVISIBLE);
                mPWLoadFriend.stopSpinning();
            }
        });
    }

	/**
	 * pos indexes mGroupList directly. The group is passed as Serializable under key_group, and
	 * the edit screen replaces the content of flFriendRoot.
	 */
	private AdapterView.OnItemClickListener mLVGroupOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            LDGroup group = mGroupList.get(pos);
            LDEditGroupFragment fg = new LDEditGroupFragment();
            Bundle args = new Bundle();
            args.putSerializable("key_group", group);
            fg.setArguments(args);

            replaceFragment(R.id.flFriendRoot, fg, true, "friend" + fg.getClass().getName(), true);
		}
	};

    /**
     * Opens the profile screen for this friend, passing friendId under key_userid.
     */
    private void showUserProfileByFriend(LDFriend friend){
        LDUserProfileFragment fg = new LDUserProfileFragment();
        Bundle args = new Bundle();
        args.putString("key_userid", friend.friendId);
        fg.setArguments(args);

        replaceFragment(R.id.flFriendRoot, fg, true, "friend" + fg.getClass().getName(), true);
    }

    @SmallTest
    private void showNearbyFriendListActivity(){
        LDUserInfo user = LDUserInfo.getInstance(getActivity());
        if(mSelectedType == 0){
            if(user.fbUserId != null && user.fbUserId.length() != 0) {
                Bundle args = new Bundle();
                args.putBoolean("nextbutton_disable", true);
                LDAddFriendsFragment fg = new LDAddFriendsFragment();
                fg.setArguments(args);
                replaceFragment(R.id.flFriendRoot, fg, true, "friend" + fg.getClass().getName(), true);
            }else{
                Bundle args = new Bundle();
                args.putBoolean("nextbutton_disable", true);
                LDAddFriendsFragment fg = new LDAddFriendsFragment();
                fg.setArguments(args);
                replaceFragment(R.id.flFriendRoot, fg, true, "friend" + fg.getClass().getName(), true);
            }
        }else {
            LDCreateGroupFragment fg = new LDCreateGroupFragment();
            replaceFragment(R.id.flFriendRoot, fg, true, "friend" +  fg.getClass().getName(), true);
        }
    }
}
