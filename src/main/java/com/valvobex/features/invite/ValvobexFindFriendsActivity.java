/*
 * Shows a list of people from the two social-network agents whom the user can follow, with a
 * search box that filters it by name. On creation it registers with ValvobexFriendsController,
 * shows a progress bar and requests unfollowed friends. The controller's gotUnfollowedFriends or
 * gotFollowers callbacks then refresh the list through updateList, which also hides the progress
 * bar. The public searchEdit and hasSearch fields are shared state that ValvobexFindFriendsAdapter
 * reads on every count and item lookup to choose between the sectioned list and the filtered list.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexFindFriendsActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {

	private ValvobexFindFriendsAdapter adapter;
	public EditText searchEdit;
	/**
	 * True while the search box holds any text. The adapter reads it in getCount and getItem, so
	 * it must be updated before the list is told to refresh.
	 */
	public boolean hasSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends"));

		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));		
		titleBar.setTitle("Find Friends");
		titleBar.setCloseButton(this);
		
		// Registration comes before the getUnfollowedFriends request at the end of onCreate, so
		// the reply reaches this observer. It is paired with unregisterObserver in onDestroy.
		ValvobexFriendsController.registerObserver(this);
		
		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexFindFriendsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		
		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The flag follows the current text length: typing "a" sets it true, and deleting
				// the last character sets it false, which returns the adapter to its two sections.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}
				updateList();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The bar stays visible until the first updateList run, whether that run comes from a
		// controller callback or from typing.
		ValvobexDisplayUtils.setProgressBar(this, true);
		ValvobexFriendsController.instance.getUnfollowedFriends();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ValvobexFriendsController.unregisterObserver(this);
	}

	@Override
	public void gotNearby() {
	}

	@Override
	public void gotUnfollowedFriends() {
		updateList();		
	}

	@Override
	public void gotFollowers() {
		updateList();
	}

	/**
	 * Refreshes are posted to the UI thread because adapter notifications and view changes must
	 * run there.
	 */
	private void updateList() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// This makes the list call getCount again, which rebuilds the section sizes or the
				// search results before any rows are bound.
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexFindFriendsActivity.this, false);
			}
		});
	}
}
