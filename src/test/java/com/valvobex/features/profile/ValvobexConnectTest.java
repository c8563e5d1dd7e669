/*
 * Checks under Robolectric that linking two social accounts one after the other turns an anonymous
 * user into a signed-in one, and that the second link overwrites the profile fields both accounts
 * share. The SDK is started afresh before the test. The test registers both accounts with the
 * social helper, connects through each bridge intent in turn, and checks the local user object
 * after each step. It then reads the user back from the server to confirm that both ids and the
 * latest first name were stored there.
 */
package com.valvobex.features.profile;

import static com.valvobex.features.ValvobexConnectStandIns.bridgeIntent;
import static com.valvobex.features.ValvobexConnectStandIns.command;
import static com.valvobex.features.ValvobexConnectStandIns.connect;
import static com.valvobex.features.ValvobexConnectStandIns.nextId;
import static com.valvobex.features.ValvobexConnectStandIns.social;
import static com.valvobex.features.ValvobexConnectStandIns.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexConnectTest {

	@Before
	public void setUp() throws Exception {
		startSdk();
	}

	@Test
	public void connectingFacebookThenTwitterSignsTheUserInAndUpdatesTheProfile() throws Exception {
		long facebookId = nextId(), twitterId = nextId();
		social.addFacebookAccount(facebookId, "Dana", "Reyes", "female", "Lisbon");
		social.addTwitterAccount(twitterId, "Dana R", "danar", "Porto");
		// The same user object is checked after each connect, so these asserts only pass if
		// connecting updates that object in place rather than replacing it.
		ValvobexUser user = ValvobexPreferences.instance.user;
		assertTrue(user.isAnonymous());

		connect(bridgeIntent("facebook"));
		assertEquals(Long.valueOf(facebookId), user.facebookId);
		assertEquals("Dana", user.firstName);
		assertEquals("Reyes", user.lastName);
		assertEquals("Lisbon", user.city);
		assertFalse(user.isAnonymous());

		// The second account's name and city replace the first account's, while the Facebook link
		// stays connected alongside the new one.
		connect(bridgeIntent("twitter"));
		assertEquals(Long.valueOf(twitterId), user.twitterId);
		assertEquals("Dana R", user.firstName);
		assertEquals("Porto", user.city);
		assertTrue(ValvobexPreferences.isConnectedToFacebook() && ValvobexPreferences.isConnectedToTwitter());

		// The server copy is looked up by appId and userId, so this shows the links were sent to
		// the server and not only kept on the device.
		JSONObject onServer = command("getUserData&appId=" + user.appId + "&userId=" + user.userId).getJSONObject("user");
		assertEquals(facebookId, onServer.getLong("facebookId"));
		assertEquals(twitterId, onServer.getLong("twitterId"));
		assertEquals("Dana R", onServer.getString("firstName"));
	}
}
