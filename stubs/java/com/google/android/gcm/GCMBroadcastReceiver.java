/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client helper library: a
 * plain stand-in, not the real library. The receiver the app's manifest names: it starts the app's
 * <package>.GCMIntentService with the received intent (a push or a registration).
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, GCMRegistrar.intentServiceClassName(context));
		context.startService(service);
	}
}
