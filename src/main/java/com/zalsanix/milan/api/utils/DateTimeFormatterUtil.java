/*
 * Holds shared SimpleDateFormat patterns, plus getTimeLeft, which splits the time from now until
 * an end time in epoch milliseconds into hours, minutes and seconds.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeFormatterUtil {

	public static final SimpleDateFormat DATE_TIME_DB_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat READABLE_DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	public static final SimpleDateFormat READABLE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

	public static Long[] getTimeLeft(long endTime) {
		try {
			long nowTime = Calendar.getInstance().getTimeInMillis();
			// An end time at or before now falls through and returns {0,0,0}.
			if (endTime > nowTime) {
				long diff = endTime - nowTime;
				final long diffSeconds = (diff / 1000) % 60;
				final long diffMinutes = (diff / (60 * 1000)) % 60;
				// Example: a diff of 3,723,000 ms is 3723 s, giving seconds 3, minutes 62 % 60 =
				// 2, hours 1. Hours wrap at 24, so 25 hours left reads as 1.
				final long diffHours = (diff / (60 * 60 * 1000)) % 24;
				return new Long[] { diffHours, diffMinutes, diffSeconds };
			}
		} catch (Exception e) {
			Log.e("Get Time Left Error", e.getMessage());
		}

		return new Long[] { 0L, 0L, 0L };
	}
	
	
}
