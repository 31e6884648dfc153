/*
 * Represents a friend or contact entry, built from server JSON, copied from another LDFriend, or
 * rebuilt from a Parcel. The JSON constructor fills each field from its own key and ignores
 * missing ones, while writeToParcel and readFromParcel must list the fields in the same order. A
 * static helper maps relation codes from LDCommon to drawable resources.
 */
package com.pritabex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pritabex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LDFriend implements Parcelable {
	public String userId;
	public String friendId;
	public String friendImageUrl;
	public int friendRelation;
	public String friendName;
	public String dateTime;
	public String feedImageUrl;
	public int index;
	public int gender;
	public String fbId;
	public double distance;
	public int friendType;
	public String phoneNumber;
	public int messageCount;
	public String photoUri;
	public String contactId;
	public int requestSent;
	public boolean userFromContact=false;
	public int friendRelationType;
	
	public LDFriend() {

	}

	/**
	 * Failures are swallowed key by key, so absent keys leave fields at null, 0 or 0.0.
	 */
	public LDFriend(JSONObject friendObject) {
		try {
			this.userId = friendObject.getString("user_id");
		} catch (JSONException e) {

		}
		try {
			this.friendId = friendObject.getString("friend");
		} catch (JSONException e) {

		}
		try {
			this.fbId = friendObject.getString("fbid");
		} catch (JSONException e) {

		}
		try {
			this.friendImageUrl = friendObject.getString("pic");
		} catch (JSONException e) {

		}
		try {
			this.friendName = friendObject.getString("name");
		} catch (JSONException e) {

		}
		try {
			this.distance = friendObject.getDouble("distance");
		} catch (JSONException e) {

		}
		try {
			this.phoneNumber = friendObject.getString("phone");
		} catch (JSONException e) {

		}
		try {
			// The message count arrives as text; an empty string leaves it at 0, while non-numeric
			// text makes Integer.parseInt throw a NumberFormatException, which is not a
			// JSONException and so leaves the constructor.
			String mcount = friendObject.getString("mcount");
			if(mcount!=null && !mcount.equals("")){
				this.messageCount = Integer.parseInt(mcount);
			}
		} catch (JSONException e) {

		}
		
		try {
			// The same "friend" key read above as friendId is read again as an int; org.json
			// converts numeric text, so "2" gives both "2" and 2, while non-numeric text leaves
			// this field at 0.
			this.friendRelationType = friendObject.getInt("friend");

		} catch (JSONException e) {

		}
		
		try {
			this.friendRelation = friendObject.getInt("relate");

		} catch (JSONException e) {

		}
		
	}
	
	/**
	 * Copies the listed fields one by one; fields not listed keep their initial values in the
	 * copy.
	 */
	public LDFriend(LDFriend friend){
		this.userId=friend.userId;
		this.friendId=friend.friendId;
		this.friendImageUrl=friend.friendImageUrl;
		this.friendRelation=friend.friendRelation;
		this.friendName=friend.friendName;
		this.dateTime=friend.dateTime;
		this.feedImageUrl=friend.feedImageUrl;
		this.index=friend.index;
		this.gender=friend.gender;
		this.fbId=friend.fbId;
		this.distance=friend.distance;
		this.friendType=friend.friendType;
		this.phoneNumber=friend.phoneNumber;
		this.messageCount=friend.messageCount;
		this.friendRelationType=friend.friendRelationType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match readFromParcel field for field, since a Parcel stores values
		// by position, not by name.
		dest.writeString(userId);
		dest.writeString(friendId);
		dest.writeString(friendImageUrl);
		dest.writeInt(friendRelation);
		dest.writeString(friendName);
		dest.writeString(dateTime);
		dest.writeString(feedImageUrl);
		dest.writeInt(index);
		dest.writeInt(gender);
		dest.writeString(fbId);
		dest.writeDouble(distance);
		dest.writeInt(friendType);
		dest.writeString(phoneNumber);
		dest.writeInt(messageCount);
		dest.writeInt(friendRelationType);
	}
	
	public static final Parcelable.Creator<LDFriend> CREATOR = new Parcelable.Creator<LDFriend>() {
		public LDFriend createFromParcel(Parcel in) {
			return new LDFriend(in);
		}

		public LDFriend[] newArray(int size) {
			return new LDFriend[size];
		}
	};

	public LDFriend(Parcel in)
	{
		readFromParcel(in);
	}
	
	private void readFromParcel(Parcel in)
	{
		userId=in.readString();
		friendId=in.readString();
	    friendImageUrl=in.readString();
	    friendRelation=in.readInt();
	    friendName=in.readString();
	    dateTime=in.readString();
	    feedImageUrl=in.readString();
	    index=in.readInt();
	    gender=in.readInt();
	    fbId=in.readString();
	    distance=in.readDouble();
	    friendType=in.readInt();
	    phoneNumber=in.readString();
	    messageCount=in.readInt();
	    friendRelationType=in.readInt();
	}
	
	/**
	 * Returns a drawable id for relation codes 1 to 8 from LDCommon, and 0 for any other value,
	 * including 9, 10 and 11.
	 */
	public static int getRelationImageResourceByRelation(int relation){
		if(relation==LDCommon.RELATION_FRIEND){
			return R.drawable.ico_profile_friend;
		}
		if(relation==LDCommon.RELATION_MOTHER){
			return R.drawable.ico_profile_mother;
		}
		if(relation==LDCommon.RELATION_FATHER){
			return R.drawable.ico_profile_father;
		}
		if(relation==LDCommon.RELATION_BROTHER){
			return R.drawable.ico_profile_brother;
		}
		if(relation==LDCommon.RELATION_SISTER){
			return R.drawable.ico_profile_sister;
		}
		if(relation==LDCommon.RELATION_GRANDMA){
			return R.drawable.ico_profile_grandma;
		}
		if(relation==LDCommon.RELATION_GRANDPA){
			return R.drawable.ico_profile_grandfathrer;
		}
		if(relation==LDCommon.RELATION_OTHER){
			return R.drawable.ico_profile_other;
		}
		return 0;
	}
}
