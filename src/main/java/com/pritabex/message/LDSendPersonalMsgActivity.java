/*
 * Shows a one-to-one message thread with one friend and lets the user post new messages to it.
 * initUI reads the friend id from the launching intent, binds the shared mMessages list to a
 * BubbleListAdapter, wires the send button and starts the first load. loadMessage fetches the
 * whole thread through LDApiClient, refills mMessages, flags each message as the current user's or
 * not, sorts by date and refreshes the adapter. sendMessageToFriend posts the typed text and, on
 * success, triggers a reload. The two progress dialogs are shared fields that both request
 * callbacks dismiss.
 */
package com.pritabex.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.model.LDMessage;
import com.pritabex.model.LDUserInfo;
import com.pritabex.utils.LDApiClient;
import com.pritabex.utils.LDUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDSendPersonalMsgActivity extends LDCommonActivity {

	private ListView mLVMessage;
	private DisplayImageOptions options;
	private String friendId;
	/**
	 * Extra key under which the caller must put the friend's id; initData reads it through
	 * getExtras(), so the launching intent needs extras holding this key.
	 */
	public static final String KEY_FRIENDID = "friendid";
	private Button sendMessageButton;
	
	static Random rand = new Random();
	static String sender;
	/**
	 * Created only by the first load; later reloads do not replace it and just dismiss it if it is
	 * still showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Opened by each send and closed by the send failure handler or by either callback of the
	 * reload that follows a successful send.
	 */
	private ProgressDialog sendMessageProgressDialog;


	EditText mETMsg;
	BubbleListAdapter mAdapter;
	/**
	 * Shared by reference with mAdapter and refilled in place, so notifyDataSetChanged is enough
	 * for the list to show new contents.
	 */
	ArrayList<LDMessage> mMessages;;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendmessage);
	}
	
	/**
	 * Runs first in initUI because the adapter is given options right after, and loadMessage needs
	 * friendId.
	 */
	private void initData(){
		
		Intent intent = getIntent(); 
	    friendId = intent.getExtras().getString(KEY_FRIENDID);
		options = LDUtils.getDisplayImageOptions(this, R.drawable.ico_profile_large_placeholder);
	}
	
    /**
     * Passing true opens the loading dialog; passing false reuses whatever send dialog is already
     * open.
     */
    private void loadMessage(final boolean firstLoading){
    	
    	if(firstLoading){
		 progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_loadmessage));
    	}
		final LDUserInfo userInfo = LDUserInfo.getInstance(this);
		
	    LDApiClient rest = new LDApiClient();
        rest.getMessagesForUser(userInfo.userId, friendId, new AsyncHttpResponseHandler(){

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()){
				sendMessageProgressDialog.dismiss();
			}
			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Cleared before parsing, so a body that is not a JSON array leaves the list empty and
			// the refresh below shows an empty thread.
			mMessages.clear();

			String result = new String(responseBody);
			JSONArray records = null;
			try {
				records = new JSONArray(result); 		

			for (int i = 0; i < records.length(); i++) {
				JSONObject job = records.getJSONObject(i);
				LDMessage message = new LDMessage(job);
				// The flag is set both ways, so every message gets it explicitly from comparing
				// its sender id with the logged-in user's id.
				if(message.userId.equals(userInfo.userId)){
					message.setMine(true);
				}else{
					message.setMine(false);
				}
             
				mMessages.add(message);
			}

			// Sorting only happens if every record parsed; if record 3 of 5 throws, records 1 and
			// 2 stay in the list in server order.
			Collections.sort(mMessages, new CustomComparator());
			
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			mAdapter.notifyDataSetChanged();
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()){
				sendMessageProgressDialog.dismiss();
			}
			// The input is cleared only when a load succeeds, so text stays in the field after a
			// failed send.
			mETMsg.setText("");
			
		}
			
        });
		
		
    }
	
    public class CustomComparator implements Comparator<LDMessage> {
        @Override
        public int compare(LDMessage o1, LDMessage o2) {
            // Ascending order puts the oldest message first; Collections.sort is stable, so
            // messages with equal dates keep their server order.
            return o1.messageDate.compareTo(o2.messageDate);
        }
    }
    
    private void sendMessageToFriend(){
        sendMessageProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.label_sendmessage));

        String msg = mETMsg.getText().toString();
    	
	    if(msg == null || msg.length() == 0){
	    	return;
	    }
		
		// Hides the soft keyboard attached to the input's window before the request goes out.
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(mETMsg.getWindowToken(), 0);

		LDApiClient restServer = new LDApiClient();

		LDUserInfo aUser = LDUserInfo.getInstance(this);
		
		restServer.sendMessageToPerson(aUser.userId, friendId, msg, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				if(sendMessageProgressDialog != null && sendMessageProgressDialog.isShowing()){
					sendMessageProgressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	           // After sending, the whole thread is reloaded from the server instead of adding the
	           // message locally. False keeps a second loading dialog from opening; the send
	           // dialog is closed when the reload answers.
	           loadMessage(false);
			}
			
		});		
    }

	@Override
	protected void initUI() {
		initData();
		mETMsg = findViewById(R.id.text);
		// Initialize message list and view
		mMessages = new ArrayList<LDMessage>();
		mAdapter = new BubbleListAdapter(this, mMessages);
		mAdapter.options = options;
		mLVMessage = findViewById(R.id.lvMessage);
		mLVMessage.setAdapter(mAdapter);
		sendMessageButton = findViewById(R.id.button_sendmessage);
		sendMessageButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only exactly empty text is ignored; text made of spaces passes this check and is
				// sent.
				if(!mETMsg.getText().toString().equals("")){
				sendMessageToFriend();
				}
			}
			
		});
		
        loadMessage(true); 
		
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
	
}
