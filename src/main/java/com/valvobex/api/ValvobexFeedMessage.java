/*
 * A message extended with feed fields: an action, description text and image, a reply target,
 * resend counts and likes. resenders and replyToUser start as null until they are filled.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ValvobexFeedMessage extends ValvobexMessage implements Serializable
{
	private static final long serialVersionUID = -8023663619144828002L;

	public enum MessageType 
	{ 
		NONE,
		FOLLOWING,
		JOINED, 
	};
	
	public String actionId;
	public String actionVerb;
	public String descImageUrl;
	public String descText;
	public String descSubText;
	public int    replyTo;
	public int resendId;
	public int resends;
	public Date resendTime;
	public int originalId;
	public int    numLikes;
	public List <ValvobexUser> resenders = null;
	public ValvobexUser replyToUser = null;
	
	public ValvobexFeedMessage()
	{
		
	}
}
