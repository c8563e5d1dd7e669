/*
 * Turns a click on the up or down image into a vote toggle. processVote reads the user's stored
 * thumb (-1, 0 or 1) through itemThumbGet, adjusts the counts through upsChange and downsChange,
 * then records the new thumb through thumbsProcess. Subclasses fill the four view fields and
 * supply these hooks.
 */
package com.galtavio.android.views.uipatterns;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class VoteUpDownBase implements View.OnClickListener {

	protected ImageView imgUp;
	protected ImageView imgDown;
	protected TextView txtUp;
	protected TextView txtDown;

	protected abstract void thumbsProcess(int aThumb);

	protected abstract int itemThumbGet();

	protected abstract void upsChange(int aDiff);

	protected abstract void downsChange(int aDiff);

	@Override
	public void onClick(View v) {
		// Compares view ids, so the two images need distinct ids; a click from any other view is
		// ignored.
		if (v.getId() == imgUp.getId()) {
			processVote(1);
		} else if (v.getId() == imgDown.getId()) {
			processVote(-1);
		}
	}

	/**
	 * 
	 * @param aThumb
	 *            -1,0 or 1
	 */
	public void processVote(int aThumb) {
		// Pressing the held thumb again withdraws it to 0, while pressing the opposite thumb first
		// removes the old vote, so -1 moves straight to 1.
		if (aThumb == 1) {
			int itemThumb = itemThumbGet();
			if (itemThumb == -1) {
				downsChange(-1);
				thumbsUp();
			} else if (itemThumb == 0) {
				thumbsUp();
			} else if (itemThumb == 1) {
				upsChange(-1);
				thumbsProcess(0);
			}
		} else if (aThumb == -1) {
			int itemThumb = itemThumbGet();
			if (itemThumb == -1) {
				downsChange(-1);
				thumbsProcess(0);
			} else if (itemThumb == 0) {
				thumbsDown();
			} else if (itemThumb == 1) {
				upsChange(-1);
				thumbsDown();
			}
		}
	}

	/**
	 * The count changes before thumbsProcess so a subclass that redraws there shows the new total.
	 */
	private void thumbsUp() {
		upsChange(+1);
		thumbsProcess(+1);
	}

	private void thumbsDown() {
		downsChange(+1);
		thumbsProcess(-1);
	}
	
}
