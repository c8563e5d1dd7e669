package com.util.rss;

import org.json.JSONObject;

public class JsonParser {	 
	 
	public JsonParser() {
 
	}
	
	/**
	 * Reads the "profiles" array from the response and returns the response, null when it has
	 * none. Parse errors are swallowed.
	 */
	public JSONObject parse(String response) {
 
		JSONObject jo = null;
		
		try {
			JSONObject jobj = new JSONObject(response);
			jobj.getJSONArray("profiles");
			jo = jobj;
			
		} catch (Exception e) {
		}
		
		return jo;
	}
 
}
