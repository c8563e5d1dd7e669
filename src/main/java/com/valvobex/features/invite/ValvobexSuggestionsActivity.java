/*
 * Lists the users that the shared ValvobexSuggestionsController suggests, and switches to an
 * empty-state layout when there are none. onCreate binds an adapter to the controller's current
 * users, registers as its observer and asks for a fresh fetch. gotSuggestions is the controller's
 * callback: it rebinds to whatever users list the controller now holds and toggles the two
 * layouts. onDestroy undoes the registration, so the controller stops calling into the finished
 * activity.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * The users suggested to follow, fetched afresh on opening; a tap opens a profile. With no
 * suggestions the screen says so.
 */
public class ValvobexSuggestionsActivity extends ValvobexFeatureActivity implements ValvobexSuggestionsControllerObserver {

	private ValvobexUserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_suggestions"));

		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		titleBar.setTitle("Suggestions");
		titleBar.setCloseButton(this);

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// Starts with whatever users the controller already holds, so earlier suggestions stay
		// visible while the new fetch runs.
		adapter = new ValvobexUserAdapter(ValvobexSuggestionsController.instance.users, this);
		adapter.setDisplayCity(true);
		adapter.setDisplayFollowers(true);
		listView.setAdapter(adapter);

		// Registered before the request is made, so a reply that comes quickly is not missed.
		ValvobexSuggestionsController.registerObserver(this);
		ValvobexDisplayUtils.setProgressBar(this, true);
		ValvobexSuggestionsController.instance.doGetSuggestions(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexSuggestionsController.unregisterObserver(this);
	}

	@Override
	public void gotSuggestions() {
		// The view changes are posted with runOnUiThread, because views may be touched only on the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexDisplayUtils.setProgressBar(ValvobexSuggestionsActivity.this, false);
				// Rebinds to the controller's list each time, since the controller may have
				// replaced that list.
				adapter.setUsers(ValvobexSuggestionsController.instance.users);
				boolean noUsers = ValvobexSuggestionsController.instance.users.isEmpty();
				findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsLayout")).setVisibility(noUsers ? View.GONE : View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsNoUsersLayout")).setVisibility(noUsers ? View.VISIBLE : View.GONE);
			}
		});
	}
}
