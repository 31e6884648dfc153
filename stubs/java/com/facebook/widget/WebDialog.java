/*
 * Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x: a plain stand-in, not
 * the real library. The app request ("invite") dialog shows nothing and completes locally: show()
 * posts the completion to the main looper, with a "request" id when the session is opened, else
 * with a FacebookException. No network.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Random;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session mSession;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mSession = session;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mListener);
		}
	}

	private final Session mSession;
	private final OnCompleteListener mListener;

	private WebDialog(Session session, OnCompleteListener listener) {
		mSession = session;
		mListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (mSession != null && mSession.isOpened()) {
					Bundle values = new Bundle();
					values.putString("request", String.valueOf(1 + new Random().nextInt(Integer.MAX_VALUE - 1)));
					mListener.onComplete(values, null);
				} else {
					mListener.onComplete(null, new FacebookException("No open session"));
				}
			}
		});
	}
}
