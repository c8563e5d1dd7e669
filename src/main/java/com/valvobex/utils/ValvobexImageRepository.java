/*
 * The first request for a url registers a listener list in pending and starts one
 * ValvobexImageFetcher. Later requests for that url only join the list. The fetcher reports back
 * through onImageFetched, which caches a good bitmap, removes the url from pending and tells every
 * waiting listener. The one-argument getImage only reads the cache.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches fetched images by url. Each url is fetched once at a time; listeners that ask while it
 * is on the way are all told when it ends.
 */
public class ValvobexImageRepository implements ValvobexImageFetcherListener {
	public static ValvobexImageRepository instance = new ValvobexImageRepository();

	/**
	 * Capacity is in bytes because sizeOf returns each bitmap's byte count; a 256 MB heap limit
	 * gives a 32 MB cache, and least recently used images are dropped past that.
	 */
	private LruCache<String, Bitmap> images = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private Map<String, List<ValvobexImageRepositoryListener>> pending = new HashMap<String, List<ValvobexImageRepositoryListener>>();

	/**
	 * The cached image, or null.
	 */
	public Bitmap getImage(String url) {
		if (url == null)
			return null;
		return images.get(url);
	}

	/**
	 * Fetches the image into the cache. listener may be null.
	 */
	public void getImage(String url, boolean rounded, ValvobexImageRepositoryListener listener) {
		if (url == null || url.equals("")) {
			if (listener != null)
				listener.onFailure("No image url");
			return;
		}
		synchronized (pending) {
			List<ValvobexImageRepositoryListener> listeners = pending.get(url);
			// A joining request starts no fetch and its rounded flag is ignored; it gets whatever
			// the running fetch produces.
			if (listeners != null) {
				if (listener != null)
					listeners.add(listener);
				return;
			}
			listeners = new ArrayList<ValvobexImageRepositoryListener>();
			if (listener != null)
				listeners.add(listener);
			pending.put(url, listeners);
		}
		new ValvobexImageFetcher(url, this, rounded).start();
	}

	@Override
	public void onImageFetched(ValvobexImageFetcher imageFetcher, Bitmap bitmap) {
		String url = imageFetcher.url;
		// A failed fetch caches nothing, so the next request fetches again.
		if (bitmap != null)
			images.put(url, bitmap);
		List<ValvobexImageRepositoryListener> listeners;
		// Listeners are taken out under the lock but called outside it, so a slow listener does
		// not hold up other requests.
		synchronized (pending) {
			listeners = pending.remove(url);
		}
		if (listeners == null)
			return;
		for (ValvobexImageRepositoryListener listener : listeners) {
			if (bitmap != null)
				listener.onSuccess(url);
			else
				listener.onFailure("Cannot fetch image " + url);
		}
	}
}
