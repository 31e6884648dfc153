/*
 * Shows the users who liked a feed item. The item's id comes from the intent extra KEY_FEEDID.
 * initUI finds the views, binds the adapter, and then fetches the likers with
 * LDApiClient.getLikers. On success the JSON array is parsed into LDLikeUser objects in
 * mLikeUserList, and success and failure both end in updateUI.
 */
package com.pritabex.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDLikeUser;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDLikeUsersActivity extends LDCommonActivity {
	public static final String KEY_FEEDID = "key_feedid";

	private long mContentId;

	private ListView mLVLikeUser;
	private ProgressWheel mPWLoadUser;

	private LDLikeUserListAdapter mLikeUserListAdapter;

	/**
	 * The adapter is built on this same list, so changes made in onSuccess appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<LDLikeUser> mLikeUserList = new ArrayList<LDLikeUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_likeuserlist);
	}

	private void loadBundleData() {
		Intent intent = getIntent();
		// Requires the intent to carry extras; if KEY_FEEDID is missing, getLong returns 0.
		mContentId = intent.getExtras().getLong(KEY_FEEDID);
	}

	private void loadLikeUsers() {
		mPWLoadUser.setVisibility(View.VISIBLE);
		mPWLoadUser.spin();
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		apiClient.getLikers(userInfo.userId, mContentId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						updateUI();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String responseString = new String(responseBody);
						if (responseString != null) {
							// Clearing happens before parsing, so a JSON error partway through
							// leaves the users parsed before it in the list.
							mLikeUserList.clear();
							try {
								JSONArray likerArray = new JSONArray(
										responseString);

								for (int i = 0; i < likerArray.length(); i++) {
									JSONObject userObject = likerArray
											.getJSONObject(i);
									LDLikeUser likeUser = new LDLikeUser(
											userObject);
									mLikeUserList.add(likeUser);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						updateUI();
					}
				});
	}

	/**
	 * Called on both success and failure. It stops the wheel and refreshes the list; on failure
	 * the list is left as it was.
	 */
	private void updateUI() {
		mPWLoadUser.stopSpinning();
		mPWLoadUser.setVisibility(View.INVISIBLE);
		mLikeUserListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initUI() {
		loadBundleData();

		mLVLikeUser = findViewById(R.id.lvLikeUsers);
		mLikeUserListAdapter = new LDLikeUserListAdapter(this,
				R.layout.listitem_likeuser, mLikeUserList);
		mLVLikeUser.setAdapter(mLikeUserListAdapter);
		// Must be found before loadLikeUsers, which starts spinning it right away.
		mPWLoadUser = findViewById(R.id.pwLoadLikeUsers);

		loadLikeUsers();
		
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
}
