/*
 * A listener that overrides none of these methods ignores every outcome.
 */
package com.valvobex.utils;

/**
 * Told when an image the repository was asked for has been fetched or has failed. A listener
 * overrides either onImageFetched, called for both, or onSuccess and onFailure.
 */
public interface ValvobexImageRepositoryListener {
	default void onImageFetched() {
	}

	default void onSuccess(String url) {
		onImageFetched();
	}

	default void onFailure(String message) {
		onImageFetched();
	}
}
