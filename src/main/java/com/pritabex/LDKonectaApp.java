/*
 * Application object that sets up the shared image loader and starts push registration when the
 * process starts. It also holds the push state that GCMIntentService and LDMainActivity read and
 * write: registrationId is the id in use, and updateRegistrationId turns true once the server has
 * accepted it, lasting only for this process.
 */
package com.pritabex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class LDKonectaApp extends Application {
	public String registrationId;
	public boolean updateRegistrationId = false;
	private String phoneNumber;
	@Override
	public void onCreate() {
		super.onCreate();
		initData();
	}
	public void saveRegistrationId(Context context,String regId){
		// Every preference here, and LDMainActivity's "firstrunning" flag, share the
		// "com.pritabex" file, so key names must stay distinct.
		SharedPreferences prefs = context.getSharedPreferences("com.pritabex", MODE_PRIVATE);
		prefs.edit().putString("regid", regId).apply();
	}
	/**
	 * Returns an empty string when no id has been saved.
	 */
	public String getRegistrationId(Context context){
		SharedPreferences prefs = context.getSharedPreferences("com.pritabex", MODE_PRIVATE);
		return prefs.getString("regid", "");
	}
	/**
	 * Returns 0 when nothing has been saved.
	 */
	public int getCurrentActionIndex(Context context){
		SharedPreferences prefs = context.getSharedPreferences("com.pritabex", MODE_PRIVATE);
		return prefs.getInt("actionindex", 0);
	}
	public void saveCurrentActionIndex(Context context, int index){
		SharedPreferences prefs = context.getSharedPreferences("com.pritabex", MODE_PRIVATE);
		prefs.edit().putInt("actionindex", index).apply();
	}
	/**
	 * ImageLoader.init has to happen before any image load, and calling it from onCreate puts it
	 * ahead of every activity. LIFO loads the most recently requested images first, and the thread
	 * priority works out to NORM_PRIORITY - 2 = 3.
	 */
	private void initData(){
		//init universal image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	     .threadPriority(Thread.NORM_PRIORITY - 2)
	     .denyCacheImageMultipleSizesInMemory()
	     .tasksProcessingOrder(QueueProcessingType.LIFO)
	     .writeDebugLogs()
	     .build();
		 ImageLoader.getInstance().init(config);
		//register to gcm
		 registerGCM();
	}
	public void registerGCM(){
		GCMIntentService.registerToGcm(this);
	}
	/**
	 * Reads the line number fresh on each call and needs the READ_PHONE_STATE permission; the
	 * platform may return null or an empty string.
	 */
	public String getPhoneNumber(){
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = tMgr.getLine1Number();
		return phoneNumber;
	}
}
