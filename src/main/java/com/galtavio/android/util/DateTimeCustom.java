package com.galtavio.android.util;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateTimeCustom {

	/**
	 * Shared by every caller and never synchronized; SimpleDateFormat keeps parse and format
	 * state, so calls must not overlap across threads.
	 */
	private static SimpleDateFormat mShortSdf = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat mShortSdfUtc;
	
	public static Date getNow() {
		return new Date();
	}
	
	
	/**
	 * 
	 * @param date
	 *            The date we want to convert to a string
	 * @return Description of "date". If it is less than a minute it displays
	 *         just now. Otherwise it displays for example "x minutes ago"
	 */
	public static String toDateString(java.util.Date date) {
		// Anything under 60000 ms old, or dated in the future, reads "just now". A date 59 s old
		// gives "just now"; 61 s old goes to DateUtils, rounded to whole minutes.
		if (date.getTime() >= System.currentTimeMillis() - 60000) {
			return "just now";
		}
		return DateUtils.getRelativeTimeSpanString(date.getTime(),
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
				.toString();
	}

	
	/**
	 * Formats the date as yyyy-MM-dd
	 */
	public static String toDateShortString(Date date) {
		return date == null ? null : mShortSdf.format(date);
	}

	/**
	 * Gets the pattern of the mShortSdf date format.
	 */
	public static String dateShortFormat() {
		return mShortSdf.toPattern();
	}
	
	/**
	 * Formats the date as yyyy-MM-dd in UTC
	 */
	public static String toDateShortStringUtc(Date date) {
		// Created on first use. It is kept apart from mShortSdf because that one formats in the
		// device's default time zone.
		if (mShortSdfUtc == null) {
			mShortSdfUtc = new SimpleDateFormat("yyyy-MM-dd");
			mShortSdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return date == null ? null : mShortSdfUtc.format(date);
	}

	/**
	 * 
	 * @param dob String in a format representing date yyyy-MM-dd
	 * @return Date parsed date. null when unparseable
	 */
	public static Date fromDateShortTry(String dob) {
		
		Date newDate = null;
		try {
			// Any exception thrown while parsing leaves newDate null. Parsing is lenient by
			// default, so out-of-range fields roll over instead of failing.
			newDate = mShortSdf.parse(dob);
		} catch (Exception e) {
			
		}
		return newDate;
	}

}
