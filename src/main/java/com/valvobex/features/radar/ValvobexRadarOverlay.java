/*
 * Builds the dimmed backdrop for the radar overlay. A translucent black layer the size of the map
 * gets a mask drawn at each eligible user's screen point, then its alpha is inverted so those
 * spots turn see-through and the rest darkens. createBackground returns the bitmap together with
 * the users it drew, or null when it drew none.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ValvobexRadarOverlay {

	/**
	 * Skips users who are anonymous, the current user, favorites or unlocated, and those outside
	 * the vertical band. With a density of 1 and a height of 800, a point is kept only when 135 <=
	 * y <= 745.
	 */
	public static BackgroundResponse createBackground(Context context, MapView mapView, Set<ValvobexUser> allUsers) {
		Bitmap radarMask = BitmapFactory.decodeResource(context.getResources(),
				ValvobexResources.getResourceId("drawable/valvobex_radar_mask"));
		
		int width = mapView.getMeasuredWidth();
		int height = mapView.getMeasuredHeight();
		
		Canvas canvas = new Canvas();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		// Alpha 64 everywhere; after inversion this becomes 191, the dim over the map.
		canvas.drawARGB(64, 0, 0, 0);
		
		int notTopTitleBarHeight = ValvobexUtils.dpToPx(80, context);
		int notBottomTitleBarHeight = ValvobexUtils.dpToPx(55, context);
		int bottomTitleBarHeight = height - ValvobexUtils.dpToPx(55, context);
		
		BackgroundResponse resp = new BackgroundResponse();
		
		for (ValvobexUser user : allUsers) {
			if (!user.isAnonymous() && !user.isMe() && !user.isFavorite && user.location != null) {
				GeoPoint point = new GeoPoint((int) (user.location.latitude * 1000000),
						(int) (user.location.longitude * 1000000));
				Point pixels = new Point();
				mapView.getProjection().toPixels(point, pixels);
				
				if (pixels.y - notBottomTitleBarHeight < notTopTitleBarHeight ||
						pixels.y > bottomTitleBarHeight) {
					continue;
				}
				
				// Centers the mask on the user's point, raised by half the bottom band.
				canvas.drawBitmap(radarMask, pixels.x - radarMask.getWidth() / 2,
						pixels.y - radarMask.getHeight() / 2 - notBottomTitleBarHeight / 2, null);
				
				resp.users.add(user);
			}
		}
		
		if (resp.users.size() == 0) {
			resp = null;
		} else {
			resp.bitmap = invert(bitmap);
		}
		
		return resp;
	}

	/**
	 * Works on a mutable copy, leaving the input untouched; e.g. 0x40000000 becomes 0xBF000000.
	 */
	public static Bitmap invert(Bitmap original) {
		Bitmap image = original.copy(Bitmap.Config.ARGB_8888, true);

		int w = image.getWidth();
		int h = image.getHeight();
		int pixels[] = new int[w * h];

		image.getPixels(pixels, 0, w, 0, 0, w, h);

		// Invert only the alpha channel, keeping the RGB bits
		for (int i = 0; i < w * h; i++) {
			int color = pixels[i];
			int alpha = ((color >> 24) & 255);
			alpha = (255 - alpha) & 255;
			alpha = alpha << 24;
			// 16777215 is 0xFFFFFF, the RGB bits.
			color = color & 16777215;
			pixels[i] = color | alpha;
		}

		image.setPixels(pixels, 0, w, 0, 0, w, h);

		return image;
	}
	
	/**
	 * bitmap is set only when users is non-empty; otherwise createBackground returns null instead.
	 */
	public static class BackgroundResponse {
		public Bitmap bitmap;
		public List<ValvobexUser> users = new ArrayList<ValvobexUser>();
	}
}
