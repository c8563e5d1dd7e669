/*
 * Callback given true when the screen has turned on and false otherwise.
 */
package com.valvobex.service;

public interface ValvobexScreenListener {
	void onScreenChanged(boolean isOn);
}
