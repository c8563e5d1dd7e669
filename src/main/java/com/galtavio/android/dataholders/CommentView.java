/*
 * Comment record that ties a comment to its item and author, with its action type and its plus and
 * minus counts.
 */
package com.galtavio.android.dataholders;

import java.util.Date;

public class CommentView extends BaseDataHolder{
	
	public int CommentId;
	public int ActionTypeId;
	public int CommentParam;
	public Date Created;
	public boolean IsActive;
	public int ItemId;
    public int AppUserId;
	public String Nick;
	public String CommentName;
	public String ItemName;
    public int Plus;
    public int Minus;
}
