/*
 * Shared constants for the app: back-stack and observer tag strings, numeric relation codes,
 * action indexes and configuration values.
 */
package com.pritabex.model;

public class LDCommon {
	public static final String TAG_BACKSTACK_USER = "profile";
	public static final String TAG_BACKSTACK_FRIEND = "friend";
	public static final String TAG_BACKSTACK_FEED = "feed";
	public static final String TAG_BACKSTACK_MESSAGE = "msg";
	/**
	 * Relation codes 1 to 11; LDFriend.getRelationImageResourceByRelation maps only 1 to 8 to an
	 * icon and returns 0 for 9, 10 and 11, so a code needs its own branch there to get an icon.
	 */
	public static final int RELATION_FRIEND = 1;
	public static final int RELATION_MOTHER = 2;
	public static final int RELATION_FATHER = 3;
	public static final int RELATION_BROTHER = 4;
	public static final int RELATION_SISTER = 5;
	public static final int RELATION_GRANDMA = 6;
	public static final int RELATION_GRANDPA = 7;
	public static final int RELATION_OTHER = 8;
	public static final int RELATION_SPOUSE = 9;
	public static final int RELATION_GRANDCHILD = 10;
	public static final int RELATION_CHILD = 11;

	/**
	 * Observer tags are plain strings, so each must stay distinct from the others to keep the
	 * refresh events apart.
	 */
	public static final String TAG_OBSERVER_REFRESHCOMMENT="tag_observer_refresh_comment";
	public static final String TAG_OBSERVER_REFRESH_PROFILE="tag_observer_refresh_profile";
	public static final String TAG_OBSERVER_REFRESH_FEEDS ="tag_observer_refresh_feeds";
	public static final String TAG_OBSERVER_REFRESH_FRIEND ="tag_observer_refresh_friend";
	public static final String TAG_OBSERVER_REFRESH_ACTION ="tag_observer_refresh_action";
	
	/**
	 * Consecutive indexes 0 to 2 for the three actions.
	 */
	public final static int INDEX_ACTION_ADDSHOEBOX = 0;
	public final static int INDEX_ACTION_ADDPHOTO = 1;
	public final static int INDEX_ACTION_DONE = 2;
	
	public static final String GCM_APPID ="YOUR_GCM_SENDER_ID";
	public static final String APP_KEY="YOUR_APP_KEY";
	public static final int COUNT_SHOWFRIEND=3;
	public static final String MINT_API_KEY="YOUR_MINT_API_KEY";
}
