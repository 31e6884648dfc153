/*
 * Holds a user's profile fields and persists them as separate keys in the private "com.pritabex"
 * SharedPreferences file. getInstance keeps one shared copy bound to the first Context it
 * receives. It reloads every field from that file on each call, so values saved by saveUserInfo
 * from any instance appear on the next call, while unsaved edits to the shared copy are
 * overwritten. The JSONObject constructor builds a detached copy from a server record, which a
 * caller can persist by passing a Context to saveUserInfo. The friend list lives in memory only
 * and is never written to the file.
 */
package com.pritabex.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile model. getInstance returns one shared copy kept in the "com.pritabex"
 * SharedPreferences file. The JSON and no-arg constructors make separate values that hold no
 * Context.
 */
public class LDUserInfo {		
	
	public String userName;
	public String userId;
	
	public String phone;
	public String pushId;
	public String picUrl;
	public String name;
	public String firstName;
	public String lastName;
	
	public String nameSpace;
	public String fbUserId;
	public String email;
	public String sex;
	
	public double lat;
	public double lng;
	
	public String bio;
	public String dateJoined;
	public String lastAct;
	
	public int notify;
	public int status;
	public int level;
	public int uninstalled;
	
	/**
	 * Shared copy returned by getInstance; created lazily and not reset anywhere in this class.
	 */
	private static LDUserInfo mUserInfo;
	/**
	 * Set only by the private constructor; loadUserInfo and clearUserInfo read it, so both need
	 * the instance that getInstance returns.
	 */
	private Context mContext;
	
	private ArrayList<LDFriend> mFriendList = new ArrayList<LDFriend>();
	
	public static LDUserInfo getInstance(Context context){
		
		// The first call builds the shared copy, which keeps this context; later calls use the
		// context only to find the existing copy and otherwise ignore it.
		if(mUserInfo == null){			
			mUserInfo = new LDUserInfo(context);
		}		
		
		// Runs even right after construction, so the first call reads the file twice, and every
		// later call refreshes from whatever was last saved.
		mUserInfo.loadUserInfo();
		
		return mUserInfo;
	}
	
	/**
	 * Gives an empty profile with null strings, zero numbers and no Context.
	 */
	public LDUserInfo(){
		
	}
	
	private LDUserInfo(Context context){
		mContext = context;
		loadUserInfo();
	}
	
	/**
	 * Each key is read in its own try, so a missing or mistyped key leaves only that field at its
	 * default (null for strings, 0 for numbers) while the rest still load; e.g. a record without
	 * "phone" gives phone == null with email still set.
	 */
	public LDUserInfo(JSONObject userInfo){
		try {
			this.userId = userInfo.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		try {
			this.fbUserId = userInfo.getString("fbid");
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		
		try {
			this.nameSpace = userInfo.getString("namespace");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.userName = userInfo.getString("uname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.name = userInfo.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		try {
			this.firstName = userInfo.getString("fname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.lastName = userInfo.getString("lname");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		try {
			this.email = userInfo.getString("email");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.phone = userInfo.getString("phone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			this.pushId = userInfo.getString("push_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.picUrl = userInfo.getString("pic");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.sex = userInfo.getString("sex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.lat = userInfo.getDouble("lat");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.lng = userInfo.getDouble("lng");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		try {
			this.bio = userInfo.getString("bio");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		try {
			this.dateJoined = userInfo.getString("date_joined");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.lastAct = userInfo.getString("last_act");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.notify = userInfo.getInt("notify");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		try {
			this.status = userInfo.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.level = userInfo.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.uninstalled = userInfo.getInt("uninstalled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a single boolean under "updatedprofile" in the same file; clearUserInfo and
	 * saveUserInfo do not touch it.
	 */
	public void updatedProfile(Context context, boolean bFlag){
		SharedPreferences spref = context.getSharedPreferences("com.pritabex", Context.MODE_PRIVATE);
		
		spref.edit().putBoolean("updatedprofile", bFlag).apply();
	}
	
	public boolean checkUpdatedProfile(Context context){
		SharedPreferences spref = context.getSharedPreferences("com.pritabex", Context.MODE_PRIVATE);
		
		// Returns false until updatedProfile has stored a value.
		return spref.getBoolean("updatedprofile", false);
	}
	
	/**
	 * Sets strings to "" and counters to 0, leaving lat, lng and the friend list as they are, then
	 * writes the result through the stored Context.
	 */
	public void clearUserInfo(){
		this.userId = "";
		this.userName = "";
		this.name = "";
		this.firstName = "";
		this.lastName = "";
		this.nameSpace = "";
		this.phone = "";
		this.picUrl = "";
		this.fbUserId = "";
		this.email = "";
		this.sex = "";
		this.bio = "";
		this.dateJoined = "";
		this.lastAct = "";
		this.notify = 0;
		this.status = 0;
		this.level = 0;
		this.uninstalled = 0;
		this.pushId = "";

		saveUserInfo(mContext);
	}
	
	/**
	 * Each key gets its own edit and apply. apply updates the in-memory preferences at once and
	 * writes to disk in the background, so a following loadUserInfo sees the new values. A null
	 * string, such as the JSON constructor leaves for a missing key, removes that key, and loading
	 * then returns "".
	 */
	public void saveUserInfo(Context context){
		
		SharedPreferences spref = context.getSharedPreferences("com.pritabex", Context.MODE_PRIVATE);
		
		spref.edit().putString("userId", userId).apply();
		spref.edit().putString("userName", userName).apply();
		spref.edit().putString("name", name).apply();
		spref.edit().putString("firstName", firstName).apply();
		spref.edit().putString("lastName", lastName).apply();
		spref.edit().putString("nameSpace", nameSpace).apply();
		spref.edit().putString("phone", phone).apply();
		spref.edit().putString("picUrl", picUrl).apply();
		spref.edit().putString("fbUserId", fbUserId).apply();
		spref.edit().putString("email", email).apply();
		spref.edit().putString("sex", sex).apply();
		// SharedPreferences has no double type, so coordinates are stored as decimal text; e.g.
		// 12.5 is stored as "12.5" and parses back to 12.5.
		spref.edit().putString("lat",String.valueOf(lat)).apply();
		spref.edit().putString("lng",String.valueOf(lng)).apply();
		spref.edit().putString("bio", bio).apply();
		spref.edit().putString("dateJoined", dateJoined).apply();
		spref.edit().putString("lastAct", lastAct).apply();
		spref.edit().putInt("notify", notify).apply();
		spref.edit().putInt("status", status).apply();
		spref.edit().putInt("level", level).apply();
		spref.edit().putInt("uninstalled", uninstalled).apply();		
		spref.edit().putString("pushId", pushId).apply();
	}
	
	/**
	 * Missing keys fall back to "" for strings, 0 for counters and "0" for coordinates, which
	 * parses to 0.0.
	 */
	private void loadUserInfo(){
		
		SharedPreferences spref = mContext.getSharedPreferences("com.pritabex", Context.MODE_PRIVATE);
				
		userId = spref.getString("userId", "");
		userName = spref.getString("userName", "");
		name = spref.getString("name", "");
		firstName = spref.getString("firstName", "");
		lastName = spref.getString("lastName", "");
		nameSpace = spref.getString("nameSpace", "");
		phone = spref.getString("phone", "");
		picUrl = spref.getString("picUrl", "");
		fbUserId = spref.getString("fbUserId", "");
		email = spref.getString("email", "");
		sex = spref.getString("sex", "");
		lat = Double.parseDouble(spref.getString("lat", "0"));
		lng = Double.parseDouble(spref.getString("lng", "0"));
		bio = spref.getString("bio", "");
		dateJoined = spref.getString("dateJoined", "");
		lastAct = spref.getString("lastAct", "");
		notify = spref.getInt("notify", 0);
		status = spref.getInt("status", 0);
		level = spref.getInt("level", 0);
		uninstalled = spref.getInt("uninstalled", 0);
		pushId = spref.getString("pushId", "");
	}
	
	/**
	 * Copies the entries into the held list, so later changes to the caller's list do not show
	 * here.
	 */
	public void setFriendList(ArrayList<LDFriend> friendList){		
		mFriendList.clear();
		mFriendList.addAll(friendList);
	}
	
	/**
	 * Returns the held list itself, so callers' edits change it directly.
	 */
	public ArrayList<LDFriend> getFriendList(){
		return mFriendList;
	}
}
