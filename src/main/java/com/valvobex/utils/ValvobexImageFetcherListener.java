/*
 * Callback through which a fetcher hands back its result to ValvobexImageRepository.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;

public interface ValvobexImageFetcherListener {
	/**
	 * bitmap is null when the image could not be fetched.
	 */
	void onImageFetched(ValvobexImageFetcher imageFetcher, Bitmap bitmap);
}
