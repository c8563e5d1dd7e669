/*
 * A public-field holder. Its sender, otherUser and time serialize along with it.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message, and the base of a feed message.
 */
public class ValvobexMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public ValvobexUser sender;
	public ValvobexUser otherUser;
	public String message;
	public String contentType;
	public String externalLink;
	public int messageType;
	public int messageId;
	public boolean isSystem;
	public String messageName;
	public String extraData;
	public Date time;

	public ValvobexMessage() {
	}
}
