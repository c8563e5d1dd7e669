/*
 * Small helpers: looking up a feature's display name in the stored application data, and
 * converting dp to pixels.
 */
package com.valvobex.utils;

import android.content.Context;
import android.util.TypedValue;

import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexUtils {

	/**
	 * The name the app data gives the enabled feature with this id, or null.
	 */
	public static String getFeatureName(String featureId) {
		// Returns null when no app data has been loaded, when featureId is null or when no enabled
		// feature matches; the first match wins.
		if (ValvobexPreferences.instance.applicationData != null && featureId != null) {
			for (ValvobexFeature feature : ValvobexPreferences.instance.applicationData.enabledFeatures) {
				if (featureId.equals(feature.id)) {
					return feature.name;
				}
			}
		}
		return null;
	}

	public static int dpToPx(int dp, Context context) {
		// applyDimension scales by the display density and the cast truncates, so 3 dp at density
		// 1.5 gives 4.5 and then 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
