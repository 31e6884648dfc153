/*
 * Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x: a plain stand-in, not
 * the real library; it only logs locally.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
	}
}
