/*
 * Shows a screen for finding people to add as friends, with two tabs. One tab lists phone contacts
 * that have a mobile number, optionally narrowed by a keyword search that also queries the server;
 * the other lists Facebook friends fetched from the server. initUI finds the views and wires the
 * listeners, then calls initData to attach the two list adapters and loadData to fill both lists.
 * Tapping add on a row stores that row's view and index and opens LDDefineRelationActivity with a
 * per-tab request code; onActivityResult then uses the code and the stored index to mark that row
 * as requested.
 */
package com.pritabex.operator;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.pritabex.LDKonectaApp;
import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.feeds.LDDefineRelationActivity;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDAddFriendsActivity extends LDCommonActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to decide which
	 * list the stored row index refers to.
	 */
	public static final int NEARBY_REQUEST_CODE  =	100;
	public static final int FB_REQUEST_CODE  =	101;
	
	
	/**
	 * These two values mark which rows the nearby list shows. The tab handlers also reuse them as
	 * tags on the segment button: nearby tab is 0, Facebook tab is 1.
	 */
	private static final int SEARCH_NEARBY = 0;
	private static final int SEARCH_KEYWORD = 1;
	/**
	 * Backing list of the nearby adapter; updateUserList refills it from either mUserList (all
	 * contacts) or mSearchUserList (last keyword result).
	 */
	private ArrayList<LDFriend> mResultUserList = new ArrayList<LDFriend>();
	private ArrayList<LDFriend> mSearchUserList = new ArrayList<LDFriend>();
	private ArrayList<LDFriend> mUserList = new ArrayList<LDFriend>();
	/**
	 * Backing list of the Facebook adapter; filled only by loadFacebookUser.
	 */
	private ArrayList<LDFriend> mFBFriendList = new ArrayList<LDFriend>();
	private LDAddFriendListAdapter mUserListAdapter;
	private LDAddFriendListAdapter mFBFriendListAdapter; 
	
	private ImageButton mBTSearch;
	private ImageButton mBTSegment;
	private ImageButton mBTNext;
	private EditText mETKeyword;
	private LinearLayout mLLTitleTitleView;
	private RelativeLayout mRLSearchView;
	private FrameLayout mFLSegment;
	private ListView mLVNearbyFriend;
	private ListView mLVFacebookFriend;
	private RelativeLayout mRLNearby;
	private RelativeLayout mRLFBFriend;
	
	private TextView mTVFacebook;
	private TextView mTVNearby;
	
	private ProgressWheel mPWLoadNearby;
	private ProgressWheel mPWLoadFB;
	
	/**
	 * Starts at 0 (SEARCH_NEARBY) because an int field defaults to zero, so the first
	 * updateUserList shows all contacts.
	 */
	private int mSearchState; //0 mean nearby search,  1 as keyword search
	/**
	 * Read from the launching intent in initData; true means Next returns RESULT_OK to the caller
	 * and Back may leave the screen.
	 */
	private boolean mNextButtonDisable;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only inflates the layout here; view lookup and data loading happen in initUI.
		setContentView(R.layout.activity_addfriends);
		
	}
	
	/**
	 * Set by the adapters' add-button callbacks just before starting LDDefineRelationActivity, and
	 * read when its result comes back. The field names the row that was tapped, not the row's
	 * current position after a later reload.
	 */
	private int mSelectedRowIndex;
	private View mSelectedRowItem;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only RESULT_OK marks a row; a cancelled relation screen leaves the row unchanged.
		if (requestCode == NEARBY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				changeNearbyRowState(mSelectedRowItem, mSelectedRowIndex);
			}
		} else if (requestCode == FB_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				changeFbFriendRowState(mSelectedRowItem, mSelectedRowIndex);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the search bar open, Back closes the bar and the keyboard and restores the title
		// instead of leaving.
		if (mRLSearchView.getVisibility() == View.VISIBLE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
				      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mETKeyword.getWindowToken(), 0);
			mRLSearchView.setVisibility(View.GONE);
			mLLTitleTitleView.setVisibility(View.VISIBLE);
		} else if (mNextButtonDisable) {
			super.onBackPressed();
		}
	}
	

	private void initData() {
		// The nearby adapter is built over mResultUserList, which updateUserList clears and
		// refills before notifying it.
		mUserListAdapter = new LDAddFriendListAdapter(this, R.layout.listitem_addfriend, mResultUserList);
		mLVNearbyFriend.setAdapter(mUserListAdapter);

		mUserListAdapter.mListener = new LDAddFriendListAdapter.AddFriendListAdapterListener() {
			@Override
			public void addFriendButtonClicked(View view, int position, LDFriend friend) {
				mSelectedRowItem = view;
				mSelectedRowIndex = position;
				showDefineRelationActivity(friend, NEARBY_REQUEST_CODE);
			}

			@Override
			public void inviteFriendButtonClicked(View view, int position,
					LDFriend friend) {
				// Opens the SMS app addressed to the contact's number, e.g. "smsto:5551234", with
				// the invite text formatted from label_invite and the contact's name.
				Uri uri = Uri.parse(String.format("smsto:%s", friend.phoneNumber));
			    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			    it.putExtra("sms_body", String.format(getResources().getString(R.string.label_invite), friend.friendName));
			    startActivity(it);
			}
		};
		
		mFBFriendListAdapter = new LDAddFriendListAdapter(this, R.layout.listitem_addfriend, mFBFriendList);
		mFBFriendListAdapter.mListener = new LDAddFriendListAdapter.AddFriendListAdapterListener() {
			@Override
			public void addFriendButtonClicked(View view, int position, LDFriend friend) {
				mSelectedRowItem = view;
				mSelectedRowIndex = position;
				showDefineRelationActivity(friend, FB_REQUEST_CODE);
			}

			// Facebook rows have no SMS invite; the callback deliberately does nothing.
			@Override
			public void inviteFriendButtonClicked(View view, int position,
					LDFriend friend) {
				
			}
		};
		mLVFacebookFriend.setAdapter(mFBFriendListAdapter);
		Intent intent = getIntent();
		// getBoolean returns false when the key is absent, but getExtras() needs the launching
		// intent to carry an extras bundle.
		mNextButtonDisable = intent.getExtras().getBoolean("nextbutton_disable");
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		// The nearby/Facebook segment bar is shown only when the signed-in user has a non-empty
		// Facebook id; a null or empty id hides it.
		if (userInfo.fbUserId == null || userInfo.fbUserId.length() == 0) {
			mFLSegment.setVisibility(View.GONE);
		} else {
			mFLSegment.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadData() {
		mUserList.clear();
		// An empty keyword makes loadPhoneContactByKeyword query the full contacts table rather
		// than the filter URI.
		mUserList.addAll(loadPhoneContactByKeyword(""));
		updateUserList();
		// The Facebook list is requested even when the segment bar is hidden.
		loadFacebookUser ();
	}
	
	private void searchUserByKeyword (final String keyword) {
		// The state is switched before the request returns, so a text change that empties the box
		// while the request is pending sets it back to nearby. That later reply still refills
		// mSearchUserList, but updateUserList then shows mUserList.
		mSearchState = SEARCH_KEYWORD;
		mPWLoadNearby.setVisibility(View.VISIBLE);
		mPWLoadNearby.spin();
		
		LDApiClient client = new LDApiClient ();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		client.searchFriendByKeyword (userInfo.userId, keyword, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    	// The previous result is cleared only on success; on failure mSearchUserList and
		    	// the visible list keep their old rows.
		    	mSearchUserList.clear();
		        String content = new String(responseBody);
		        JSONArray friendArray;
				try {
					friendArray = new JSONArray(content);
			        for (int i = 0; i < friendArray.length(); i++) {
			        	JSONObject friendObject = friendArray.getJSONObject(i);
			        	LDFriend friend = new LDFriend (friendObject);
			        	// Server matches get friendType 0, while contacts appended below keep
			        	// whatever default LDFriend() gives. For example, 2 server users and 3
			        	// matching contacts produce 5 rows, server rows first.
			        	friend.friendType = 0;
			        	mSearchUserList.add(friend);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        mSearchUserList.addAll(loadPhoneContactByKeyword(keyword));
		        mPWLoadNearby.stopSpinning();
		        mPWLoadNearby.setVisibility(View.INVISIBLE);
		       
		        updateUserList ();
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
		    		Throwable error) {
		    	mPWLoadNearby.stopSpinning();
		        mPWLoadNearby.setVisibility(View.INVISIBLE);
		    }
		});
	}
	
	/**
	 * Adds rows to mFBFriendList without clearing it first, so each call appends to what earlier
	 * calls loaded.
	 */
	private void loadFacebookUser () {
		mPWLoadFB.setVisibility(View.VISIBLE);
		mPWLoadFB.spin();
		
		LDApiClient client = new LDApiClient ();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);
		client.getFacebookFriendByUserId(userInfo.userId, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        String content = new String(responseBody);
		        JSONArray friendArray;
				try {
					friendArray = new JSONArray(content);
			        for (int i = 0; i < friendArray.length(); i++) {
			        	JSONObject friendObject = friendArray.getJSONObject(i);
			        	LDFriend friend = new LDFriend (friendObject);
			        	// Rows from this request are tagged friendType 1, unlike keyword results,
			        	// which use 0.
			        	friend.friendType = 1;
			        	mFBFriendList.add(friend);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter is notified only on success; on failure the list keeps its earlier
				// contents and only the spinner stops.
				mFBFriendListAdapter.notifyDataSetChanged();
		        mPWLoadFB.stopSpinning();
		        mPWLoadFB.setVisibility(View.INVISIBLE);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
		    		Throwable error) {
		    	mPWLoadFB.stopSpinning();
		        mPWLoadFB.setVisibility(View.INVISIBLE);
		    }
		});
	}
	
	/**
	 * Builds one LDFriend per visible, named contact that has at least one mobile number, using
	 * the first such number. A null or empty keyword lists every contact; otherwise the keyword is
	 * URI-encoded and appended to the filter URI, so the provider does the matching.
	 */
	private ArrayList<LDFriend> loadPhoneContactByKeyword (String keyword) {
		ArrayList<LDFriend> contactList = new ArrayList<LDFriend>();
		ContentResolver cr = getContentResolver();
		Cursor contactsCursor;
		if((keyword!=null)&&(keyword.length()!=0)){
			contactsCursor = cr.query(Uri.withAppendedPath(ContactsQuery.FILTER_URI, 
					Uri.encode(keyword)), null, ContactsQuery.SELECTION, 
					null, null);
		} else {
			contactsCursor = cr.query(ContactsQuery.CONTENT_URI, null, ContactsQuery.SELECTION, null, null);
		}
        // moveToFirst is false when nothing matches, so the method returns an empty list.
        if(contactsCursor.moveToFirst()) {
            do{
               String name = contactsCursor.getString(contactsCursor.getColumnIndex
                              (ContactsContract.Contacts.DISPLAY_NAME));
               String photoUri = contactsCursor.getString(contactsCursor.getColumnIndex
                       (ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
               String id = contactsCursor.getString(contactsCursor.getColumnIndex
                               (ContactsContract.Contacts._ID));
               // A second query per contact fetches that contact's phone rows, selected by
               // CONTACT_ID equal to the id read above.
               Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ id, null, null);
                                 
               // Take the first mobile number of the contact
               while(pCur.moveToNext()){
            	   String no = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            	   int phone_type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            	   // Non-mobile numbers are skipped. A contact with a home row then a mobile row
            	   // yields one friend with the mobile number; a contact with no mobile row yields
            	   // none.
            	   if (phone_type != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
            		   continue;
            	   }
            	   LDFriend friend = new LDFriend ();
            	   friend.contactId = id;
            	   friend.friendName = name;
            	   friend.phoneNumber = no;
            	   friend.userFromContact = true;
            	   friend.photoUri = photoUri;
            	   
            	   contactList.add(friend);
            	   // Stops after the first mobile number so each contact gives at most one row.
            	   break;
               }
               // Closed for each contact, inside the outer loop, so one phone cursor is open at a
               // time.
               pCur.close();
               
           }while(contactsCursor.moveToNext());
        }
        contactsCursor.close();
       
        return contactList;
	}
	
	/**
	 * Contacts provider constants. Only CONTENT_URI, FILTER_URI and SELECTION feed
	 * loadPhoneContactByKeyword, which passes a null projection and no sort order.
	 */
	public interface ContactsQuery {
        final static int QUERY_ID = 1;

        // A content URI for the Contacts table
        final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

        // The search/filter query Uri
        final static Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

        // The selection clause for the contacts query. The search criteria defined here
        // restrict results to contacts that have a display name and are linked to visible groups.
        // Notice that the search on the string provided by the user is implemented by appending
        // the search string to CONTENT_FILTER_URI.
        @SuppressLint("InlinedApi")
        final static String SELECTION =
                (LDUtils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME) +
                        "<>''" + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";

        // The desired sort order for the returned Cursor. In Android 3.0 and later, the primary
        // sort key allows for localization. In earlier versions. use the display name as the sort
        // key.
        @SuppressLint("InlinedApi")
        final static String SORT_ORDER =
                LDUtils.hasHoneycomb() ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

        // The projection for a Contacts query. This is a list of columns that the Contacts
        // Provider should return in the Cursor.
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {

                // The contact's row id
                ContactsContract.Contacts._ID,

                // A pointer to the contact that is guaranteed to be more permanent than _ID. Given
                // a contact's current _ID value and LOOKUP_KEY, the Contacts Provider can generate
                // a "permanent" contact URI.
                ContactsContract.Contacts.LOOKUP_KEY,

                // In platform version 3.0 and later, the Contacts table contains
                // DISPLAY_NAME_PRIMARY, which either contains the contact's displayable name or
                // some other useful identifier such as an email address. This column isn't
                // available in earlier versions of Android, so you must use Contacts.DISPLAY_NAME
                // instead.
                LDUtils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,

                // In Android 3.0 and later, the thumbnail image is pointed to by
                // PHOTO_THUMBNAIL_URI. In earlier versions, there is no direct pointer; instead,
                // you generate the pointer from the contact's ID value and constants defined in
                // android.provider.ContactsContract.Contacts.
                LDUtils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI : ContactsContract.Contacts._ID,

                // The phone number column
                ContactsContract.CommonDataKinds.Phone.NUMBER,

                // The sort order column for the returned Cursor
                SORT_ORDER
        };

        /**
         * Column positions matching the order of PROJECTION: _ID, LOOKUP_KEY, display name,
         * thumbnail (or _ID), phone number, sort key.
         */
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int PHONE_NUMBER = 4;
        final static int SORT_KEY = 5;

    }
	
	/**
	 * Picks the source by mSearchState: SEARCH_KEYWORD shows the last search result and any other
	 * value shows all contacts. The nearby adapter is notified after its backing list is refilled.
	 */
	private void updateUserList () {
		mResultUserList.clear();
		if (mSearchState == SEARCH_KEYWORD) {
			mResultUserList.addAll(mSearchUserList);
		} else {
			mResultUserList.addAll(mUserList);
		}
		mUserListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * LDFriend is passed as an intent extra under "friend"; the request code tells
	 * onActivityResult which list to update.
	 */
	private void showDefineRelationActivity (LDFriend friend, int requestcode) {
		Intent intent = new Intent(this, LDDefineRelationActivity.class);
		intent.putExtra("friend", friend);
		startActivityForResult(intent, requestcode);
	}
	
	/**
	 * Starts LDNewActionActivity without waiting for a result, passing the index under
	 * "actionindex".
	 */
	private void showNewActionActivity (int actionIndex) {
		Intent intent = new Intent(this, LDNewActionActivity.class);
		intent.putExtra("actionindex", actionIndex);
		startActivity(intent);
	}
	
	private void changeNearbyRowState (View rowview, int rowindex) {
		// requestSent = 1 marks the row as having a pending request, and the adapter redraws it.
		// A recreated screen has not loaded the row yet; its reload shows the request.
		if (rowindex >= mResultUserList.size())
			return;
		// The index is applied to mResultUserList as it is now, so if the list was refilled while
		// the relation screen was open, the flag lands on whatever row now holds that position.
		mResultUserList.get(rowindex).requestSent = 1;
		mUserListAdapter.notifyDataSetChanged();
	}
	
	private void changeFbFriendRowState (View rowview, int rowindex) {
		// Same bounds check and flagging as the nearby case, applied to the Facebook list and its
		// adapter.
		if (rowindex >= mFBFriendList.size())
			return;
		mFBFriendList.get(rowindex).requestSent = 1;
		mFBFriendListAdapter.notifyDataSetChanged();
	}
	 
	/**
	 * Opens the Facebook requests dialog on the active session, with the invite text as the
	 * "message" parameter, and reports the outcome in a short toast.
	 */
	private void sendFacebookInviteDialog () {
		Bundle params = new Bundle();
		String msg = getResources().getString(R.string.label_invite_without_friendname);
	    params.putString("message", msg);
	     
	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(this,
	            Session.getActiveSession(),
	            params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                if (error != null) {
	                    // A cancellation arrives as a FacebookOperationCanceledException; any
	                    // other error is reported as a network error.
	                    if (error instanceof FacebookOperationCanceledException) {
	                        Toast.makeText(getApplicationContext(), 
	                            "Request cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                    } else {
	                        Toast.makeText(getApplicationContext(), 
	                            "Network Error", 
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } else {
	                     // Closing the dialog without error but with no "request" id in the result
	                     // is treated as a cancellation.
	                     final String requestId = values.getString("request");
	                     if (requestId != null) {
	                        Toast.makeText(getApplicationContext(), 
	                            "Request sent",  
	                            Toast.LENGTH_SHORT).show();
	                     } else {
	                        Toast.makeText(getApplicationContext(), 
	                            "Request cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                     }
	                }   
	            }

	        }).build();
	    requestsDialog.show();
	}
	
	@Override
	protected void initUI() {
		// These lookups assign without casts, so findViewById must be the generic form that infers
		// the field's type.
		mFLSegment = findViewById(R.id.flSegment);
		
		mRLSearchView = findViewById (R.id.relativelayout_searchbar);
		
		mLLTitleTitleView = findViewById (R.id.linearlayout_title);
		mBTSegment = findViewById(R.id.imagebutton_segment);
		
		mPWLoadNearby = findViewById(R.id.progresswheel_loadnearby);
		mPWLoadFB = findViewById(R.id.progresswheel_loadfbfriends);
		
		mTVNearby = findViewById(R.id.textview_nearby);
		mTVNearby.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The nearby tab recolours the labels, shows the nearby panel, hides the Facebook
				// panel and swaps the segment image; it does not change mSearchState.
				mBTSegment.setTag(SEARCH_NEARBY);
				mTVNearby.setTextColor(getResources().getColor(R.color.White));
				mTVFacebook.setTextColor(getResources().getColor(R.color.color_green));
				mRLNearby.setVisibility(View.VISIBLE);
				mRLFBFriend.setVisibility(View.GONE);
				mBTSegment.setBackgroundResource(R.drawable.ico_segment_nearby);
			}
		});
		mTVFacebook = findViewById(R.id.textview_facebook);
		mTVFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBTSegment.setTag(SEARCH_KEYWORD);
				mTVNearby.setTextColor(getResources().getColor(R.color.color_green));
				mTVFacebook.setTextColor(getResources().getColor(R.color.White));
				mRLNearby.setVisibility(View.GONE);
				mRLFBFriend.setVisibility(View.VISIBLE);
				mBTSegment.setBackgroundResource(R.drawable.ico_segment_facebook);
			    // Each tap on the Facebook tab also opens the Facebook invite dialog, not only the
			    // first.
			    sendFacebookInviteDialog ();
			}
		});
		mETKeyword = findViewById(R.id.edittext_keyword);
		mETKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard; clearFocus in the search action below triggers
				// this path.
				if (hasFocus == false) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
						      INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETKeyword.getWindowToken(), 0);
				}
			}
		});
		mETKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retval = false;
				// A search runs only for the keyboard's search action with non-empty text;
				// returning true consumes the action, while an empty box returns false and leaves
				// the list as is.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mETKeyword.clearFocus();
					String keyword = mETKeyword.getText().toString();
					if (keyword.length() != 0) {
						searchUserByKeyword (keyword);
						retval = true;
					}
				}
				
				return retval;
			}
		});
		mETKeyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the box switches back to the full contact list already in mUserList,
				// without querying contacts or the server again.
				if (s.toString().length() == 0) {
					mSearchState = SEARCH_NEARBY;
					updateUserList ();
				}
			}
		});
		mBTSearch = findViewById (R.id.imagebutton_search);
		mBTSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening the search bar hides the title, focuses the keyword box and asks for the
				// keyboard; Back or losing focus reverses this.
				mRLSearchView.setVisibility(View.VISIBLE);
				mLLTitleTitleView.setVisibility(View.GONE);
				mETKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
				imm.showSoftInput(mETKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		mBTNext = findViewById(R.id.imagebutton_next);
		mBTNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When Next is enabled it opens the new-action screen for the application's
				// current action index and keeps this screen open. When it is disabled it returns
				// RESULT_OK and finishes.
				if (mNextButtonDisable == false) {
					LDKonectaApp app = (LDKonectaApp)getApplication();
					int actionIndex = app.getCurrentActionIndex(LDAddFriendsActivity.this);
					showNewActionActivity(actionIndex);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		// The lists and panels must be found before initData and loadData run, since both use them
		// immediately.
		mLVNearbyFriend = findViewById(R.id.listview_nearbyfriends);
		mLVFacebookFriend = findViewById(R.id.listview_fbfriends);
		mRLNearby = findViewById(R.id.relativelayout_nearby);
		mRLFBFriend = findViewById(R.id.relativelayout_fb);
		
		// initData must run before loadData, because loadData's updateUserList and the Facebook
		// reply notify the adapters that initData creates.
		initData ();
		loadData();
	}

	@Override
	public boolean supportOffline() {
		// Returning false marks this screen as not usable offline; how LDCommonActivity acts on
		// that is decided in the base class.
		return false;
	}


}
