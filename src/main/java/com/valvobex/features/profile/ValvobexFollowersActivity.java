/*
 * Shows one user's followers or followings, chosen by the boolean "followers" extra; followings is
 * the default when the extra is absent. The "user" extra holds only a ValvobexUserIdentifier. The
 * full user is looked up in ValvobexUserRepository and passed to a ValvobexProtocolWrapper, whose
 * listener fills the adapter on the UI thread.
 */
package com.valvobex.features.profile;

import android.os.Bundle;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

/**
 * The users who follow the "user" extra when "followers" is true, otherwise the users that user
 * follows.
 */
public class ValvobexFollowersActivity extends ValvobexFeatureActivity {

	private ValvobexUserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_followers"));

		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
		// Looked up in the shared repository by both ids, since the intent carries only the
		// identifier.
		ValvobexUser user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);
		boolean followers = getIntent().getBooleanExtra("followers", false);

		ValvobexTitleBar titleBar = (ValvobexTitleBar)findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		titleBar.setTitle(followers ? "Followers" : "Following");
		titleBar.setCloseButton(this);

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// A null list counts as zero rows, so the screen stays empty until gotUsers arrives.
		adapter = new ValvobexUserAdapter(null, this);
		adapter.setDisplayCity(true);
		adapter.setDisplayFollowers(true);
		listView.setAdapter(adapter);

		// Only gotUsers is handled: it hands the received list to the adapter and stops the
		// progress bar on the UI thread.
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUsers(final List<ValvobexUser> users) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setUsers(users);
						ValvobexDisplayUtils.setProgressBar(ValvobexFollowersActivity.this, false);
					}});
			}
		});
		if (followers) {
			protocolWrapper.getOtherFollowers(user);
		} else {
			protocolWrapper.getOtherFollowings(user);
		}
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
}
