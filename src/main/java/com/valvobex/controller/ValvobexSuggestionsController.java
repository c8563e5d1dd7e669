/*
 * Holds the latest suggested users and tells registered observers after each fetch; observers then
 * read the public users list themselves.
 */
package com.valvobex.controller;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the users suggested to follow.
 */
public class ValvobexSuggestionsController {

	public static ValvobexSuggestionsController instance = new ValvobexSuggestionsController();

	public List<ValvobexUser> users = new ArrayList<ValvobexUser>();

	/**
	 * Observers are called in registration order, so register before doGetSuggestions to hear its
	 * result.
	 */
	private List<ValvobexSuggestionsControllerObserver> controllerObservers = new ArrayList<ValvobexSuggestionsControllerObserver>();

	public static void registerObserver(ValvobexSuggestionsControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexSuggestionsControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}

	/**
	 * Fetches the suggestions, then tells the observers, on the fetcher's thread.
	 */
	public void doGetSuggestions(boolean force) {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUsers(List<ValvobexUser> newUsers) {
				// The whole list is replaced, not merged, so observers see only the newest fetch.
				users = newUsers;
				for (ValvobexSuggestionsControllerObserver observer : controllerObservers) {
					observer.gotSuggestions();
				}
			}
		}).getSuggestions(force);
	}
}
