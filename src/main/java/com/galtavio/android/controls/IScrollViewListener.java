/*
 * Callbacks from a ScrollViewExt for scroll position changes and for reaching the end.
 */
package com.galtavio.android.controls;

public interface IScrollViewListener {
	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
	
	void onEndReached(ScrollViewExt scrollView);
}
