/*
 * Lets the user pick a relation type for another user from ten image buttons. The other user comes
 * from the "friend" parcelable extra, and the "confirmrequest" extra decides whether a tap
 * confirms a pending request or sends a new friend request. Both paths pass the button's RELATION
 * constant to the API, show a progress dialog and then finish. A successful request finishes with
 * RESULT_OK and a failure with RESULT_CANCELED. Only the confirm path returns the chosen relation,
 * under "relate" in the result intent.
 */
package com.pritabex.feeds;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.pritabex.R;
import com.pritabex.model.LDCommon;
import com.pritabex.model.LDFriend;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class LDDefineRelationActivity extends FragmentActivity {
	private ImageButton mIBFriend;
	private ImageButton mIBMother;
	private ImageButton mIBFather;
	private ImageButton mIBBrother;
	private ImageButton mIBSister;
	private ImageButton mIBGrandma;
	private ImageButton mIBGrandpa;
	private ImageButton mIBOther;
	private ImageButton mIBChild;
	private ImageButton mIBSpouse;
	
	private ProgressDialog mPGDialog;
	/**
	 * Read from the extras in initData; its userId is the target of both API calls.
	 */
	private LDFriend friend;
	/**
	 * Holds the relation chosen last, so the confirm success handler can return it after the async
	 * call.
	 */
	private int mSelectedState;
	/**
	 * Decides which API call every button makes; it stays false when the extra is absent.
	 */
	private boolean mIsConfirmRequest = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_definerelation);
		// initUI runs after setContentView because its findViewById calls need the inflated
		// layout.
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Only delegates, so leaving with back before any call ends with the Activity's default
		// result, RESULT_CANCELED.
		super.onBackPressed();
	}
	
	/**
	 * Confirms a pending request from friend with the given relation. Taps while the call is
	 * running open another dialog and send another request.
	 */
	private void confirmRequest(int state)
	{
		mSelectedState = state;
		mPGDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_define_relation));
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(LDDefineRelationActivity.this);
		
		apiClient.confirmFriendRequest(userInfo.userId, friend.userId, state, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int rspCode, Header[] headers, byte[] response) {
				String responseStr = new String (response);
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				
				// The launching intent is reused as result data, so the caller gets its original
				// extras back plus "relate".
				Intent intent = getIntent();
				intent.putExtra("relate", mSelectedState);
				setResult(RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onFailure(int rspCode, Header[] headers,
					byte[] responsByte, Throwable error) {
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				// A failed call closes the screen, so a retry means opening it again.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	/**
	 * Sends a new friend request with the given relation; on success it returns RESULT_OK with no
	 * data intent, unlike confirmRequest.
	 */
	private void makeRelation(int state)
	{
		mSelectedState = state;
		mPGDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_define_relation));
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(LDDefineRelationActivity.this);
		
		apiClient.addNewFriend(userInfo.userId, friend.userId, state, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int rspCode, Header[] headers, byte[] response) {
				String responseStr = new String (response);
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				
				setResult(RESULT_OK);
				finish();
			}
			
			@Override
			public void onFailure(int rspCode, Header[] headers,
					byte[] responsByte, Throwable error) {
				if (mPGDialog != null && mPGDialog.isShowing())
					mPGDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	/**
	 * The bundle must hold a parcelable "friend"; the boolean defaults to false when missing.
	 */
	private void initData()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		friend = bundle.getParcelable("friend");
		mIsConfirmRequest = bundle.getBoolean("confirmrequest");
	}
	/**
	 * The buttons differ only in the constant they pass. For example, tapping mother with
	 * confirmrequest true calls confirmRequest(RELATION_MOTHER), and with it false calls
	 * makeRelation(RELATION_MOTHER).
	 */
	private void initUI()
	{
		initData();
		mIBFriend = findViewById(R.id.imagebutton_friends);
		mIBFriend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_FRIEND);
				else
					makeRelation(LDCommon.RELATION_FRIEND);	
			}
		});
		
		mIBMother = findViewById(R.id.imagebutton_mother);
		mIBMother.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_MOTHER);
				else
					makeRelation(LDCommon.RELATION_MOTHER);
			}
		});
		
		mIBFather = findViewById(R.id.imagebutton_father);
		mIBFather.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_FATHER);
				else
					makeRelation(LDCommon.RELATION_FATHER);
			}
		});
		
		mIBBrother = findViewById(R.id.imagebutton_brother);
		mIBBrother.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_BROTHER);
				else
					makeRelation(LDCommon.RELATION_BROTHER);
			}
		});
		
		mIBSister = findViewById(R.id.imagebutton_sister);
		mIBSister.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_SISTER);
				else
					makeRelation(LDCommon.RELATION_SISTER);
			}
		});
		
		mIBGrandma = findViewById(R.id.imagebutton_grandma);
		mIBGrandma.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_GRANDMA);
				else
					makeRelation(LDCommon.RELATION_GRANDMA);
			}
		});
		
		mIBGrandpa = findViewById(R.id.imagebutton_grandfa);
		mIBGrandpa.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_GRANDPA);
				else
					makeRelation(LDCommon.RELATION_GRANDPA);
			}
		});
		
		mIBOther = findViewById(R.id.imagebutton_other);
		mIBOther.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_OTHER);
				else
					makeRelation(LDCommon.RELATION_OTHER);
			}
		});
		
		mIBChild = findViewById(R.id.imagebutton_child);
		mIBChild.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_CHILD);
				else
					makeRelation(LDCommon.RELATION_CHILD);
			}
		});
		
		// Spouse is the tenth and last button wired.
		mIBSpouse = findViewById(R.id.imagebutton_spouse);
		mIBSpouse.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if (mIsConfirmRequest)
					confirmRequest(LDCommon.RELATION_SPOUSE);
				else
					makeRelation(LDCommon.RELATION_SPOUSE);
			}
		});
	}

}
