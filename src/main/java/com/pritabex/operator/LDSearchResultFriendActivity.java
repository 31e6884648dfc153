/*
 * Search-results screen for people matching a keyword from the launching intent. It shows the
 * keyword as the title, fetches matches for the signed-in user, and fills a list through an
 * add-friend adapter backed by mSearchFriendList. Tapping a row's add button remembers that row
 * and opens the relation screen for that friend. When that screen returns RESULT_OK, the
 * remembered row is marked as requested and the list redraws. A progress wheel spins while the
 * search runs.
 */
package com.pritabex.operator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.feeds.LDDefineRelationActivity;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDSearchResultFriendActivity extends LDCommonActivity {

	private static final int REQUEST_CODE = 100;
	
	private TextView mTVTitle;
	private ProgressWheel mPWSearchFriend;
	private ListView mLVSearchFriend;
	private ArrayList<LDFriend> mSearchFriendList = new ArrayList<LDFriend>();
	private LDAddFriendListAdapter mSearchFriendAdapter;
	/**
	 * Set by the add-button listener and read in onActivityResult. Only the index is used to
	 * update the data.
	 */
	private View mSelectedRowItem;
	private int mSelectedRowIndex;
	private String mKeyword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchfriend);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only results from the relation screen started with REQUEST_CODE are handled, and any
	    // other result code leaves the row unchanged.
	    if (requestCode == REQUEST_CODE) {
	        if(resultCode == RESULT_OK){      
	            changeRowState(mSelectedRowItem, mSelectedRowIndex);
	        }
	    }
	}

	@Override
	protected void initUI() {
		mTVTitle = findViewById(R.id.tvTitle);
		mPWSearchFriend = findViewById(R.id.pwSearchFriend);
		mLVSearchFriend = findViewById(R.id.lvSearchFriend);
		
		// initData must run first, because it creates the adapter and reads the keyword the search
		// sends.
		initData();
		loadData();
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
	
	private void initData () {
		
		mSearchFriendAdapter = new LDAddFriendListAdapter(this, R.layout.listitem_addfriend, mSearchFriendList);
		mLVSearchFriend.setAdapter(mSearchFriendAdapter);
		mSearchFriendAdapter.mListener = new LDAddFriendListAdapter.AddFriendListAdapterListener() {
			@Override
			public void addFriendButtonClicked(View v, int position, LDFriend friend) {
				mSelectedRowItem = v;
				mSelectedRowIndex = position;
				showDefineRelationActivity(friend);
			}
			@Override
			public void inviteFriendButtonClicked(View v, int position, LDFriend friend) {
				
			}
		};
		
		Intent intent = getIntent();
		// The launching intent must carry extras, since getExtras() returns null when there are
		// none. A missing "keyword" gives a null title and a null search term.
		mKeyword = intent.getExtras().getString("keyword");
		mTVTitle.setText(mKeyword);
	}
	
	private void loadData () {
		searchFriendsByKeyword();
	}
	
	private void searchFriendsByKeyword () {
		mPWSearchFriend.setVisibility(View.VISIBLE);
		mPWSearchFriend.spin();
		
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		
		apiClient.searchFriendByKeyword(userInfo.userId, mKeyword, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request only hides the wheel and leaves the list as it was.
				mPWSearchFriend.stopSpinning();
				mPWSearchFriend.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResponse = new String(responseBody);
				try {
					JSONArray jsonResponse = new JSONArray(strResponse);
					// Each element becomes an LDFriend with friendType forced to 0 and is
					// appended, so earlier entries stay. If an element fails to parse, the ones
					// before it are kept.
					for (int index = 0; index < jsonResponse.length(); index++) {
						JSONObject jsonFriend = jsonResponse.getJSONObject(index);
						LDFriend friend = new LDFriend(jsonFriend);
						friend.friendType = 0;
						mSearchFriendList.add(friend);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Also runs after a parse error, so whatever rows were added still show.
				mSearchFriendAdapter.notifyDataSetChanged();
				
				mPWSearchFriend.stopSpinning();
				mPWSearchFriend.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void showDefineRelationActivity(LDFriend friend){
		Intent intent = new Intent(this, LDDefineRelationActivity.class);
		intent.putExtra("friend", friend);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void changeRowState(View v, int position){
		// mark the friend request as sent; a recreated screen has not loaded the row yet, and its
		// reload shows the request
		if (position >= mSearchFriendList.size())
			return;
		mSearchFriendList.get(position).requestSent = 1;
		mSearchFriendAdapter.notifyDataSetChanged();
	}
	
}
