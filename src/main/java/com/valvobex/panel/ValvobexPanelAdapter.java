/*
 * Supplies the panel list's rows, one per entry in the preferences' enabledFeatures list. getView
 * inflates or reuses a row and, for built-in features, picks an icon and a badge count taken from
 * the feed, inbox or friends controller. The "apps" feature instead shows a horizontal strip with
 * one ad item per entry in the app ads controller's list, read while holding that list's lock.
 * When the strip stops scrolling, the adapter stores its horizontal offset, which getAppAdScrollX
 * returns, and then tells the panel. Custom features show only their name and an icon looked up
 * from the feature's icon name.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHorizontalScrollView;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexPanelAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ValvobexImageRepositoryListener updateListListener;
	private Activity activity;
	private ValvobexPanel panel;
	private ViewHolder viewHolder;
	/**
	 * Set to the ad count each time the apps row is built with at least one ad.
	 */
	private int nAppAds = 0;
	/**
	 * Horizontal offset of the apps strip at its last scroll stop; stays 0 until a stop has been
	 * reported.
	 */
	protected int xAppAdScroll;

	public ValvobexPanelAdapter(ValvobexPanel panel, Activity activity)
	{
		inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		this.panel = panel;
	}

	@Override
	public int getCount()
	{
		// The count is read from the shared list on every call, so the list must be told of
		// changes through the usual BaseAdapter notification.
		return ValvobexPreferences.instance.applicationData.enabledFeatures.size();
	}

	@Override
	public Object getItem(int position)
	{
		// There are no per-row objects or ids; rows are found only by position in enabledFeatures.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls to
		// findViewById() on each row.
		if (convertView == null)
		{
			// Inflating with a null parent means the layout params on the row's root element are
			// not applied.
			convertView = (ViewGroup) inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel_item"), null);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			viewHolder = new ViewHolder();
			viewHolder.featureParent = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelFeatureParent"));
			viewHolder.appsParent = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsParent"));
			viewHolder.appsName = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsName"));
			viewHolder.appsScroll = (ValvobexHorizontalScrollView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelApps"));
			viewHolder.appsLayout = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));
			
			viewHolder.itemText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			viewHolder.iconImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemIcon"));
			viewHolder.badgeView = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));

			// The tag carries the holder, so a recycled row skips all the findViewById lookups
			// above.
			convertView.setTag(viewHolder);
		}
		else
		{
			// Get the ViewHolder back to get fast access to the TextViews.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Uses the same list and index range as getCount, so position always falls within that
		// list's bounds.
		ValvobexApplicationData.ValvobexFeature feature = ValvobexPreferences.instance.applicationData.enabledFeatures.get(position);

		String badge;
		// Only the inbox branch sets this flag, which picks the alternate badge style further
		// down.
		boolean isSpecialBadge = false;

		// Reset on every bind because a recycled view may last have shown the apps strip.
		viewHolder.featureParent.setVisibility(View.VISIBLE);
		viewHolder.appsParent.setVisibility(View.GONE);

		if (!feature.custom)
		{
			if (feature.id != null && feature.id.equals("feed"))
			{
				viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_activity_icon"));

				// A count of 0 hides the badge; any other count goes through getBadgeString, so 3
				// shows "3" and 25 shows "10+".
				int nbrMsg = ValvobexFeedController.instance.getNewMessagesNumber();

				if (nbrMsg == 0)
					viewHolder.badgeView.setVisibility(View.GONE);
				else
				{
					badge = getBadgeString(nbrMsg);
					viewHolder.badgeView.setVisibility(View.VISIBLE);
					viewHolder.badgeView.setText("" + badge);
				}
			}
			else if (feature.id != null && feature.id.equals("inbox"))
			{
				viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_messages_icon"));

				int nbrMsg = ValvobexInboxController.instance.getNewChatsNumber();

				if (nbrMsg == 0)
					viewHolder.badgeView.setVisibility(View.GONE);
				else
				{
					badge = getBadgeString(nbrMsg);
					viewHolder.badgeView.setVisibility(View.VISIBLE);
					viewHolder.badgeView.setText("" + badge);
				}
				
				// Inbox badges get the light background with grey text.
				isSpecialBadge = true;
			}
			else if (feature.id != null && feature.id.equals("invite"))
			{
				viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_invite_icon"));

				int nbrMsg = ValvobexFriendsController.instance.getUnfollowedUsersNumber();

				if (nbrMsg == 0)
					viewHolder.badgeView.setVisibility(View.GONE);
				else
				{
					badge = getBadgeString(nbrMsg);
					viewHolder.badgeView.setVisibility(View.VISIBLE);
					viewHolder.badgeView.setText("" + badge);
				}
			}
			else if (feature.id != null && feature.id.equals("feedback"))
			{
				viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_icon"));
				viewHolder.badgeView.setVisibility(View.GONE);
			}
			else if (feature.id != null && feature.id.equals("radar"))
			{
				viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_radar_icon"));

				int nbrMsg = ValvobexFriendsController.instance.getNearByUsersNumber();

				if (nbrMsg == 0)
					viewHolder.badgeView.setVisibility(View.GONE);
				else
				{
					badge = getBadgeString(nbrMsg);
					viewHolder.badgeView.setVisibility(View.VISIBLE);
					viewHolder.badgeView.setText("" + badge);
				}
			}
			else if (feature.id != null && feature.id.equals("apps"))
			{
				viewHolder.featureParent.setVisibility(View.GONE);
				viewHolder.appsParent.setVisibility(View.VISIBLE);

				viewHolder.appsName.setText(feature.name);
				// Clears ad items left from an earlier bind before the list is built again.
				viewHolder.appsLayout.removeAllViewsInLayout();
				// Holds the ads list's monitor while its size is read and its entries are walked,
				// which keeps out any other code that locks the same list.
				synchronized (ValvobexAppAdsController.instance.appAds)
				{
					// no ads
					if (ValvobexAppAdsController.instance.appAds.size() == 0)
					{
						// With no ads the whole row is hidden and returned at once, skipping the
						// badge styling and the name set at the end.
						viewHolder.appsParent.setVisibility(View.GONE);
						convertView.setVisibility(View.GONE);
						return convertView;
					}
					nAppAds = ValvobexAppAdsController.instance.appAds.size();
					// load apps banners
					for (ValvobexAppAd appAd : ValvobexAppAdsController.instance.appAds)
					{
						// One ad item view per ad, added in list order.
						ValvobexAppAdItem adItem = new ValvobexAppAdItem(activity);
						adItem.setAppAd(appAd);

						viewHolder.appsLayout.addView(adItem);
					}
				}

				// keep this row's scroll view; the shared holder field moves on to other rows
				final ValvobexHorizontalScrollView appsScroll = viewHolder.appsScroll;
				// The listener is replaced on every bind, so only the scroll view bound most
				// recently reports stops.
				appsScroll.setListener(new ValvobexHorizontalScrollView.ValvobexHorizontalScrollViewListener()
				{
					@Override
					public void onScrollStopped()
					{
						// The offset is stored before the panel is notified, so the panel can read
						// it through getAppAdScrollX.
						xAppAdScroll = appsScroll.getScrollX();
						panel.appAdsScrollEnded();
					}
				});
			}
			
			// Styling runs even when the badge is hidden, so a recycled row switches cleanly
			// between the two looks.
			if (isSpecialBadge)
			{
				viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge_2"));
				viewHolder.badgeView.setPadding(0, 0, 0, 0);
				viewHolder.badgeView.setTextColor(Color.rgb(102, 102, 102));
				viewHolder.badgeView.setShadowLayer(1f, 0f, 2f, Color.rgb(255, 255, 255));
			}
			else
			{
				viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge"));
				viewHolder.badgeView.setPadding(0, 0, 0, 0);
				viewHolder.badgeView.setTextColor(Color.rgb(204, 204, 204));
				viewHolder.badgeView.setShadowLayer(1f, 0f, 2f, Color.rgb(0, 0, 0));
			}
		}
		else
		{
			// Custom features never show a badge.
			viewHolder.badgeView.setVisibility(View.GONE);
			viewHolder.iconImage.setImageResource(ValvobexDisplayUtils.getIconFromName(feature.icon));
		}

		// Restores visibility in case this recycled view was an apps row hidden for having no ads.
		convertView.setVisibility(View.VISIBLE);
		viewHolder.itemText.setText(feature.name);

		return convertView;
	}

	/**
	 * Counts above 10 become "10+", so 11 gives "10+" while 10 gives "10".
	 */
	private String getBadgeString(Integer nbrMsg)
	{
		String badge;
		if (nbrMsg > 10)
		{
			badge = "10+";
		}
		else
		{
			badge = "" + nbrMsg;
		}
		return badge;
	}

	public int getAppAdScrollX()
	{
		return xAppAdScroll;
	}

	/**
	 * Per-row cache of child views, stored in the row's tag.
	 */
	private static class ViewHolder
	{
		public TextView itemText;
		public ImageView iconImage;
		public TextView badgeView;
		public ViewGroup featureParent;
		public ViewGroup appsParent;
		public TextView appsName;
		public ValvobexHorizontalScrollView appsScroll;
		public ViewGroup appsLayout;
	}
}
