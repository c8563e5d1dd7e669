/*
 * Single callback for the end of a Facebook connect.
 */
package com.valvobex.facebook;

/**
 * Told once a Facebook connection has been made and the user's details saved.
 */
public interface ValvobexFacebookListener {
	void onConnected();
}
