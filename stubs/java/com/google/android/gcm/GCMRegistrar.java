/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client helper library: a plain local
 * push registration, not the real library, with only the members the app calls. No network.
 * register() makes a registration id, stores it in the SharedPreferences file
 * "com.google.android.gcm.standin" (key "regId") and starts the app's own <package>.GCMIntentService
 * with a registration intent (ACTION_REGISTRATION, extra EXTRA_REGISTRATION_ID), which
 * GCMBaseIntentService hands to onRegistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	public static final String PREFS_NAME = "com.google.android.gcm.standin";
	public static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device passes. */
	public static void checkDevice(Context context) {
	}

	/** Checks nothing: the app's manifest declares GCMBroadcastReceiver and GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/** The stored id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "local-" + UUID.randomUUID().toString();
		prefs(context).edit().putString(KEY_REG_ID, regId).apply();

		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, intentServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	static String intentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
