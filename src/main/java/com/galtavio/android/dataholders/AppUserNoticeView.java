/*
 * Notice record for a user: the action type and its parameter, the item involved, and the ids and
 * nicks of the recipient and sender.
 */
package com.galtavio.android.dataholders;

import java.util.Date;

public class AppUserNoticeView extends BaseDataHolder{
	
	public int AppUserNoticeId;
	public int ActionTypeId;
	public String ActionTypeParam;
	public Date Created;
	public int IsActive;
	public int ItemId;
	public String AppUserNoticeName;
	public int AppUserId;
	public String AppUserIdFrom;
	public String Nick;
	public String NickFrom;
	public String ItemName;
	
}
