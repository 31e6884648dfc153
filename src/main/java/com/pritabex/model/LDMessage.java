/*
 * Represents a chat message, either parsed from server JSON or created locally as the user's own
 * message, another person's message, or a status line.
 */
package com.pritabex.model;

import com.pritabex.utils.LDPrettyDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LDMessage {
	/**
	 * Package-private, unlike the other fields; code outside the package uses isMine() and
	 * setMine().
	 */
	boolean isMine;
	public String message;
	public boolean isStatusMessage;
	public String userId;
	public String receiptId;
	public Date messageDate;
	public long messageId;
	
	public LDMessage(){
		
	}
	
	/**
	 * Leaves isMine and isStatusMessage false; each key is parsed separately, and the date is read
	 * with the pattern yyyy-MM-dd HH:mm:ss.
	 */
	public LDMessage(JSONObject messageObject){
		try {
			this.userId=messageObject.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.messageId=messageObject.getLong("mid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.receiptId=messageObject.getString("recip_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.message=messageObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			this.messageDate=LDPrettyDate.getDateFromDateString(messageObject.getString("mdate"), "yyyy-MM-dd HH:mm:ss");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The two-argument constructors differ only in parameter order: (String, boolean) makes a
	 * normal message with the flag as isMine, while (boolean, String) sets the flag as
	 * isStatusMessage and never marks the message as mine.
	 */
	public LDMessage(String message,boolean isMine)
	{
		this.message = message;
		this.isMine = isMine;
		this.isStatusMessage = false;
	}
	
	public LDMessage(boolean isStatusMessage,String message)
	{
		this.message = message;
		this.isMine = false;
		this.isStatusMessage = isStatusMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public boolean isStatusMessage() {
		return isStatusMessage;
	}

	public void setStatusMessage(boolean isStatusMessage) {
		this.isStatusMessage = isStatusMessage;
	}
}
