/*
 * Implemented by screens that wait for feed messages; gotNewFeedMessages is the only callback.
 */
package com.valvobex.controller;

public interface ValvobexFeedControllerObserver {
	void gotNewFeedMessages();
}
