/*
 * Like state of one object: its like count, the users who liked it, optional feed message and
 * data, an isLike flag starting false and changeNumber starting at 0.
 */
package com.valvobex.api;

import com.valvobex.ValvobexLikeButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValvobexLikeObject 
{
	public String appId;
	public int objectId;
	public int numLikes;
	public String description;
	public Date time;
	public String calculatedImageUrl;
	public ValvobexLikeButton.ValvobexLikeObjectType type;
	public List <ValvobexUser> users = new ArrayList<ValvobexUser>();
	public String data;
	public ValvobexFeedMessage feedMessage;
	
	public boolean isLike = false;
	public int changeNumber = 0;
}
