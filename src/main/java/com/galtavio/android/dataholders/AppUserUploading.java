/*
 * Per-user counters for uploaded items, including the plus and minus votes the user gave.
 */
package com.galtavio.android.dataholders;

public class AppUserUploading extends BaseDataHolder{

	public int Views;
	public int Uploads;
	public int Comments;
	public int Favs;
	public int GivenPlus;
    public int GivenMinus;
	public int Ups;
	public int Downs;
	public int Flags;
	public int AppUserId;	
}
