/*
 * Receives push messages through the GCM client library, turns each into a status-bar notification
 * plus a short vibration, and reports this device's registration id to the server. registerToGcm,
 * called at app start from LDKonectaApp, either starts registration, whose result arrives later in
 * onRegistered, or sends the id already held. Both paths keep the id in the application object's
 * registrationId field. Both set its updateRegistrationId flag only after the server answers with
 * success, so later calls here and in LDMainActivity skip a resend once it has gone through.
 * onMessage hands each push to the main thread, where its type extra picks one of four
 * notification builders.
 */
package com.pritabex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.pritabex.feeds.LDCommentListActivity;
import com.pritabex.feeds.LDFeedDetailActivity;
import com.pritabex.message.LDSendPersonalMsgActivity;
import com.pritabex.model.LDUserInfo;
import com.pritabex.profile.LDUserProfileActivity;
import com.pritabex.utils.LDApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class GCMIntentService extends GCMBaseIntentService {
    public GCMIntentService() 
    {
    	Log.d("gCM","started");
    }
 
    /**
     * Supplies the sender id list the base class works with; registerToGcm passes the same literal
     * to GCMRegistrar.register, so the two must stay equal.
     */
    @Override
    protected String[] getSenderIds(Context context) 
    {
    String[] SENDER_ID = new String[1];
    SENDER_ID[0] = "YOUR_GCM_SENDER_ID"; 
 
      return SENDER_ID;
 
    }
 
    @Override
    protected void onError(Context context, String errorId) {
    	 Log.d("serviceeeee", errorId);
    }
    /**
     * Called on the base class's worker thread; the body is posted to the main looper so building
     * notifications and vibrating happen on the UI thread, and this method returns before they
     * run.
     */
    @Override
    protected void onMessage(final Context aContext, final Intent aIntent) {
    	Handler h = new Handler(Looper.getMainLooper());
    	h.post(new Runnable() {
			
			@Override
			public void run() {
				String message = aIntent.getStringExtra("message");
				String ticker = aIntent.getStringExtra("ticker");
				String title = aIntent.getStringExtra("title");
				String subtitle = aIntent.getStringExtra("subtitle");
				String user_id = aIntent.getStringExtra("user_id");		
				String type = aIntent.getStringExtra("type");
		        // content_id arrives as a decimal string and is passed on as the feed id; with the
		        // extra absent it stays 0, while "42" becomes 42L.
		        long content_id=0;
		        String contentIdExtra= aIntent.getStringExtra("content_id"); 
		        if(aIntent.hasExtra("content_id")){
		        	content_id=Long.parseLong(contentIdExtra); 
		        }
				// A push without a "message" or "type" extra is dropped. A type outside the values
				// below posts nothing and does not vibrate.
				if(message!=null && type!=null){			
					// Each type posts under its own fixed notification id, so a new push replaces
					// only the shown notification of the same type: message 1003, request 1004,
					// like and group 1002, comment 1001.
					if(type.equals("message")){
						showMessageNotification(title, subtitle, ticker, message, user_id);
						makeVibration(aContext);
					}
					else if(type.equals("request")) {
						// content_id is passed along here, but the profile intent built for this
						// type carries only user_id.
						showFriendRequestNotification(title, subtitle, ticker, message, user_id, content_id);
						makeVibration(aContext);
					}
					else if(type.equals("like") || type.equals("group")) {
						// "like" and "group" share one builder and one notification id, so a group
						// push replaces a shown like notification and the reverse.
						showLikeNotification(title, subtitle, ticker, message, user_id, content_id);
						makeVibration(aContext);
					}
					else if(type.equals("comment")) {
						showCommentNotification(title, subtitle, ticker, message, user_id, content_id);
						makeVibration(aContext);
					}
				}
		          
			}
		});
 
   }
   /**
    * Vibrates for 300 ms through the system vibrator service, which requires the VIBRATE
    * permission.
    */
   private static void makeVibration(Context context){
	   Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	   v.vibrate(300);
   }
   /**
    * Opens the comment list for the feed item, with feed_id under key_feedid and the sender under
    * key_userid.
    */
   private void showCommentNotification(String title, String subtitle, String ticker, String message, String user_id, long feed_id){
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(title)
	            .setSubText(subtitle)
	            .setTicker(ticker)
	            .setContentText(message);
    	Intent resultIntent = new Intent(this, LDCommentListActivity.class);
    	resultIntent.putExtra("key_feedid", feed_id);
    	resultIntent.putExtra("key_userid", user_id);
    	// The pending intent starts a task stack made of LDMainActivity's parent chain with
    	// resultIntent on top, not a lone activity.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addParentStack(LDMainActivity.class);
    	stackBuilder.addNextIntent(resultIntent);
    	// With request code 0 and FLAG_UPDATE_CURRENT, a later notification whose intent targets
    	// the same activity reuses the existing PendingIntent but replaces its extras, so the
    	// shown notification opens the newest item.
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
	    mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.notify(1001, mBuilder.build()); 	
   }
   private void showLikeNotification(String title, String subtitle, String ticker, String message, String user_id, long feed_id){
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(title)
	            .setSubText(subtitle)
	            .setTicker(ticker)
	            .setContentText(message);
    	// Opens the feed detail for content_id; user_id is not put on this intent.
    	Intent resultIntent = new Intent(this, LDFeedDetailActivity.class);
    	resultIntent.putExtra("key_feedid", feed_id);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addParentStack(LDMainActivity.class);
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
	    mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.notify(1002, mBuilder.build()); 	
   }
   private void showMessageNotification(String title, String subtitle, String ticker, String message, String user_id){
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(title)
	            .setSubText(subtitle)
	            .setTicker(ticker)
	            .setContentText(message);

    	// Opens the personal message screen with the sender as friendid; this type has no content
    	// id.
    	Intent resultIntent = new Intent(this, LDSendPersonalMsgActivity.class);
    	resultIntent.putExtra("friendid", user_id);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addParentStack(LDMainActivity.class);
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
	    mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.notify(1003, mBuilder.build()); 	
   }
   private void showFriendRequestNotification(String title, String subtitle, String ticker, String message, String user_id, long content_id){
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(title)
	            .setSubText(subtitle)
	            .setTicker(ticker)
	            .setContentText(message);

    	Intent resultIntent = new Intent(this, LDUserProfileActivity.class);
    	resultIntent.putExtra("key_userid", user_id);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addParentStack(LDMainActivity.class);
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	
    	mBuilder.setContentIntent(resultPendingIntent);
	    mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Fixed id 1004, so a new friend request notification replaces the previous one.
    	mNotificationManager.notify(1004, mBuilder.build()); 	
   }
   /**
    * Called by the base class once registration finishes. The id is taken only when it is non-null
    * and either none is held yet or it differs from the held one; a repeat of the same id does
    * nothing.
    */
   @Override
	protected void onRegistered(final Context context, String regId) {
    	// The cast requires the application object to be an LDKonectaApp, otherwise
    	// ClassCastException.
    	final LDKonectaApp app = (LDKonectaApp)context.getApplicationContext();
		if (regId != null && app.registrationId == null || regId != null && !app.registrationId.equals(regId)) {
			app.registrationId = regId;
			// An empty id is still stored in the field but is never sent.
			if (app.registrationId != null && !app.registrationId.equals("")) {		
				//And here, send the registration ID to your server
				LDApiClient apiClient = new LDApiClient();
				LDUserInfo userInfo = LDUserInfo.getInstance(this);
				// Sent only for a logged-in user (non-empty userId) and only while
				// updateRegistrationId is false. The flag turns true on success alone, so a failed
				// request leaves it false, and LDMainActivity.updateRegistrationId or the next
				// process start tries again.
				if (userInfo.userId != null && !userInfo.userId.equals("") && !app.updateRegistrationId) {
					apiClient.updatePushRegistrationId(userInfo.userId, regId, new AsyncHttpResponseHandler(){

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] body) {
							String strbody = new String(body);
							app.updateRegistrationId = true;
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] body, Throwable error) {
							
						}
						
					});
				}
			}
		}
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}
	
	/**
	 * Entry point from LDKonectaApp.initData. Without a registration, checkDevice and
	 * checkManifest throw if GCM cannot be used on this device or app, and register only starts
	 * the request, with the id reaching onRegistered later. When already registered, the stored id
	 * is read and sent at once under the same rules as in onRegistered.
	 */
	public static void registerToGcm(final Context context) {
		
		if (!GCMRegistrar.isRegistered(context)) {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		} else {
			final LDKonectaApp app = (LDKonectaApp)context.getApplicationContext();
			// An empty string here means no id is stored, and the check below then skips the send.
			app.registrationId = GCMRegistrar.getRegistrationId(context);
			if (app.registrationId != null && !app.registrationId.equals("")) {		
				//And here, send the registration ID to your server
				LDApiClient apiClient = new LDApiClient();
				LDUserInfo userInfo = LDUserInfo.getInstance(app);
				if (userInfo.userId != null && !userInfo.userId.equals("") && !app.updateRegistrationId) {
					apiClient.updatePushRegistrationId(userInfo.userId, app.registrationId, new AsyncHttpResponseHandler(){

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] body) {
							String strbody = new String(body);
							app.updateRegistrationId = true;
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] body, Throwable error) {
							
						}
						
					});
				}
			}		}

	}
}
