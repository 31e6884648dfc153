/*
 * Shows the family map of the user whose id arrives in the fragment arguments. onActivityCreated
 * reads that id, builds the list and its adapter, then requests the map. The order matters because
 * the request uses mUserId and its callbacks use the spinner and the adapter. The reply is a JSON
 * array turned into LDFamily rows in mFamilyList, which the adapter shares, and the add-friend
 * button on any row asks the host activity to show the friend list.
 */
package com.pritabex.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.model.LDFamily;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class LDFamilyMapFragment extends LDBaseContainerFragment {
    private View mVContent;

    private ListView mLVFamily;
    private LDFamilyMapAdapter mFamilyAdapter;

    /**
     * Shared with mFamilyAdapter, so it is filled in place and then followed by
     * notifyDataSetChanged.
     */
    private ArrayList<LDFamily> mFamilyList = new ArrayList<LDFamily>();
    private ProgressWheel mPWLoadFamily;

    private String mUserId;

    /**
     * Argument key for the user id; loadData needs an arguments bundle, and a missing key leaves
     * mUserId null.
     */
    static public final String KEY_USERID = "key_userid";

    public LDFamilyMapFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mVContent = inflater.inflate(R.layout.fragment_familymap, container, false);

        return mVContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadData();

        initUI();

        loadFamilyMap();
    }

    private void initUI() {

        mPWLoadFamily = mVContent.findViewById(R.id.pwLoadFamilyMap);
        mLVFamily = mVContent.findViewById(R.id.lvFamilyMap);
        mFamilyAdapter = new LDFamilyMapAdapter(getActivity(), R.layout.listitem_family, mFamilyList);
        mFamilyAdapter.mListener = new LDFamilyMapAdapter.LDFamilyMapAdapterListener() {

            @Override
            public void onAddFriendButtonClicked() {
                // The host must be LDMainActivity, or this cast throws when the button is pressed.
                LDMainActivity mainActivity = (LDMainActivity)getActivity();
                mainActivity.chooseFriendListUI();

            }
        };
        mLVFamily.setAdapter(mFamilyAdapter);
    }

    private void loadData() {
        Bundle args = getArguments();

        mUserId = args.getString(KEY_USERID);
    }

    private void loadFamilyMap() {
        mPWLoadFamily.setVisibility(View.VISIBLE);
        mPWLoadFamily.spin();

        LDApiClient apiClient = new LDApiClient();
        apiClient.getFamilyMap(mUserId, 0, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The spinner is hidden before parsing, so it goes away even when the reply fails
                // to parse.
                mPWLoadFamily.setVisibility(View.GONE);
                mPWLoadFamily.stopSpinning();

                String responseString = new String(responseBody);
                if (responseString != null) {
                    try {
                        JSONArray responseArr = new JSONArray(responseString);
                        // Cleared first, so a reload (e.g. when the view is made again) does not
                        // repeat rows.
                        mFamilyList.clear();
                        // Each element must be an object the LDFamily constructor accepts; if the
                        // third element fails, the two rows already added stay, the rest are
                        // skipped, and the adapter still refreshes.
                        for (int i = 0 ; i < responseArr.length() ; i++) {
                            LDFamily aFamily = new LDFamily(responseArr.getJSONObject(i));
                            mFamilyList.add(aFamily);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Called even when parsing failed, so the list shows whatever mFamilyList holds at
                // this point.
                mFamilyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

                // On failure only the spinner is hidden; the list keeps its previous rows and no
                // error is shown.
                mPWLoadFamily.setVisibility(View.GONE);
                mPWLoadFamily.stopSpinning();
            }
        });
    }
}
