/*
 * Wraps one Activity's use of the Valvobex components. init sets up ValvobexHelper and builds the
 * panel; onStart and onStop start and stop the agent, forward to the panel and add or remove the
 * event handler on the shared ValvobexController. init must run before closeMenu, openMenu or
 * onBackPressed, which call the panel with no null check, while the other panel calls are skipped
 * until it exists. The handler is registered only in onStart, so one set later stays unregistered
 * until the next onStart.
 */
package com.valvobex;

import android.app.Activity;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexLogger;

public class Valvobex {
	/**
	 * Created with the object, so onStart can start the agent even before init.
	 */
	private ValvobexAgent valvobexAgent = new ValvobexAgent();
	private ValvobexPanel panel;
	private ValvobexEventHandler eventHandler;
	private Activity activity;
	
	public static enum ValvobexIcon { THREE_DOTS_IN_CIRCLE, THREE_LINES, THREE_DOTS, PERSON };
	
	public Valvobex(Activity activity) {
		this.activity = activity;
	}
	
	public void onStart() {
		valvobexAgent.start(activity);
		if (panel != null)
			panel.onStart();
		ValvobexController.instance.addEventHandler(eventHandler);
	}

	public void onStop() {
		valvobexAgent.stop();
		if (panel != null)
			panel.onStop();
		ValvobexController.instance.removeEventHandler(eventHandler);
	}

	public void setLogLevel(ValvobexLogger.ValvobexLogLevel aLogLevel) {
		ValvobexLogger.setLogLevel(aLogLevel);
	}
	
	/**
	 * Static, so the mode can be set before any instance exists, as ValvobexFacade does before
	 * constructing one.
	 */
	public static void setDebugMode(boolean value) {
		ValvobexHelper.setDebugMode(value);
	}

	public void sendFeed(String message, String descriptionImageUrl, String descriptionText,
			String descriptionSubText, String actionVerb, String actionId) {
		ValvobexHelper.sendFeed(message, descriptionImageUrl, descriptionText, descriptionSubText, actionVerb, actionId);
	}

	public void init() {
		ValvobexHelper.init(activity);
		panel = new ValvobexPanel(activity);
	}

	public void closeMenu() {
		panel.closeMenu();
	}
	
	public void openMenu() {
		panel.openMenu();
	}

	public boolean onBackPressed() {
		return panel.onBackPressed();
	}

	public void setEventHandler(ValvobexEventHandler handler) {
		// The handler it replaces is removed now, as onStop removes only the new one.
		ValvobexController.instance.removeEventHandler(this.eventHandler);
		this.eventHandler = handler;
	}
	
	public void setActivationButton(ValvobexActivationButton valvobexActivationButton) {
		if (panel != null)
			panel.setActivationButton(valvobexActivationButton);
	}
	
	public void setIcon(ValvobexIcon icon) {
		// The icon is kept on the controller even while no panel exists; the panel's setIcon takes
		// no argument.
		ValvobexController.instance.setIcon(icon);
		if (panel != null)
			panel.setIcon();
	}
	
	public void pauseSwipe() {
		if (panel != null) {
			panel.pauseSwipe();
		}
	}
	
	public void resumeSwipe() {
		if (panel != null) {
			panel.resumeSwipe();
		}
	}
}
