/*
 * Holds the radar's map markers in an ItemizedOverlay and opens the profile of the user behind a
 * tapped marker. Markers are added one at a time with addOverlay or all dropped with clear. Both
 * call populate, which makes the base class read size and createItem again. Only
 * ValvobexUserOverlayItem markers react to taps; for any other item onTap returns false, so the
 * tap is not handled here.
 */
package com.valvobex.features.radar;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers of one user on the radar map. A tap on a user's marker opens that user's profile.
 */
public class ValvobexItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private ValvobexRadarActivity activity;

	public ValvobexItemizedOverlay(Drawable defaultMarker, ValvobexRadarActivity activity) {
		// boundCenterBottom sets the marker's bounds so that its bottom middle sits on the map
		// point.
		super(boundCenterBottom(defaultMarker));
		this.activity = activity;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow every change to the list, or the base class keeps drawing and
		// hit-testing the old items.
		populate();
	}

	public void clear() {
		overlays.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlays.get(index);
		if (item instanceof ValvobexUserOverlayItem) {
			Intent intent = new Intent(activity, ValvobexProfileActivity.class);
			intent.putExtra("user", new ValvobexUserIdentifier(((ValvobexUserOverlayItem) item).getUser()));
			activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			return true;
		}
		return false;
	}
}
