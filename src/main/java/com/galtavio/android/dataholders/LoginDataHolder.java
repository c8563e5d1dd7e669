/*
 * Login response fields: a result code, user id, URLs, auth cookie, nick, rating range, account
 * state and counters.
 */
package com.galtavio.android.dataholders;

public class LoginDataHolder extends BaseDataHolder{
	public int Result;
	public int UserId;
	public String CeednUrl;
	public String UpdateUrl;
	public String AuthCookie;
	public String Nick;
	public int RatingTypeFrom;
	public int RatingTypeTo;
	
	public int IsActive;
	public int LevelId;
	public int Experience;
	public int Unread;
	public int FlagsLeft;
}
