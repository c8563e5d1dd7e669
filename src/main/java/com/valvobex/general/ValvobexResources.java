/*
 * Looks up resource ids by "type/name" in the host app's package at run time. initResourceIds must
 * be called before getResourceId, which returns 0 for a name it cannot find.
 */
package com.valvobex.general;

import android.content.Context;

/**
 * Finds the host app's resources by "type/name", so the SDK needs no compiled R.
 */
public class ValvobexResources {
	public static ValvobexResources instance = new ValvobexResources();

	private Context context;

	public void initResourceIds(Context context) {
		this.context = context.getApplicationContext();
	}

	public static int getResourceId(String name) {
		return instance.context.getResources().getIdentifier(name, null, instance.context.getPackageName());
	}
}
