/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x: a plain stand-in, not
 * the real library. The app calls only onCreate, which makes sure there is an active Session (the
 * app reads Session.getActiveSession() in onActivityResult without a null check). The callback is
 * kept but not attached to any session: the app forwards no other lifecycle call to the helper.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(mActivity));
		}
	}
}
