/*
 * Callback fired after the suggested users list has been replaced.
 */
package com.valvobex.controller;

public interface ValvobexSuggestionsControllerObserver {
	void gotSuggestions();
}
