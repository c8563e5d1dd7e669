/*
 * Compound view whose only state is the rating: taps update it and the star images, and getRating
 * reads it.
 */
package com.valvobex.features.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.general.ValvobexResources;

/**
 * Five stars; a tap on a star sets the rating to its number and lights the stars up to it. The
 * rating starts at 0.
 */
public class ValvobexRateUsView extends LinearLayout {
	private int rating = 0;

	public ValvobexRateUsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_rate_us"), this);
		for (int i = 1; i <= 5; i++) {
			// A final copy per star, so each listener keeps its own number.
			final int starRating = i;
			getStar(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setRating(starRating);
				}
			});
		}
	}

	private ImageView getStar(int number) {
		// Stars are the views with ids valvobexRateUsStar1 to valvobexRateUsStar5.
		return (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar" + number));
	}

	private void setRating(int rating) {
		this.rating = rating;
		// For rating 3, stars 1 to 3 show the on image and stars 4 and 5 the off image.
		for (int i = 1; i <= 5; i++)
			getStar(i).setImageResource(ValvobexResources.getResourceId(i <= rating ? "drawable/valvobex_rate_us_on" : "drawable/valvobex_rate_us_off"));
	}

	public int getRating() {
		return rating;
	}
}
