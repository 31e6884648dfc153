/*
 * Holds one comment on a content item, filled from JSON keys that differ from the field names
 * (comid, cid, user_id, uname, comment, cdate). Each key is read in its own try block, so a
 * missing key leaves only that field at null or 0 and prints a stack trace.
 */
package com.pritabex.model;

import com.pritabex.utils.LDPrettyDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LDComment {
	public long commentId;
	public String userId;
	public long contentId;
	public String userName;
	public String comment;
	public Date createdDate;
	
	public LDComment(){
		
	}
	
	public LDComment(JSONObject commentObject){
		try {
			this.commentId = commentObject.getLong("comid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.contentId = commentObject.getLong("cid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userId = commentObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userName = commentObject.getString("uname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.comment = commentObject.getString("comment");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The date text is parsed with the pattern yyyy-MM-dd HH:mm:ss; the catch here only
			// covers a missing cdate key.
			this.createdDate = LDPrettyDate.getDateFromDateString(commentObject.getString("cdate"), "yyyy-MM-dd HH:mm:ss");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
