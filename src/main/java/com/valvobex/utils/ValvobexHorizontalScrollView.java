/*
 * Turns a stream of scroll changes into one stop event by posting a delayed check on the view's
 * own queue.
 */
package com.valvobex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener when scrolling has stopped: the scroll position
 * has not changed for SCROLL_STOP_DELAY milliseconds.
 */
public class ValvobexHorizontalScrollView extends HorizontalScrollView
{
	private static final int SCROLL_STOP_DELAY = 100;
	/**
	 * May stay null; the checker tests for it before every call.
	 */
	private ValvobexHorizontalScrollViewListener listener;
	
	private Runnable scrollStopChecker = new Runnable()
	{
		public void run()
		{
			if (listener != null)
			{
				listener.onScrollStopped();
			}
		}
	};

	public ValvobexHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setListener(ValvobexHorizontalScrollViewListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Every change restarts the wait, so the listener hears only the last position.
		removeCallbacks(scrollStopChecker);
		// For example, changes at 0, 16 and 32 ms leave one pending check, which fires at about
		// 132 ms.
		postDelayed(scrollStopChecker, SCROLL_STOP_DELAY);
	}

	public interface ValvobexHorizontalScrollViewListener
	{
		void onScrollStopped();
	}
}
