/*
 * User account record with profile details, a rating range, login name and password, notification
 * settings and level progress.
 */
package com.galtavio.android.dataholders;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class AppUserView extends BaseDataHolder {

	public int AppUserId;
	public Date Created;
	public Date Dob;
	public String Nick;
	public String Fullname; 
	public Boolean Gender;
	public int IsActive;

	public int RatingTypeFrom;
	public int RatingTypeTo;
	/**
	 * Skipped by Jackson in both directions, so only app code sets it.
	 */
	@JsonIgnore
	public Object RatingType;

	public String AppUserName;
	public String AppUserPassword;

	public int Unread;
	public int EmailPreference;
	
    public String PushDeviceId;
    public Boolean PushNoSound;
    public int LevelId;
    public int Experience;
    public int ExtraFlags;	
}
