/*
 * Per-user commenting counters held as plain public fields and tied to a user by AppUserId.
 */
package com.galtavio.android.dataholders;

public class AppUserCommenting extends BaseDataHolder{
	
	public int Comments;
	public int Views;
	public int Favs;
	public int Ups;
	public int Downs;
	public int Flags;
	public int ReceivedPlus;
    public int ReceivedMinus;
	public int AppUserId;
}
