/*
 * Shows the current user's groups in a list and opens a group-message screen for the one tapped.
 * After the activity is created, initUI binds the views, attaches an LDGroupListAdapter backed by
 * mGroupList and starts loadGroups, which fetches the groups for the user id from LDUserInfo. The
 * response is parsed into mGroupList, the adapter is told to redraw, and updateUI writes the group
 * count. A tap takes the LDGroup at that position and swaps flMessageRoot to a new
 * LDSendGroupMsgFragment.
 */
package com.pritabex.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.friends.LDGroupListAdapter;
import com.pritabex.model.LDGroup;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDChooseGroupFragment extends LDBaseContainerFragment {
    private View mVContent;
    private ProgressWheel mPWLoadGroup;
    private ListView mLVGroup;
    private TextView mTVGroupCount;

    private LDGroupListAdapter mGroupListAdapter;
    /**
     * Shared by the adapter and the click listener, so a tapped position always indexes the list
     * the adapter shows. It is changed only in onSuccess, which is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<LDGroup> mGroupList = new ArrayList<LDGroup>();

    public LDChooseGroupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVContent = inflater.inflate(R.layout.fragment_choosegroup, container, false);
        return mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();
    }

    private void initUI() {
        mPWLoadGroup = mVContent.findViewById(R.id.pwLoadGroup);

        mGroupListAdapter = new LDGroupListAdapter(this.getActivity(), R.layout.listitem_group, mGroupList);

        mLVGroup = mVContent.findViewById(R.id.lvGroups);
        mLVGroup.setAdapter(mGroupListAdapter);
        mLVGroup.setOnItemClickListener(mGroupItemClickListener);

        mTVGroupCount = mVContent.findViewById(R.id.tvCount);

        loadGroups();
    }

    public void loadGroups() {
        mPWLoadGroup.setVisibility(View.VISIBLE);
        mPWLoadGroup.spin();

        LDApiClient client = new LDApiClient();
        LDUserInfo curUser = LDUserInfo.getInstance(this.getActivity());

        client.getGroupListByUserId(curUser.userId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dropped once the fragment is detached, as updateUI needs its resources.
                if (!isAdded())
                    return;
                String response = new String(responseBody);
                if(response != null) {
                    // The old groups are cleared before parsing, so a reload replaces the list
                    // rather than appending to it. If parsing throws partway, the groups read
                    // before the bad entry stay in the list and are counted.
                    mGroupList.clear();
                    try {
                        JSONArray objAry = new JSONArray(response);
                        for(int i = 0; i < objAry.length(); ++i) {
                            JSONObject obj = objAry.getJSONObject(i);
                            LDGroup groupObj = new LDGroup(obj);
                            mGroupList.add(groupObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                mGroupListAdapter.notifyDataSetChanged();
                mPWLoadGroup.stopSpinning();
                mPWLoadGroup.setVisibility(View.INVISIBLE);

                updateUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPWLoadGroup.setVisibility(View.INVISIBLE);
                mPWLoadGroup.stopSpinning();
            }
        });
    }

    private void updateUI() {
        // label_groups_count is a format string given the group count. For example, 4 parsed
        // groups pass it the argument 4.
        mTVGroupCount.setText(String.format(getResources().getString(R.string.label_groups_count), mGroupList.size()));
    }

    private AdapterView.OnItemClickListener mGroupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LDGroup group = mGroupList.get(position);
            LDSendGroupMsgFragment sendFragment = new LDSendGroupMsgFragment();
            // The group has to be set before the fragment is shown, because LDSendGroupMsgFragment
            // reads the group's name while building its view.
            sendFragment.setGroupInfo(group);
            replaceFragment(R.id.flMessageRoot, sendFragment, true, "msg" + sendFragment.getClass().getName(), true);
        }
    };
}
