/*
 * Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK 3.x: a
 * plain stand-in, not the real library; a cancelled login, permission step or dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
