/*
 * Holds a group record parsed from JSON; it can also be Java-serialized.
 */
package com.pritabex.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LDGroup implements Serializable {

	private static final long serialVersionUID = -5116786505742752037L;
	public String groupId;
	public String userId;
	public String groupName;
	public int friendCount;
	
	public LDGroup(){
		
	}
	
	public LDGroup(JSONObject groupObject){
		// One try block covers all four keys, so a missing "name" also leaves friendCount at 0
		// even when "count" is present.
		try {
			this.groupId=groupObject.getString("id");
			this.userId=groupObject.getString("user_id");
			this.groupName=groupObject.getString("name");
			this.friendCount=groupObject.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
