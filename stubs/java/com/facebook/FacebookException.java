/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x: a plain stand-in, not
 * the real library.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
