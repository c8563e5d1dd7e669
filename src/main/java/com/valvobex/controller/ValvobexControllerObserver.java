package com.valvobex.controller;

/**
 * Callbacks ValvobexController delivers to every registered observer, in registration order.
 */
public interface ValvobexControllerObserver
{
	void gotApplicationData();
	void gotUserData();
	void closeButtonClicked();
	void userCreated();
}
