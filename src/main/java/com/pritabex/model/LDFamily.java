/*
 * Holds one family entry parsed from JSON, with the relation code taken from the "id" key; each
 * key is read separately, so one missing key leaves only its field unset.
 */
package com.pritabex.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LDFamily {
	public int relation;
	public String userId;
	public String userName;
	
	public LDFamily(JSONObject familyObject){
		try {
			this.relation=familyObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userId=familyObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.userName=familyObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
	}
}
