/*
 * Inflates the button's layout into itself, looks ids up by name through ValvobexResources, and
 * shows the configured icon at once. setIcon and setBadge find their views again on every call.
 */
package com.valvobex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * A button the host puts in its own layout and hands to Valvobex.setActivationButton. The panel
 * opens it on click and keeps its icon and badge.
 */
public class ValvobexActivationButton extends RelativeLayout {
	private LayoutInflater inflater;

	public ValvobexActivationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());
		// The host's layout may be inflated before Valvobex.init.
		ValvobexResources.instance.initResourceIds(getContext());
		// Layout and ids are resolved by name at runtime instead of through R.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_activation_button"), this);
		setIcon();
	}

	/**
	 * Shows the icon chosen with Valvobex.setIcon.
	 */
	public void setIcon() {
		ImageView icon = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexIcon"));
		icon.setImageResource(ValvobexResources.getResourceId(ValvobexDisplayUtils.getIcon()));
	}

	/**
	 * Zero hides the badge. Above 10 shows "10+", as the panel rows do.
	 */
	public void setBadge(int number) {
		TextView badge = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexActivationBadge"));
		if (number == 0) {
			badge.setVisibility(View.GONE);
		}
		else {
			badge.setVisibility(View.VISIBLE);
			// E.g. 11 shows "10+" and 10 shows "10"; negative numbers are shown as they are.
			badge.setText(number > 10 ? "10+" : "" + number);
		}
	}
}
