/*
 * Pairs a message type tag with a payload of any type, alongside two notify tag constants.
 */
package com.pritabex.model;

public class LDNotify {
	public static final String TAG_NOTIFY_SHOEBOX_FEED_REMOVE = "tag_notify_shoebox_feed_remove";
	public static final String TAG_NOTIFY_FEED_REFRESH = "tag_notify_feed_refresh";
	
	public String msgType;
	public Object data;
}
