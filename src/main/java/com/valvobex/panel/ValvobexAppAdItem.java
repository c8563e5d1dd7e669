package com.valvobex.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

/**
 * 
 * A view showing a single app ad
 * 
 */
public class ValvobexAppAdItem extends LinearLayout {
	private Activity activity;
	private LayoutInflater inflater;
	private ImageView icon;
	private TextView name;
	private ValvobexAppAd appAd;
		
	/**
	 * Constructor
	 * @param context
	 */
	public ValvobexAppAdItem(Activity context) {
		super(context);
		activity = context;
		inflater = LayoutInflater.from(context);
		// Inflates into this view as parent, so the findViewById calls in setAppAd find the
		// layout's children.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_app_ad_item"), this /* parent view */);		
	}
	
	/**
	 * Sets the actual ValvobexAppAd to this view.
	 * @param aAppAd
	 */
	public void setAppAd(ValvobexAppAd aAppAd) {
		
		// aAppAd must not be null, because its fields are read below and in the click handler.
		appAd = aAppAd;
		
		icon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
		// Once the listener reports the image fetched, getImage is called again with a null
		// listener, so it does not register another callback.
		ValvobexDisplayUtils.getImage(appAd.icon, icon, new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				// reload the icon on the UI thread once it has been fetched
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.getImage(appAd.icon, icon, null);
					}
				});
			}
		});
		
		name = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		name.setText(appAd.name == null ? "" : appAd.name);
		
		// Recolours the name only when leadingColor is not -1.
		if (ValvobexPreferences.instance.applicationData.leadingColor != -1L) {
			int leadingColor = ValvobexDisplayUtils.getLeadingColor();
			name.setTextColor(leadingColor);
		}
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppCategory"))).setText(appAd.category == null ? "" : appAd.category);
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppDeveloper"))).setText(appAd.developer == null ? "" : appAd.developer);
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"))).setText(appAd.isFree ? "Free" : appAd.price);

		LinearLayout ratingLayout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexAppRating"));
		// INVISIBLE keeps the rating row's space, while GONE below removes the whole
		// category/developer/rating block.
		if (appAd.rating <= 0) ratingLayout.setVisibility(View.INVISIBLE);	
		else
		{	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (int i=0; i<5; i++)
			{
				ImageView star = new ImageView(getContext());
				star.setLayoutParams(params);
				// Draws five stars. For example, rating 3.5 gives stars 0–2 full, star 3 half and
				// star 4 empty. A rating like 3.7 never equals i + 0.5, so it shows four full
				// stars.
				if (appAd.rating - 0.5 == i)
					star.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_apps_star_half"));
				else if (appAd.rating > i)
					star.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_apps_star_full"));
				else 
					star.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_apps_star_empty"));
				ratingLayout.addView(star);
			}
		}
		
		// The description replaces the details block only when there is no rating, no category and
		// no developer.
		if (appAd.rating <= 0 && appAd.category == null && appAd.developer == null) { // showing description
			findViewById(ValvobexResources.getResourceId("id/valvobexAppCategoryDeveloperRating")).setVisibility(View.GONE);
			TextView description = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppDescription"));
			description.setVisibility(View.VISIBLE);
			description.setText(appAd.description == null ? "" : appAd.description);
		}
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// For example, appVendor 1 with id 42 logs "VENDOR1_42". An id of 0 falls back to
				// the app name.
				String logData = "VENDOR" + ValvobexPreferences.instance.applicationData.appVendor + "_" +
						(appAd.id == 0 ? appAd.name : appAd.id);

				new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logData);

				String url = (appAd.url == null ? "" : appAd.url);
				
				// Vendor 1 opens the URL inside the app discovery activity. Any other vendor hands
				// it to the system viewer.
				if (ValvobexPreferences.instance.applicationData.appVendor == 1) {
					Intent intent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
					intent.putExtra("clickUrl", url);
					activity.startActivity(intent);
				} else {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No app opens the ad's link: the tap does nothing.
					}
				}
			}
		});
	}	
}
