/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x: a plain stand-in, not
 * the real library; the local account as the "me" request answers it.
 */
package com.facebook.model;

public interface GraphUser {
	String getId();
}
