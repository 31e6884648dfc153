/*
 * Formats dates and durations for display. It parses date strings as UTC, maps zero-based month
 * indexes to short names and renders second counts as hh:mm:ss. It also labels the wrapped date's
 * age against the current clock in compact relative form. The two instance methods share one
 * elapsed-seconds bucketing and differ in the month suffix and the wording used for very recent
 * dates.
 */
package com.pritabex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LDPrettyDate {

	/**
	 * The moment whose age is measured, fixed by a constructor and defaulting to the time of
	 * construction.
	 */
	private Date date;
	
	public LDPrettyDate () {
		this(new Date());
	}
	
	public LDPrettyDate (Date date){
		this.date = date;
	}
	
	public static Date getDateFromDateString (String datestring, String dateFormat) {
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		Date date = null;
		// On a string that doesn't match the pattern, the stack trace is printed and null is
		// returned.
		try {
			date = df.parse(datestring);
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Index is zero-based (0 is Jan, 11 is Dec); any other value yields an empty string.
	 */
	public static String getMonthAbbreviation(int month) {
		return month == 0 ? "Jan" : month == 1 ? "Feb" : month == 2 ? "Mar" : month == 3 ? "Apr" : month == 4 ? "May" : month == 5 ? "June" : month == 6 ? "July" : month == 7 ? "Aug" : month == 8 ? "Sep" : month == 9 ? "Oct" : month == 10 ? "Nov" : month == 11 ? "Dec" : "";
	}
	
	public String toFeedTimeStampString() {
		long currentTime = (new Date()).getTime(); // in ms
	    long clipTime = date.getTime(); // in ms
	    // Integer division truncates to whole seconds. A future date gives a negative diff, which
	    // falls to the seconds branch and returns Now.
	    long diff = (currentTime - clipTime) / 1000; // in seconds
	    String what = "";
	    int amount = 0;
	 
	    // Buckets are tested largest first with strict greater-than, using 365-day years and
	    // 30-day months. For example, 100000 seconds passes the 86400 test and gives 1d, while
	    // exactly 60 seconds gives 60s.
	    if (diff > 60 * 60 * 24 * 365) {
	        what = "y"; // year
	        amount = (int) (diff / (60 * 60 * 24 * 365));
	    } else if (diff > 60 * 60 * 24 * 30) {
	        what = "m"; // month
	        amount = (int) (diff / (60 * 60 * 24 * 30));
	    } else if (diff > 60 * 60 * 24 * 7) {
	        what = "w"; // week
	        amount = (int) (diff / (60 * 60 * 24 * 7));
	    } else if (diff > 60 * 60 * 24) {
	        what = "d"; // day
	        amount = (int) (diff / (60 * 60 * 24));
	    } else if (diff > 60 * 60) {
	        what = "h"; // hour
	        amount = (int) (diff / (60 * 60));
	    } else if (diff > 60) {
	        what = "m"; // minute
	        amount = (int) (diff / (60));
	    } else {
	        what = "s"; // second
	        amount = (int) diff;
	        if (amount < 6) {
	    		return "Now";
	    	}
	    }
	 		
	 
	    return amount + what;	
		
	}
	
	public static String toRecordTimeString(int recordtime) {
		   // Example: 3725 gives 1 hour, then 125 seconds remain, giving 2 minutes and 5 seconds,
		   // so 01:02:05; hours aren't capped at 24.
		   int hrs = recordtime /3600;
		   int mins = (recordtime - hrs * 3600)/60;
		   int sec = recordtime - hrs * 3600 - mins*60;
	       return String.format ("%02d:%02d:%02d", hrs , mins, sec);
	}
	
	@Override
	public String toString() {
		long currentTime = (new Date()).getTime(); // in ms
	    long clipTime = date.getTime(); // in ms
	    long diff = (currentTime - clipTime) / 1000; // in seconds
	    String what = "";
	    int amount = 0;
	 
	    if (diff > 60 * 60 * 24 * 365) {
	        what = "y"; // year
	        amount = (int) (diff / (60 * 60 * 24 * 365));
	    } else if (diff > 60 * 60 * 24 * 30) {
	        what = "month";
	        amount = (int) (diff / (60 * 60 * 24 * 30));
	    } else if (diff > 60 * 60 * 24 * 7) {
	        what = "w"; // week
	        amount = (int) (diff / (60 * 60 * 24 * 7));
	    } else if (diff > 60 * 60 * 24) {
	        what = "d"; // day
	        amount = (int) (diff / (60 * 60 * 24));
	    } else if (diff > 60 * 60) {
	        what = "h"; // hour
	        amount = (int) (diff / (60 * 60));
	    } else if (diff > 60) {
	        what = "m"; // minute
	        amount = (int) (diff / (60));
	    } else {
	        what = "s"; // second
	        amount = (int) diff;
	        // Ages under six seconds, future dates included, read Just now.
	        if (amount < 6) {
	    		return "Just now";
	    	}
	    }
	 
		return amount + what;
	}
}
