/*
 * Lists people the user can add as friends, from two sources: phone contacts that have a mobile
 * number, and the user's Facebook-linked friends fetched from the server. A keyword search swaps
 * the contacts list for server matches followed by matching contacts, and mSearchState decides
 * which of the two backing lists updateUserList copies into the list the nearby adapter shows.
 * Tapping add on a row in either list remembers that row and opens LDDefineRelationActivity for a
 * result. On RESULT_OK that row is marked as requested and a friend-refresh notification is
 * posted. A segment switches between the two lists and is hidden when the user has no Facebook id.
 */
package com.pritabex.friends;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.pritabex.R;
import com.pritabex.common.ui.LDBaseContainerFragment;
import com.pritabex.feeds.LDDefineRelationActivity;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.operator.LDAddFriendListAdapter;
import com.pritabex.operator.LDAddFriendListAdapter.AddFriendListAdapterListener;
import com.pritabex.operator.LDAddFriendsActivity;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDObservingService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDAddFriendsFragment extends LDBaseContainerFragment {

	/**
	 * Root view inflated in onCreateView; initUI finds every child view through it.
	 */
	private View mVContent;
	private RelativeLayout mRLNearbyUser;
	private RelativeLayout mRLFacebookUser;
	private ListView mLVNearbyUser;
	private ListView mLVFacebookUser;
	private RelativeLayout mRLSearchView;
	private LinearLayout mLLTitleView;
	private EditText mETKeyword;
	private ProgressWheel mPWLoadNearby;
	private ProgressWheel mPWLoadFacebook;
	private ImageButton mIBSearch;
	private ImageButton mIBSegment;
	private TextView mTVNearby;
	private TextView mTVFacebook;
	
	private FrameLayout mFLSegment;
	
	/**
	 * Index and row recorded by whichever adapter listener fired last. They are shared by both
	 * lists, so only the request code in onActivityResult tells which list the index belongs to.
	 */
	private int mSelectedRowIndex;
	private View mSelectedRowItem;
	
	/**
	 * Rows the nearby adapter displays; updateUserList clears and refills it from mUserList or
	 * mSearchUserList and then notifies the adapter.
	 */
	private ArrayList<LDFriend> mResultUserList = new ArrayList<LDFriend>();
	/**
	 * Server hits for the last keyword, followed by the phone contacts that match the same
	 * keyword.
	 */
	private ArrayList<LDFriend> mSearchUserList = new ArrayList<LDFriend>();
	/**
	 * All contacts with a mobile number, loaded once in loadData and shown whenever no keyword
	 * search is active.
	 */
	private ArrayList<LDFriend> mUserList = new ArrayList<LDFriend>();
	/**
	 * Facebook friends from the server, displayed by mFacebookUserAdapter and refilled on each
	 * successful load.
	 */
	private ArrayList<LDFriend> mFacebookUserList = new ArrayList<LDFriend>();
	
	private LDAddFriendListAdapter mUserListAdapter;
	private LDAddFriendListAdapter mFacebookUserAdapter;
	
	
	/**
	 * Starts at 0, which is SEARCH_NEARBY. It becomes SEARCH_KEYWORD as soon as a search starts
	 * and returns to SEARCH_NEARBY only when the keyword field is emptied.
	 */
	private int mSearchState;
    private static final int SEARCH_NEARBY = 0;
    private static final int SEARCH_KEYWORD = 1;
    
    /**
     * Request codes that tell onActivityResult which list's row to mark once the relation screen
     * returns.
     */
    public static final int NEARBY_REQUEST_CODE = 100;
    public static final int FB_REQUEST_CODE = 101;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mVContent = inflater.inflate(
                R.layout.fragment_addfriends, container, false);
        return mVContent;
    }
    
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: initData attaches adapters to list views found by initUI, and
		// loadData notifies those adapters.
		initUI();
		initData();
		loadData();
	}
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result other than RESULT_OK leaves the row and the friend list untouched.
    	if (requestCode == NEARBY_REQUEST_CODE) {    		
    		if (resultCode == Activity.RESULT_OK) {
    			changeNearbyRowState(mSelectedRowItem, mSelectedRowIndex);
    			refreshFriendList();
    		}
    	}
    	else if (requestCode == FB_REQUEST_CODE) {
    		if (resultCode == Activity.RESULT_OK) {
    			changeFbFriendRowState(mSelectedRowItem, mSelectedRowIndex);
    			refreshFriendList();
    		}
    	}
    }
    
    
    public void onBackPressed() {
    	// When the search bar is already hidden this does nothing. When it is shown, the keyboard
    	// is hidden and the title bar comes back.
    	if (mRLSearchView.getVisibility() == View.VISIBLE) {
    		
    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
    				Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mETKeyword.getWindowToken(), 0);
			
    		mRLSearchView.setVisibility(View.GONE);
    		mLLTitleView.setVisibility(View.VISIBLE);
    	}
    }
    
    
    private void initUI() {
    	mFLSegment = mVContent.findViewById(R.id.flSegment);
    	mRLSearchView = mVContent.findViewById(R.id.relativelayout_searchbar);
    	mLLTitleView = mVContent.findViewById(R.id.linearlayout_title);
    	mIBSegment = mVContent.findViewById(R.id.imagebutton_segment);
    	mPWLoadNearby = mVContent.findViewById(R.id.progresswheel_loadnearby);
    	mPWLoadFacebook = mVContent.findViewById(R.id.progresswheel_loadfbfriends);
    	
    	mTVNearby = mVContent.findViewById(R.id.textview_nearby);
    	mTVNearby.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag 0 marks the nearby segment as selected and tag 1 the Facebook one; the
				// segment icon is switched to match.
				mIBSegment.setTag(0);
				mTVNearby.setTextColor(getResources().getColor(R.color.White));
				mTVFacebook.setTextColor(getResources().getColor(R.color.color_green));
				mRLNearbyUser.setVisibility(View.VISIBLE);
				mRLFacebookUser.setVisibility(View.GONE);
				mIBSegment.setBackgroundResource(R.drawable.ico_segment_nearby);
			}
		});
    	
    	mTVFacebook = mVContent.findViewById(R.id.textview_facebook);
    	// Tapping the Facebook label switches to the Facebook list and opens the invite dialog.
    	mTVFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIBSegment.setTag(1);
				mTVNearby.setTextColor(getResources().getColor(R.color.color_green));
				mTVFacebook.setTextColor(getResources().getColor(R.color.White));
				mRLNearbyUser.setVisibility(View.GONE);
				mRLFacebookUser.setVisibility(View.VISIBLE);
				mIBSegment.setBackgroundResource(R.drawable.ico_segment_facebook);
				sendFacebookInviteDialog();
			}
		});

    	mETKeyword = mVContent.findViewById(R.id.edittext_keyword);
    	mETKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Dropping focus closes the keyboard. The search action clears focus first, so
				// submitting a search also closes it.
				if (!hasFocus) {
		    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
		    				Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETKeyword.getWindowToken(), 0);
				}
			}
		});
    	mETKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        boolean handled = false;
    	        // Only the keyboard's search action is handled. With empty text, false is returned
    	        // and nothing is searched, so the default editor handling applies.
    	        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    	        	mETKeyword.clearFocus();
    	            String searchText = mETKeyword.getText().toString();
    	            if (searchText.length() != 0) {
    	            	searchUserByKeyword(searchText);
    	            	handled = true;
    	            }
    	        }
    	        return handled;
    	    }
    	});
    	mETKeyword.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence cs, int start, int before, int count) {
    		}

    		@Override
    		public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    		}

    		@Override
    		public void afterTextChanged(Editable editable) {
    			// Emptying the field goes back to the full contacts list with no server call;
    			// mSearchUserList keeps its old contents until the next search.
    			if (editable.toString().length() == 0) {
    				mSearchState = SEARCH_NEARBY;
        			updateUserList();
    			}
    		}
        });
    	
    	mIBSearch = mVContent.findViewById(R.id.imagebutton_search);
    	mIBSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search bar replaces the title bar, and the keyboard is requested for the
				// keyword field.
				mRLSearchView.setVisibility(View.VISIBLE);
				mLLTitleView.setVisibility(View.GONE);
				mETKeyword.requestFocus();
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mETKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		});
    	
    	mLVNearbyUser = mVContent.findViewById(R.id.listview_nearbyfriends);
    	mLVFacebookUser = mVContent.findViewById(R.id.listview_fbfriends);
    	mRLNearbyUser = mVContent.findViewById(R.id.relativelayout_nearby);
    	mRLFacebookUser = mVContent.findViewById(R.id.relativelayout_fb);
    	
    	// A null or empty Facebook id hides the segment, so only the contacts list can be reached.
    	LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());
    	if (userInfo.fbUserId == null || userInfo.fbUserId.length() == 0)
    		mFLSegment.setVisibility(View.GONE);
    	else
    		mFLSegment.setVisibility(View.VISIBLE);
    }
    
    
    private void initData() {
    	mUserListAdapter = new LDAddFriendListAdapter(getActivity(), R.layout.listitem_addfriend,
    			mResultUserList);
    	mLVNearbyUser.setAdapter(mUserListAdapter);
    	
    	mUserListAdapter.mListener = new AddFriendListAdapterListener() {
			@Override
			public void addFriendButtonClicked(View rowItem, int friendIndex, LDFriend user) {
				mSelectedRowItem = rowItem;
				mSelectedRowIndex = friendIndex;
				showDefineRelationActivity(user, NEARBY_REQUEST_CODE);
			}

			@Override
			public void inviteFriendButtonClicked(View rowItem, int friendIndex, LDFriend user) {
				// A contact with phoneNumber "5551234" yields the URI "smsto:5551234". The message
				// body is label_invite formatted with the friend's name, and the system picks the
				// app that sends it.
				Uri uri = Uri.parse(String.format("smsto:%s", user.phoneNumber));
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body",
						String.format(getResources().getString(R.string.label_invite), user.friendName));
				startActivity(intent);
			}
		};
		
		mFacebookUserAdapter = new LDAddFriendListAdapter(getActivity(), R.layout.listitem_addfriend,
    			mFacebookUserList);
		// Rows in the Facebook list can only be added; their invite button does nothing.
		mFacebookUserAdapter.mListener = new AddFriendListAdapterListener() {
			@Override
			public void addFriendButtonClicked(View rowItem, int friendIndex, LDFriend user) {
				LDAddFriendsFragment.this.mSelectedRowItem = rowItem;
				LDAddFriendsFragment.this.mSelectedRowIndex = friendIndex;
				showDefineRelationActivity(user, FB_REQUEST_CODE);
			}
			@Override
			public void inviteFriendButtonClicked(View rowItem, int friendIndex, LDFriend user) {
			}
		};
    	mLVFacebookUser.setAdapter(mFacebookUserAdapter);
    }
    
    
    private void loadData() {
    	mUserList.clear();
    	// An empty keyword makes loadPhoneContactByKeyword run the unfiltered contacts query.
    	mUserList.addAll(loadPhoneContactByKeyword(""));
    	updateUserList();
    	loadFacebookFriends();
    }
    
    
    private void searchUserByKeyword(final String keyword) {
    	// The state switches before the request. On failure, only the wheel is hidden: the
    	// displayed list keeps its previous rows while mSearchState stays SEARCH_KEYWORD.
    	mSearchState = SEARCH_KEYWORD;
    	mPWLoadNearby.setVisibility(View.VISIBLE);
    	mPWLoadNearby.spin();
    	
    	LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());
		apiClient.searchFriendByKeyword(userInfo.userId, keyword, 
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The answer can arrive after the fragment is detached, when getActivity() is
				// null. It is then dropped.
				if (!isAdded())
					return;
				// Server rows get friendType 0 and matching contacts are appended after them. On a
				// JSON error, the rows parsed before the error are kept and the contacts are still
				// added.
				mSearchUserList.clear();
				String res = new String(response);
		    	try {
					JSONArray friendArray = new JSONArray(res);
					for (int i = 0; i < friendArray.length(); i++) {
						JSONObject jsonFriend = friendArray.getJSONObject(i);
						LDFriend friend = new LDFriend(jsonFriend);
						friend.friendType = 0;
						mSearchUserList.add(friend);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mSearchUserList.addAll(loadPhoneContactByKeyword(keyword));
				mPWLoadNearby.stopSpinning();
				mPWLoadNearby.setVisibility(View.INVISIBLE);
				updateUserList();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				mPWLoadNearby.stopSpinning();
				mPWLoadNearby.setVisibility(View.INVISIBLE);
			}
		});
    }
    
    
    private void loadFacebookFriends() {
    	mPWLoadFacebook.setVisibility(View.VISIBLE);
    	mPWLoadFacebook.spin();
    	
    	LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(getActivity());
		apiClient.getFacebookFriendByUserId(userInfo.userId, 
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Cleared first, so a reload (e.g. when the view is made again) does not repeat rows.
				mFacebookUserList.clear();
				String res = new String(response);
		    	try {
					JSONArray friendArray = new JSONArray(res);
					for (int i = 0; i < friendArray.length(); i++) {
						JSONObject jsonFriend = friendArray.getJSONObject(i);
						LDFriend friend = new LDFriend(jsonFriend);
						// Facebook rows get friendType 1. On a JSON error, the rows parsed so far
						// are still shown.
						friend.friendType = 1;
						mFacebookUserList.add(friend);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mFacebookUserAdapter.notifyDataSetChanged();
				mPWLoadFacebook.stopSpinning();
				mPWLoadFacebook.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				mPWLoadFacebook.stopSpinning();
				mPWLoadFacebook.setVisibility(View.INVISIBLE);
			}
		});
    }
    
    
    /**
     * A null or empty keyword queries every contact. Any other keyword is URL-encoded and appended
     * to FILTER_URI as a path segment, so "Ann Lee" becomes "Ann%20Lee". Each contact found
     * triggers its own phone query by contact id. The caller gets a new list.
     */
    private ArrayList<LDFriend> loadPhoneContactByKeyword(String keyword) {
    	ArrayList<LDFriend> friendList = new ArrayList<LDFriend>();
		ContentResolver cr = getActivity().getContentResolver(); 
		Cursor cursor;
		if (keyword == null || keyword.length() == 0) {
			cursor = cr.query(LDAddFriendsActivity.ContactsQuery.CONTENT_URI,
					null, LDAddFriendsActivity.ContactsQuery.SELECTION, null,
					null);
		}
		else {
			Uri baseUri = LDAddFriendsActivity.ContactsQuery.FILTER_URI;
			Uri searchUri = Uri.withAppendedPath(baseUri, Uri.encode(keyword));
			cursor = cr.query(searchUri,
					null, LDAddFriendsActivity.ContactsQuery.SELECTION, null,
					null);
		}
		// The query can return several contacts, and each one needs a second phone query, so a
		// long contact list costs one query per contact.
		while (cursor.moveToNext()) { 
		    //Retrieve contact name from Contacts
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
			
			String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			// Retrieve contact id
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
			
			// ----------------- Get contact phone number
			Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, 
					null, null); 
			// Only the first mobile number of each contact is taken
			phoneLoop:
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// Other phone types are not handled by the switch, so the loop moves on. A contact
				// without any mobile number is left out of the result.
				switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					LDFriend friend = new LDFriend();
					friend.contactId = contactId;
					friend.friendName = name;
					friend.phoneNumber = number;
					friend.userFromContact = true;
					friend.photoUri = photoUri;
					friendList.add(friend);
					break phoneLoop;
				}
			}
			// The phone cursor is closed for every contact, both after the labelled break and when
			// the loop runs out.
			phones.close();
		}
		cursor.close();
		
		return friendList;
    }
    
    
    private void updateUserList() {
    	// mResultUserList is refilled in place rather than replaced, so the nearby adapter keeps
    	// showing it.
    	mResultUserList.clear();
    	if (mSearchState == SEARCH_KEYWORD) {
    		mResultUserList.addAll(mSearchUserList);
    	}
    	else {
    		mResultUserList.addAll(mUserList);
    	}
    	mUserListAdapter.notifyDataSetChanged();
    }
    
    
    /**
     * The friend goes to the relation screen under the "friend" key. Its result comes back to
     * onActivityResult with the given request code.
     */
    private void showDefineRelationActivity(LDFriend user, int requestCode) {
    	Intent intent = new Intent(getActivity(), LDDefineRelationActivity.class);
		intent.putExtra("friend", user);
		startActivityForResult(intent, requestCode);
    }
    
    
    /**
     * A successful request sets requestSent to 1 on the friend at the recorded index in the
     * displayed list, then redraws the list.
     */
    private void changeNearbyRowState(View rowItem, int rowIndex) {
		// rowIndex is the position the nearby adapter reported on click, looked up in the list
		// that adapter displays. A recreated screen has not loaded the row yet; its reload shows
		// the request.
		if (rowIndex >= mResultUserList.size())
			return;
		LDFriend friend = mResultUserList.get(rowIndex);
		friend.requestSent = 1;
		mUserListAdapter.notifyDataSetChanged();
    }
    
    
    /**
     * Same as the nearby case but for mFacebookUserList: an index past the end is ignored;
     * otherwise the friend is marked with requestSent 1 and the Facebook list is redrawn.
     */
    private void changeFbFriendRowState(View rowItem, int rowIndex) {
		if (rowIndex >= mFacebookUserList.size())
			return;
		LDFriend friend = mFacebookUserList.get(rowIndex);
		friend.requestSent = 1;
		mFacebookUserAdapter.notifyDataSetChanged();
    }
    
    
    /**
     * Posts "tag_observer_refresh_friend" with no payload through LDObservingService, for whatever
     * observers have registered for that tag.
     */
    private void refreshFriendList() {
    	LDObservingService.getInstance(getActivity()).
		postNotification("tag_observer_refresh_friend", null);
    }
    
    
    /**
     * Uses the active Facebook session, or one reopened from cache. If neither is open, no dialog
     * and no message is shown.
     */
    private void sendFacebookInviteDialog() {
    	Session session = Session.getActiveSession();
    	if (session == null) {
    		session = Session.openActiveSessionFromCache(getActivity());
    	}
    	
    	if (session != null && session.isOpened()) {
    		Bundle params = new Bundle();
    		params.putString("message", "Learn how to share your photo and messages");
    		
    		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
    		    Session.getActiveSession(),
    		    params))
    		    .setOnCompleteListener(new OnCompleteListener() {

    		        @Override
    		        public void onComplete(Bundle values,
    		            FacebookException error) {
    		        	// Without this check, getActivity() would be null for a dialog that
    		        	// completes after the fragment is detached.
    		        	if (!isAdded())
    		        		return;
    		        	
    		            // A cancel error and a completion without a "request" id both show
    		            // "Request cancelled". Any other error shows "Network Error", and only a
    		            // returned request id shows "Request sent".
    		            if (error != null) {
    		                if (error instanceof FacebookOperationCanceledException) {
    		                    Toast.makeText(getActivity().getApplicationContext(), 
    		                        "Request cancelled", 
    		                        Toast.LENGTH_SHORT).show();
    		                } else {
    		                    Toast.makeText(getActivity().getApplicationContext(), 
    		                        "Network Error", 
    		                        Toast.LENGTH_SHORT).show();
    		                }
    		            } else {
    		                final String requestId = values.getString("request");
    		                if (requestId != null) {
    		                    Toast.makeText(getActivity().getApplicationContext(), 
    		                        "Request sent",  
    		                        Toast.LENGTH_SHORT).show();
    		                } else {
    		                    Toast.makeText(getActivity().getApplicationContext(), 
    		                        "Request cancelled", 
    		                        Toast.LENGTH_SHORT).show();
    		                }
    		            }   
    		        }
    		    })
    		    .build();
    		requestsDialog.show();
    	}
    }
}
