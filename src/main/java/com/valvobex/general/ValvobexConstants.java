/*
 * Holds the fixed API prefix, owner user id and log tag, plus a server address that
 * setServerAddress can replace at run time without touching API_PREFIX.
 */
package com.valvobex.general;

public class ValvobexConstants {
	private static String serverAddress = "http://srv1.server.example/Server2/api?command=";
	public static final String API_PREFIX = "http://srv1.server.example/Server2/api?command=";
	public static final String VALVOBEX_OWNER_USER_ID = "_OWNER";
	public static final String LOG_TAG = "Valvobex";
	
	public static String getServerAddress() {
		return serverAddress;
	}
	
	public static void setServerAddress(String address) {
		serverAddress = address;
	}

}
