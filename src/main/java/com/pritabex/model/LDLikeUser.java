/*
 * Holds a user who liked a post, read from the JSON keys user_id, name, upic, friend and relate,
 * each in its own try block, so one missing key leaves only that field at null or 0.
 */
package com.pritabex.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LDLikeUser {
	public String userId;
	public String userName;
	public String userPic;
	public int friend;
	public int relation;
	
	public LDLikeUser(){
		
	}
	
	public LDLikeUser(JSONObject likeUserObject){
		try {
			this.userId=likeUserObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userName=likeUserObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userPic=likeUserObject.getString("upic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.friend=likeUserObject.getInt("friend");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.relation=likeUserObject.getInt("relate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
