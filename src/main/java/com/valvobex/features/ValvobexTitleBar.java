/*
 * Compound view used from layout XML that inflates its children into itself; each screen then sets
 * the title and wires the close button to closePanel.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;

/**
 * Title bar of every feature screen: a close button, the title, and a right button (with the
 * valvobexTitleIcon image) that stays hidden unless a screen shows it.
 */
public class ValvobexTitleBar extends LinearLayout {
	private LayoutInflater inflater;

	public ValvobexTitleBar(Context context, AttributeSet attrs)  {
		super(context, attrs);
		
		inflater = LayoutInflater.from(context);
		// Inflated with this as root, so the bar's views become children of this layout and
		// findViewById works from here on.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_title_bar"), this);
	}
	
	/**
	 * Ids are resolved by name through ValvobexResources at run time, not through a generated R
	 * class.
	 */
	public void setTitle(String title) {
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleText"))).setText(title);
	}
	
	/**
	 * The close button closes the panel and this screen; its OK result closes the screens below it
	 * too.
	 */
	public void setCloseButton(final Activity activity) {
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleLeftClose")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ValvobexController.closePanel(activity);
			}
		});
	}
}
