/*
 * Base for handlers of a JSON result or an exception; subclasses get the end callback passed at
 * construction.
 */
package com.util.rss;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityLoggerBase {	
	
	protected IActivityLoggerResult _invokeOnEnd;
	
	public ActivityLoggerBase(IActivityLoggerResult invokeOnEnd){		
		this._invokeOnEnd = invokeOnEnd;		
	}
	
	public abstract void onResult(JSONObject result) throws JSONException;
	public abstract void reportProblem(Exception pEx);
	
}
