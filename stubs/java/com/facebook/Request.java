/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x: a plain stand-in, not the real
 * library. Only the "me" request the app makes: executeAsync answers on the main looper, with the
 * local account (its id from Session's SharedPreferences) when the session is opened, else with
 * no user. No network.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public Session getSession() {
		return mSession;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (mSession != null && mSession.isOpened()) {
					final String id = Session.localUserId(mSession.getContext());
					user = new GraphUser() {
						@Override
						public String getId() {
							return id;
						}
					};
				}
				if (mCallback != null) {
					mCallback.onCompleted(user, new Response(Request.this));
				}
			}
		});
	}
}
