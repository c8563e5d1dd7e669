/*
 * getEventsString returns an empty string on every call, from one shared instance.
 */
package com.valvobex.events;

/**
 * The usage events sent with each update. Nothing in the SDK records an event, so the log is
 * empty.
 */
public class ValvobexEventLogger {
	public static ValvobexEventLogger instance = new ValvobexEventLogger();

	public String getEventsString() {
		return "";
	}
}
