/*
 * Holds one shared connectivity flag, starting true; handleConnectivityChange logs each change and
 * overwrites it, and readers take hasConnection straight from the instance.
 */
package com.valvobex.service;

import com.valvobex.utils.ValvobexLogger;

/**
 * Keeps whether the device has a network connection.
 */
public class ValvobexConnectivityManager {
	public static ValvobexConnectivityManager instance = new ValvobexConnectivityManager();

	public boolean hasConnection = true;

	public void handleConnectivityChange(boolean hasConnection) {
		ValvobexLogger.d("Connectivity changed, connected: " + hasConnection);
		this.hasConnection = hasConnection;
	}
}
