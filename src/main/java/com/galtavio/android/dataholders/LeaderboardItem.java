/*
 * One leaderboard row: a user's id, nick and score.
 */
package com.galtavio.android.dataholders;

public class LeaderboardItem extends BaseDataHolder{

	public int Score;
	public String Nick;
	public int AppUserId;
	
}
