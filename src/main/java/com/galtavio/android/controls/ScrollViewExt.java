/*
 * Adds scroll notifications to ScrollView: each scroll change goes to the single listener and is
 * followed by an end check, and scrollTo(View) brings a nested child into sight with a smooth
 * scroll.
 */
package com.galtavio.android.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener of each scroll and of reaching the bottom.
 */
public class ScrollViewExt extends ScrollView {

	private IScrollViewListener scrollViewListener;

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(IScrollViewListener listener) {
		scrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
			View content = getChildAt(getChildCount() - 1);
			// The last child is the content. Its bottom minus (visible height + scroll offset) is
			// the space left below; e.g. 2000 − (800 + 1200) = 0, so onEndReached fires. It fires
			// again on every scroll change while the view stays at the bottom.
			if (content != null && content.getBottom() - (getHeight() + y) <= 0) {
				scrollViewListener.onEndReached(this);
			}
		}
	}

	/**
	 * Scrolls so that the given view, a child at any depth, is in sight.
	 */
	public void scrollTo(View child) {
		Rect rect = new Rect();
		child.getDrawingRect(rect);
		// Converts the child's rectangle from its own coordinates into this view's coordinates,
		// which the delta calculation expects.
		offsetDescendantRectToMyCoords(child, rect);
		smoothScrollBy(0, computeScrollDeltaToGetChildRectOnScreen(rect));
	}
}
