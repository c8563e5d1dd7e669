/*
 * Contract for the Application object: BaseActivity.onCreate casts getApplication() to it and
 * calls it.
 */
package com.galtavio.android;

import android.app.Activity;

public interface IGameApp
{
	public boolean initializeAppIfNeeded(Activity triggeringActivity);
}
