/*
 * Turns a server timestamp into a coarse "N units ago" phrase, shifting the device clock by the
 * stored offset first; getServerTimeIntervalString picks the unit and getAgoString builds the
 * wording.
 */
package com.valvobex.utils;

import com.valvobex.general.ValvobexPreferences;

import java.util.Date;

public class ValvobexTimeUtils {

	/**
	 * How long ago a server time was, such as "5 minutes ago". The device clock is first moved to
	 * the server's by timeDiff.
	 */
	public static String getServerTimeIntervalString(Date time) {
		if (time == null)
			return "";
		long serverNow = System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff;
		long seconds = (serverNow - time.getTime()) / 1000;
		// A time ahead of the adjusted clock gives negative seconds and also lands here.
		if (seconds < 60)
			return "Just now";
		// Each step truncates: 5400 seconds gives 90 minutes, then 1 hour, so "1 hour ago".
		long minutes = seconds / 60;
		if (minutes < 60)
			return getAgoString(minutes, "minute");
		long hours = minutes / 60;
		if (hours < 24)
			return getAgoString(hours, "hour");
		long days = hours / 24;
		if (days < 30)
			return getAgoString(days, "day");
		long months = days / 30;
		if (months < 12)
			return getAgoString(months, "month");
		return getAgoString(days / 365, "year");
	}

	private static String getAgoString(long number, String unit) {
		return number + " " + unit + (number == 1 ? "" : "s") + " ago";
	}
}
