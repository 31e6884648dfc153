/*
 * Fetches the current user's notifications, shows them in a list and opens a matching screen when
 * a row is tapped. initUI wires the list to an adapter that shares mNotificationList, then starts
 * the request. The response handler refills that same list, and updateUI stops the spinner and
 * tells the adapter to redraw. The user id comes from the persisted profile through
 * LDUserInfo.getInstance.
 */
package com.pritabex.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritabex.R;
import com.pritabex.common.ui.LDCommonActivity;
import com.pritabex.feeds.LDCommentListActivity;
import com.pritabex.feeds.LDFeedDetailActivity;
import com.pritabex.message.LDSendPersonalMsgActivity;
import com.pritabex.model.LDNotification;
import com.pritabex.model.LDUserInfo;
import com.pritabex.profile.LDUserProfileActivity;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDNotificationActivity extends LDCommonActivity{

	/**
	 * Shared by reference with the adapter, so it must be changed in place, not replaced.
	 */
	private ArrayList<LDNotification> mNotificationList = new ArrayList<LDNotification>();
	
	private ListView mLVNotification;
	private LDNotificationListAdapter mNotificationListAdapter;
	
	private ProgressWheel mPWLoadNotification;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);			
	}
	
	@Override
	protected void initUI(){
		
		mLVNotification = findViewById(R.id.lvNotification);
		mLVNotification.setOnItemClickListener(mNotifyItemClickListener);
		mNotificationListAdapter = new LDNotificationListAdapter(this, R.layout.listitem_notify, mNotificationList);
		mLVNotification.setAdapter(mNotificationListAdapter);
		mPWLoadNotification = findViewById(R.id.pwLoadNotification);
		
		// Runs after the adapter and spinner exist, since both response callbacks use them.
		loadNotifications();
	}
	
	private void loadNotifications(){		
		
		mPWLoadNotification.setVisibility(View.VISIBLE);
		mPWLoadNotification.spin();
		
		LDApiClient apiClient = new LDApiClient();
		LDUserInfo userInfo = LDUserInfo.getInstance(this);		
		
		apiClient.getNotification(userInfo.userId, new AsyncHttpResponseHandler(){								
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable throwable) {
				// On failure the list keeps its previous entries; only the spinner is stopped.
				updateUI();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {				
				
				String jsonString = response != null ? new String(response) : null;				
				
				// A null body leaves the old list in place. Otherwise the list is cleared first,
				// so a reload does not duplicate rows.
				if(jsonString != null){
					mNotificationList.clear();
					
					try {
						JSONArray notifyArray = new JSONArray(jsonString);
						
						for(int i = 0; i < notifyArray.length(); i++){
							JSONObject notifyObj = notifyArray.getJSONObject(i);
							LDNotification notify = new LDNotification(notifyObj);
							mNotificationList.add(notify);
						}
						
					} catch (JSONException e) {
						// Entries parsed before the bad element stay in the list; a body that is
						// not a JSON array leaves it empty.
						e.printStackTrace();
					}
					
				}
					
				// Reached on every success path, so the spinner always stops.
				updateUI();				
			}
			
		});
	}
	
	private void updateUI(){
		mPWLoadNotification.stopSpinning();
		mPWLoadNotification.setVisibility(View.INVISIBLE);
		// Needed because the adapter holds the same list object and does not learn of the edits
		// any other way.
		mNotificationListAdapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener mNotifyItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position indexes mNotificationList directly, because the adapter shows that list in
			// order.
			LDNotification notify = mNotificationList.get(position);
			
			// Only "message", "request", "like", "group" and "comment" open a screen; any other
			// type does nothing on tap.
			if(notify.type.equals("message")){
				startMessageActivity(notify);
			}else if(notify.type.equals("request")){ //If friends request
				startUserProfileActivity(notify);
			}else if(notify.type.equals("like") || notify.type.equals("group")){
				startFeedDetailActivity(notify);
			}else if(notify.type.equals("comment")){
				startCommentListActivity(notify);
			}
										
		}
		
	};
	
	private void startFeedDetailActivity(LDNotification notify){
		
		// A content id of 0 is treated as having no post, and the tap is ignored.
		if(notify.contentId != 0){
			Intent intent = new Intent(this, LDFeedDetailActivity.class);
			intent.putExtra("key_feedid", notify.contentId);
			startActivity(intent);
		}
	}
	
	private void startUserProfileActivity(LDNotification notify){
		Intent intent = new Intent(this, LDUserProfileActivity.class);
		intent.putExtra("key_userid", notify.actorId);
		startActivity(intent);
	}
	
	private void startCommentListActivity(LDNotification notify){
		// Passes both the post id and the actor id to the comment list.
		Intent intent = new Intent(this, LDCommentListActivity.class);
		intent.putExtra("key_feedid", notify.contentId);
		intent.putExtra("key_userid", notify.actorId);
		startActivity(intent);
	}
	
	private void startMessageActivity(LDNotification notify){		
		Intent intent = new Intent(this, LDSendPersonalMsgActivity.class);
		intent.putExtra("friendid", notify.actorId);
		startActivity(intent);
	}

	@Override
	public boolean supportOffline() {
		return false;
	}
	
	
}
