/*
 * Plain holder with public fields: the other user, a system flag and the list of messages.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation with one user. messages starts empty.
 */
public class ValvobexChat {
	public ValvobexUser user;
	public boolean isSystem;
	public List<ValvobexMessage> messages = new ArrayList<ValvobexMessage>();

	public ValvobexChat() {
	}
}
