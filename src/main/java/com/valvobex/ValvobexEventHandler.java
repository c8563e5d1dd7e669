/*
 * Both callbacks carry only an id string naming what was clicked.
 */
package com.valvobex;

/**
 * Implemented by the host app to hear which menu item or post action the user chose.
 */
public interface ValvobexEventHandler {
	void onMenuItemClicked(String eventId);
	void onPostItemClicked(String actionId);
}
