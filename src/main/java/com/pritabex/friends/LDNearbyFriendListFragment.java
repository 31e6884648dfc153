/*
 * Shows users near the current user, fetched from the server, along with a search bar and a next
 * button. onCreateView inflates the layout, and onActivityCreated calls initUI, which binds the
 * views, attaches the adapter and starts the load. The network callback parses a JSON array into
 * LDFriend entries and appends them to the list the adapter wraps, then refreshes it. Tapping add
 * on a row opens the relation screen for that friend, a keyboard search opens the search results
 * screen with the typed keyword, and next opens the main activity flagged as a first run.
 */
package com.pritabex.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pritabex.LDMainActivity;
import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.feeds.LDDefineRelationActivity;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.operator.LDAddFriendListAdapter;
import com.pritabex.operator.LDAddFriendListAdapter.AddFriendListAdapterListener;
import com.pritabex.operator.LDSearchResultFriendActivity;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDNearbyFriendListFragment extends LDBaseContainerFragment {

	private View			mVContent;
	
	private ListView		mLVNearbyFriend;
	private RelativeLayout	mRLSearch;
	private LinearLayout	mLLTitle;
	private ProgressWheel	mPWLoadNearby;
	private EditText		mETKeyword;
	private ImageButton		mIBSearch;
	private ImageButton		mIBNext;
	
	/**
	 * Backing list shared with mNearbyFriendListAdapter; the load callback appends to it in place,
	 * so new rows appear only after notifyDataSetChanged.
	 */
	private ArrayList<LDFriend>	mNearbyFriendList = new ArrayList<LDFriend>();
	private LDAddFriendListAdapter	mNearbyFriendListAdapter;
	
	@ Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@ Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in mVContent because initUI looks up every child view from it.
		mVContent = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nearbyfriends, null);
		return mVContent;
	}
	
	@ Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Views are bound and the first load is started only after the view exists, since initUI
        // reads every child from mVContent.
        initUI();
	}
	
	private void loadData() {
		loadNearbyFriends();
	}

	private void loadNearbyFriends() {
		// The wheel is shown before the request and hidden again by either callback.
		mPWLoadNearby.setVisibility(View.VISIBLE);
		mPWLoadNearby.spin();
		
		LDApiClient client = new LDApiClient();
		LDUserInfo myInfo = LDUserInfo.getInstance(getActivity());
		
		client.getNearbyFriendListByUserId(myInfo.userId, new AsyncHttpResponseHandler() {
			
			@ Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decodes the body with the platform default charset and expects a top-level JSON
				// array of friend objects.
				String responseString = new String(responseBody);
				JSONArray friendArray;
				
				try {
					friendArray = new JSONArray(responseString);
					
					for(int i = 0; i < friendArray.length(); i++) {
						JSONObject friend = friendArray.getJSONObject(i);
						LDFriend user = new LDFriend(friend);
						// Each parsed entry gets friendType 0 before it is added.
						user.friendType = 0;
						mNearbyFriendList.add(user);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs after the try block whatever the parse outcome, so the list redraws with
				// whatever was appended.
				mNearbyFriendListAdapter.notifyDataSetChanged();
				mPWLoadNearby.stopSpinning();
				mPWLoadNearby.setVisibility(View.INVISIBLE);
			}
			
			@ Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mPWLoadNearby.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	private void showDefineRelationActivity(LDFriend friend) {
		Intent i = new Intent(getActivity(), LDDefineRelationActivity.class);
		// Passing the friend as an extra requires LDFriend to be Parcelable or Serializable, since
		// those are the object overloads putExtra offers.
		i.putExtra("friend", friend);
		startActivityForResult(i, 1);
	}
	
	private void showMainActivity(){
		Intent intent = new Intent(getActivity(), LDMainActivity.class);
		intent.putExtra("firstrunning", true);
		
		startActivity(intent);
	}

	private void searchFriendByKeyword(String keyword) {
		Intent intent = new Intent(getActivity(), LDSearchResultFriendActivity.class);
		intent.putExtra("keyword", keyword);
		startActivity(intent);
	}
	
	private void initUI() {
		mRLSearch = mVContent.findViewById(R.id.rlSearchBar);
		mLLTitle = mVContent.findViewById(R.id.llTitle);
		mPWLoadNearby = mVContent.findViewById(R.id.pwNearbyFriend);
		
		mETKeyword = mVContent.findViewById(R.id.etKeyword);
		mETKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the keyboard whenever the field loses focus, including the clearFocus call
				// made by the search action below.
				if(!hasFocus){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(mETKeyword.getWindowToken(), 0);
				}
			}
		});
		
		mETKeyword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; returning false for any other
				// action lets default handling run. Clearing focus first hides the keyboard
				// through the focus listener before the search screen opens.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mETKeyword.clearFocus();
					searchFriendByKeyword(view.getText().toString());
					return true;
				}
				return false;
			}
		});
		
		mIBSearch = mVContent.findViewById(R.id.ibSearch);
		mIBSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the title bar for the search bar and focuses the field; SHOW_IMPLICIT asks
				// for the keyboard without forcing it.
				mRLSearch.setVisibility(View.VISIBLE);
				mLLTitle.setVisibility(View.GONE);
				mETKeyword.requestFocus();
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mETKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		mIBNext = mVContent.findViewById(R.id.ibNext);
		mIBNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMainActivity();
			}
		});

		mLVNearbyFriend = mVContent.findViewById(R.id.lvNearbyFriend);
		// The adapter wraps mNearbyFriendList itself, which is why loadNearbyFriends can fill that
		// list directly.
		mNearbyFriendListAdapter = new LDAddFriendListAdapter(getActivity(), R.layout.listitem_addfriend, mNearbyFriendList);
		mLVNearbyFriend.setAdapter(mNearbyFriendListAdapter);
		// Only add taps act, opening the relation screen for that row's friend; invite taps do
		// nothing.
		mNearbyFriendListAdapter.mListener = new AddFriendListAdapterListener() {
			@Override
			public void inviteFriendButtonClicked(View view, int index, LDFriend info) {
				
			}
			
			@Override
			public void addFriendButtonClicked(View view, int index, LDFriend info) {
				showDefineRelationActivity(info);
			}
		};
		
		// Starts the first fetch once the adapter is attached, so the success callback's
		// notifyDataSetChanged has a list to refresh.
		loadData();
	}
}
