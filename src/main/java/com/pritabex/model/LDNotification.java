/*
 * Holds one notification parsed from JSON, with each key read in its own try block, so a missing
 * key leaves only its field at null or 0 and prints a stack trace.
 */
package com.pritabex.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LDNotification {

	/**
	 * Not filled by the JSON constructor, so it stays null unless assigned directly.
	 */
	public String link;
	public String notificationId;		//	id
	public long contentId;				//	cid
	public String userId;				// user_id
	public String userName;				// uname
	public String actorId;				// actor_id
	public String message;
	public String type;
	public String thumbnailUrl;
	
	public LDNotification()
	{
		
	}
	
	public LDNotification(JSONObject notificationObject){
		
		try {
			this.notificationId=notificationObject.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.userId=notificationObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		try {
			this.userName=notificationObject.getString("uname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		try {
			this.actorId=notificationObject.getString("actor_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		try {
			this.message=notificationObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		try {
			// The thumbnail comes from the "pic" key, and the type below from "ntype".
			this.thumbnailUrl=notificationObject.getString("pic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.contentId=notificationObject.getLong("cid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.type=notificationObject.getString("ntype");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
