/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: a plain stand-in, not the real
 * library; it only tells which request it answers.
 */
package com.facebook;

public class Response {
	private final Request mRequest;

	Response(Request request) {
		mRequest = request;
	}

	public Request getRequest() {
		return mRequest;
	}
}
