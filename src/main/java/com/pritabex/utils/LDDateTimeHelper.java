package com.pritabex.utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date formatting for display.
 */
public class LDDateTimeHelper {

	/**
	 * The date and time in the device's locale and time zone, short style (e.g. "3/14/15 9:26 AM").
	 */
	public static String toDeviceDateTime(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}
}
