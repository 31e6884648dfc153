/*
 * Represents one feed post, built either from a server JSON object or from an Android Parcel. The
 * JSON constructor reads top-level keys directly, decodes the nested "data" text as a second JSON
 * object for the post body and poster details, and turns "comment_list" into LDComment objects.
 * writeToParcel and readFromParcel form a pair whose field order must stay identical, and CREATOR
 * is what the platform calls to rebuild instances.
 */
package com.pritabex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pritabex.utils.LDPrettyDate;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDFeed implements Parcelable{
	public long contentId;
	public String userId;
	/**
	 * Starts as an empty string, so a missing "type" key leaves it non-null.
	 */
	public String type="";
	public String dataText;
	public String dataPic;
	public String dataVideo;
	public int likes;
	public boolean liked;
	public String dataUserId;
	public String dataName;
	public String dataUpic;
	public Date dataDate;
	public String gender;
	public int feedType;
	public int relation;
	
	public int commentCount;
	public int shoebox;
	/**
	 * Created with every instance, including parcel-built ones, so it is never null and stays
	 * empty when "comment_list" is missing or unparseable.
	 */
	public ArrayList<LDComment> commentList=new ArrayList<LDComment>();
	
	public LDFeed(){
		
	}
	
	/**
	 * Every key is read in its own try block and most failures are silently ignored, so a partial
	 * object still yields a feed with 0, false or null in the missing fields.
	 */
	public LDFeed(JSONObject feedObject){
		try {
			this.contentId = feedObject.getLong("cid");
		} catch (JSONException e) {
		}
		try {
			this.userId = feedObject.getString("user_id");
		} catch (JSONException e) {
		}
		try {
			this.type = feedObject.getString("type");
		} catch (JSONException e) {
		}
		String dataString;
		try {
			// getString also returns the text of a nested object, so "data" may arrive either as a
			// JSON string or as an object, and both are reparsed below.
			dataString = feedObject.getString("data");
		} catch (JSONException e) {
			dataString=null;
			e.printStackTrace();
		}
		// If "data" is absent or not valid JSON, all the data* fields stay null.
		if(dataString!=null){
			JSONObject dataObject;
			try {
				dataObject=new JSONObject(dataString);
			} catch (JSONException e) {
				dataObject=null;
				e.printStackTrace();
			}
			if(dataObject!=null){
				
				try {
					this.dataText = dataObject.getString("text");
				} catch (JSONException e) {
				}
				try {
					this.dataUserId = dataObject.getString("user_id");
				} catch (JSONException e) {
				}
				try {
					this.dataName = dataObject.getString("name");
				} catch (JSONException e) {
				}
				try {
					this.dataUpic=dataObject.getString("upic");
				} catch (JSONException e) {
				}
				try {
					this.dataPic = dataObject.getString("pic");
				} catch (JSONException e) {
				}
				try {
					this.dataVideo = dataObject.getString("vid");
				} catch (JSONException e) {
				}
			}
		}
		
		try {
			this.dataDate = LDPrettyDate.getDateFromDateString(feedObject.getString("cdate"), "yyyy-MM-dd HH:mm:ss");
		} catch (JSONException e) {
		}
		try {
			this.gender=feedObject.getString("sex");
		} catch (JSONException e) {
		}
		try {
			this.relation=feedObject.getInt("relate");
		} catch (JSONException e) {
		}
		try {
			this.commentCount=feedObject.getInt("comments");
		} catch (JSONException e) {
		}
		try {
			this.shoebox=feedObject.getInt("shoebox");
		} catch (JSONException e) {
		}
		// Each element becomes an LDComment, whose constructor swallows its own key errors; only a
		// non-object element stops the loop, keeping the comments already added. For example, [c1,
		// 5, c2] keeps c1 only.
		try{
			String commentString=feedObject.getString("comment_list");
			JSONArray commentArray=new JSONArray(commentString);
			for(int j=0;j<commentArray.length();j++){
				JSONObject commentObject=commentArray.getJSONObject(j);
				LDComment comment=new LDComment(commentObject);
				commentList.add(comment);
			}
		}catch(JSONException e){
		}
		
		try {
			this.likes = feedObject.getInt("likes");
		} catch (JSONException e) {
		}
		try {
			this.liked = feedObject.getBoolean("liked");
		} catch (JSONException e) {
		}
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes must follow exactly the order in which readFromParcel reads; adding or moving a
		// field here without the same change there shifts every later value.
		dest.writeLong(contentId);
		dest.writeString(userId);
		dest.writeString(type);
		dest.writeString(dataText);
		dest.writeString(dataUserId);
		dest.writeString(dataName);
		dest.writeString(dataUpic);
		dest.writeSerializable(dataDate);
		dest.writeString(dataPic);
		dest.writeString(dataVideo);
		dest.writeString(gender);
		dest.writeInt(feedType);
		dest.writeInt(relation);
		dest.writeInt(commentCount);
		dest.writeInt(shoebox);
	}
	
	public static final Parcelable.Creator<LDFeed> CREATOR = new Parcelable.Creator<LDFeed>() {
        public LDFeed createFromParcel(Parcel in) {
            return new LDFeed(in);
        }

        public LDFeed[] newArray(int size) {
            return new LDFeed [size];
        }
    };
    
    public LDFeed(Parcel in) {
        readFromParcel(in);
    }
    
    private void readFromParcel(Parcel in)
    {
    	contentId=in.readLong();
    	userId=in.readString();
    	type=in.readString();
    	dataText=in.readString();
    	dataUserId=in.readString();
    	dataName=in.readString();
    	dataUpic=in.readString();
    	dataDate=(Date)in.readSerializable();
    	dataPic=in.readString();
    	dataVideo=in.readString();
    	gender=in.readString();
    	feedType=in.readInt();
    	relation=in.readInt();
    	commentCount=in.readInt();
    	shoebox=in.readInt();
    }
}
