/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of the GCM client helper library: a plain
 * stand-in, not the real library. An IntentService whose worker thread hands a registration intent
 * to onRegistered (or onError when it carries an error instead of an id) and a message intent
 * (action com.google.android.c2dm.intent.RECEIVE, extras as pushed) to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				onRegistered(this, regId);
			} else if (error != null) {
				onError(this, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}
}
