/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x: a plain local sign-in, not the
 * real library, with only the members the app calls. No network. A login "opens" the session for
 * a local account kept in the app's SharedPreferences file "com.facebook.standin": "user_id" (made
 * once, on the first login, unless already there) and "access_token" (made at login when none is
 * stored, removed by closeAndClearTokenInformation).
 *
 * Each login or permission step starts an activity for result with the action ACTION_LOGIN and
 * the asked permissions in EXTRA_PERMISSIONS (nothing answers it on its own: under Robolectric a
 * test hands the result back). The step finishes when its result reaches onActivityResult:
 * RESULT_OK grants the permissions (a login opens the session), any other code cancels.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class Session {
	public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	/** Request code of the login step. */
	public static final int LOGIN_REQUEST_CODE = 0xFB;

	public static final String PREFS_NAME = "com.facebook.standin";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_PERMISSIONS = "permissions";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final Activity mActivity;
		private final List<String> mPermissions;
		private int mRequestCode = LOGIN_REQUEST_CODE;
		private StatusCallback mCallback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	private static Session sActiveSession;

	private final Context mContext;
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	// The step waiting for its activity result: its request code and the permissions it asks for.
	private int mPendingRequestCode;
	private List<String> mPendingPermissions;

	public Session(Context context) {
		mContext = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Reuses the active session unless there is none or it is closed. An opened session answers
	 * the callback at once; otherwise the login step starts. allowLoginUI is not looked at (the
	 * app always passes true).
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = sActiveSession;
		if (session == null || session.isClosed()) {
			session = new Session(activity);
			setActiveSession(session);
		}
		if (callback != null) {
			session.mCallbacks.add(callback);
		}
		if (session.isOpened()) {
			if (callback != null) {
				callback.call(session, session.mState, null);
			}
		} else {
			session.setState(SessionState.OPENING, null);
			session.startStep(activity, LOGIN_REQUEST_CODE, permissions);
		}
		return session;
	}

	/** Opens the stored token, with no login step; null when no token is stored. */
	public static Session openActiveSessionFromCache(Context context) {
		SharedPreferences prefs = prefs(context);
		String token = prefs.getString(KEY_ACCESS_TOKEN, null);
		if (token == null) {
			return null;
		}
		Session session = new Session(context);
		session.mAccessToken = token;
		String permissions = prefs.getString(KEY_PERMISSIONS, "");
		if (permissions.length() > 0) {
			session.mPermissions.addAll(Arrays.asList(permissions.split(",")));
		}
		session.mState = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mPendingPermissions == null || requestCode != mPendingRequestCode) {
			return false;
		}
		List<String> asked = mPendingPermissions;
		mPendingPermissions = null;
		boolean login = mState == SessionState.OPENING;

		if (resultCode != Activity.RESULT_OK) {
			setState(login ? SessionState.CLOSED_LOGIN_FAILED : mState,
					new FacebookOperationCanceledException("Login cancelled"));
			return true;
		}

		SharedPreferences prefs = prefs(mContext);
		if (login) {
			localUserId(mContext);
			mAccessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
			if (mAccessToken == null) {
				mAccessToken = UUID.randomUUID().toString();
			}
		}
		for (String permission : asked) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		prefs.edit().putString(KEY_ACCESS_TOKEN, mAccessToken)
				.putString(KEY_PERMISSIONS, TextUtils.join(",", mPermissions)).apply();
		setState(login ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
		return true;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session is not open");
		}
		if (request.mCallback != null) {
			mCallbacks.add(request.mCallback);
		}
		startStep(request.mActivity, request.mRequestCode, request.mPermissions);
	}

	public void closeAndClearTokenInformation() {
		prefs(mContext).edit().remove(KEY_ACCESS_TOKEN).remove(KEY_PERMISSIONS).apply();
		mAccessToken = null;
		mPermissions.clear();
		mPendingPermissions = null;
		setState(SessionState.CLOSED, null);
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** The local account's id, made and stored on first use. */
	static String localUserId(Context context) {
		SharedPreferences prefs = prefs(context);
		String id = prefs.getString(KEY_USER_ID, null);
		if (id == null) {
			id = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L));
			prefs.edit().putString(KEY_USER_ID, id).apply();
		}
		return id;
	}

	Context getContext() {
		return mContext;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void startStep(Activity activity, int requestCode, List<String> permissions) {
		mPendingRequestCode = requestCode;
		mPendingPermissions = new ArrayList<String>(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, requestCode);
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, exception);
		}
	}
}
