/*
 * Draws one user's radar map marker. It fills a caller-supplied layout with one of three views:
 * known user, anonymous self, or other anonymous user. It then renders that layout off-screen into
 * a bitmap and wraps the bitmap in a single-state StateListDrawable. The constructor builds the
 * marker at once, and getMarker re-renders it while hasImage is false, anchoring it bottom-centre
 * on the point. When the user's image arrives asynchronously, the activity is asked to redraw the
 * map.
 */
package com.valvobex.features.radar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexUserOverlayItem extends OverlayItem {

	private ValvobexRadarActivity activity;
	private ViewGroup markerLayout;
	private StateListDrawable marker = null;
	private float density;
	private boolean isKnown;
	private ValvobexUser user;
	private boolean hasImage = false;

	/**
	 * Fields are assigned before generateStateListDrawable runs, because generateMarker reads
	 * markerLayout, user and activity. The layout belongs to the caller and is mutated on every
	 * render.
	 */
	public ValvobexUserOverlayItem(ValvobexRadarActivity activity, GeoPoint point, ValvobexUser user, ViewGroup layout) {
		super(point, "", "");
		this.activity = activity;
		markerLayout = layout;
		this.user = user;
		
		density = markerLayout.getContext().getResources().getDisplayMetrics().density;
		
		this.marker = generateStateListDrawable();
	}


	/**
	 * Returns null, after logging, when there is no layout or the drawing cache could not be
	 * built. That null then becomes the drawable of the single StateListDrawable state.
	 */
	public Drawable generateMarker() {
		if (markerLayout != null) {
			if (!user.isAnonymous()) {
				markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.VISIBLE);
				markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
				markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
				ImageView userImage = (ImageView)markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemUserImage"));
				// runOnUiThread makes updateMap run on the UI thread, whichever thread invokes the
				// listener.
				ValvobexDisplayUtils.getUserImage(user, userImage, new ValvobexImageRepositoryListener() {
					
					@Override
					public void onImageFetched() {
						activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								activity.updateMap();
							}});
						
					}
				});
				isKnown = true;
			}
			else {
				if (user.isMe()) {
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.VISIBLE);
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.GONE);
					isKnown = true;
				}
				else {
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemKnownUser")).setVisibility(View.GONE);
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemSelfAnonymous")).setVisibility(View.GONE);
					markerLayout.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous")).setVisibility(View.VISIBLE);
					isKnown = false;
				}
			}
			
			// Render the layout off-screen into a bitmap to use as the marker
			markerLayout.setDrawingCacheEnabled(true);
			markerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// UNSPECIFIED specs let the layout take its natural wrap-content size, and layout() at
			// the origin gives the drawing cache those dimensions.
			markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			markerLayout.layout(0,0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
			markerLayout.buildDrawingCache(true);
			if (markerLayout.getDrawingCache() != null) {
				Bitmap bitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());
				
				if (bitmap != null) {
					// Caching is switched off only on success; when the cache is null it stays
					// enabled.
					markerLayout.setDrawingCacheEnabled(false);
					return new BitmapDrawable(bitmap);
				}
			}
			else {
				ValvobexLogger.d("UserOverlayItem getDrawingCache is null");
			}
		}
		ValvobexLogger.d("UserOverlayItem returning null");
		
		return null;
	}

	@Override
	public StateListDrawable getMarker(int stateBitset) {
		if (marker == null) {
			return null;
		}
		// While hasImage is false, every call re-renders the layout, so the marker reflects the
		// image view as it is now.
		if (!hasImage) {
			marker = generateStateListDrawable();
		}
		
		// Anchors the marker bottom-centre on its point, scaling intrinsic size by density after
		// an integer half-width. For a 41×60 marker at density 1.5: left = (-41/2)*1.5 = -20*1.5 =
		// -30, top = -90, right = 30, bottom = 0.
		marker.setBounds((int)((-marker.getIntrinsicWidth()/2) * density), (int)(-marker.getIntrinsicHeight() * density), (int)(marker.getIntrinsicWidth() / 2 * density), 0);
		
		return marker;
	}
	
	/**
	 * One entry with an empty state set matches every state, so the stateBitset given to getMarker
	 * never changes which drawable shows.
	 */
	private StateListDrawable generateStateListDrawable() {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{}, generateMarker());
		return states;
	}
	
	public Drawable getDefaultMarker() {
		if (marker == null) {
			marker = generateStateListDrawable();
		}
		return marker;
	}
	
	public ValvobexUser getUser() {
		return user;
	}
}
