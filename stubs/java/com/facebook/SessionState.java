/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: a plain stand-in, not the
 * real library; the states the local Session stand-in goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED(false, false),
	OPENING(false, false),
	OPENED(true, false),
	OPENED_TOKEN_UPDATED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean mOpened;
	private final boolean mClosed;

	SessionState(boolean opened, boolean closed) {
		mOpened = opened;
		mClosed = closed;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public boolean isClosed() {
		return mClosed;
	}
}
