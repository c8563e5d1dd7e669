/*
 * Single callback, onWelcome, for observers of the welcome event.
 */
package com.valvobex.controller;

public interface ValvobexWelcomeObserver {
	void onWelcome();
}
