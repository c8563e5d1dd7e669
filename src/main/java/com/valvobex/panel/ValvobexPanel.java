/*
 * Manages a slide-in menu that lives inside the host activity's content FrameLayout, plus an
 * invisible strip at the screen edge that catches the opening swipe. The host drives it. The
 * constructor builds the views and registers once for close-button events. onStart reattaches the
 * views and registers for feed, friends, ads and welcome updates, and onStop drops those four
 * again. Controller callbacks redraw through refresh, which moves to the UI thread first. isOpen
 * and swipeEnabled together decide whether the strip is visible, and every method that changes
 * either one resets that visibility.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexActivationButton;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexAppAdsControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexWelcomeObserver;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileEditBio;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHorizontalScrollView;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The side panel laid over the host activity's content: the own profile on top and one row per
 * enabled feature below. A row opens its screen, a custom row fires the host's menu event. The
 * panel opens with openMenu, the activation button or a swipe from the screen edge, and closes
 * with closeMenu, Back, a tap beside it or the close button of any Valvobex screen.
 */
public class ValvobexPanel implements ValvobexControllerObserver, ValvobexFeedControllerObserver, ValvobexFriendsControllerObserver, ValvobexAppAdsControllerObserver, ValvobexWelcomeObserver
{
	/**
	 * Width of the screen edge that takes the opening swipe, and the distance the swipe must
	 * cover, both in dp.
	 */
	private static final int SWIPE_EDGE_WIDTH = 20;
	private static final int SWIPE_DISTANCE = 30;
	
	/**
	 * The host activity; its content view receives both the panel and the swipe strip.
	 */
	private Activity activity;
	/**
	 * A full-screen overlay: its background closes the panel on tap, and its inner layout holds
	 * the menu.
	 */
	private View panelView;
	/**
	 * An invisible edge strip, shown only while the panel is closed and swiping is enabled.
	 */
	private View swipeView;
	private ListView listView;
	private ValvobexPanelAdapter adapter;
	private ValvobexActivationButton activationButton;
	private boolean isOpen = false;
	private boolean swipeEnabled = true;
	/**
	 * Raw screen x of the last ACTION_DOWN, used as the origin for measuring the swipe.
	 */
	private float swipeStartX;

	public ValvobexPanel(Activity activity)
	{
		this.activity = activity;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with no parent; it joins the view tree only in attach.
		panelView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel"), null);
		panelView.setVisibility(View.GONE);
		// A tap beside the panel closes it.
		panelView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				closeMenu();
			}
		});
		// Taps on the panel itself stay there.
		panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout")).setClickable(true);
		
		listView = (ListView) panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAll"));
		adapter = new ValvobexPanelAdapter(this, activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row positions map one to one onto enabledFeatures, so the adapter must list the
				// features in that same order.
				openFeature(ValvobexPreferences.instance.applicationData.enabledFeatures.get(position));
			}
		});
		
		initProfile();
		
		swipeView = new View(activity);
		swipeView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// getRawX is in screen coordinates, so the DOWN and MOVE positions compare
					// directly.
					swipeStartX = event.getRawX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Example: with density 2 the threshold is 60 px. A drag from x 700 to 630
					// gives -70, which is negated to 70 for a panel that does not open right, so
					// the panel opens.
					float distance = event.getRawX() - swipeStartX;
					// A panel that opens to the right is pulled from the left edge towards the right.
					if (!ValvobexPreferences.instance.applicationData.opensRight)
					{
						distance = -distance;
					}
					// The rest of the gesture still comes here once the panel is open.
					if (!isOpen && distance > dpToPx(SWIPE_DISTANCE))
					{
						openMenu();
					}
				}
				// Returning true claims the whole gesture, so the strip also keeps these touches
				// from the host views beneath it.
				return true;
			}
		});
		
		// The close button of any Valvobex screen closes the panel too, also while the host is
		// stopped behind that screen.
		ValvobexController.registerObserver(this);
	}
	
	public void onStart()
	{
		attach();
		ValvobexFeedController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexAppAdsController.registerObserver(this);
		ValvobexController.registerWelcomeObserver(this);
		ValvobexFeedController.instance.getFeed();
		updateBadges();
		updateProfile();
	}
	
	public void onStop()
	{
		ValvobexFeedController.unregisterObserver(this);
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexAppAdsController.unregisterObserver(this);
		ValvobexController.unregisterWelcomeObserver(this);
	}
	
	/**
	 * Puts the panel and the swipe edge on top of the host's content. setContentView clears the
	 * content, so this runs again on every start and open.
	 */
	private void attach()
	{
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		// opensRight places both the panel and the strip on the left edge; otherwise both go on
		// the right edge.
		int side = (ValvobexPreferences.instance.applicationData.opensRight ? Gravity.LEFT : Gravity.RIGHT);
		
		// Added only when the strip is not already a child of content, so repeated calls do not
		// add it twice.
		if (swipeView.getParent() != content)
		{
			content.addView(swipeView);
		}
		// The layout params are reset on every call, so a change of opensRight moves the strip to
		// the other edge.
		swipeView.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(SWIPE_EDGE_WIDTH), ViewGroup.LayoutParams.MATCH_PARENT, side));
		swipeView.setVisibility(swipeEnabled && !isOpen ? View.VISIBLE : View.GONE);
		
		if (panelView.getParent() != content)
		{
			content.addView(panelView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		View panelLayout = panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		((FrameLayout.LayoutParams) panelLayout.getLayoutParams()).gravity = side;
		// Keeps the panel above the strip and above any views the host added after it.
		panelView.bringToFront();
	}
	
	public void openMenu()
	{
		attach();
		// The welcome popup only tells the user about the panel, so it goes once the panel is seen.
		ValvobexController.instance.hideWelcomePopup();
		// Persisted at once with write, so the flag holds across later launches.
		ValvobexPreferences.instance.everDisplayedValvobex = true;
		ValvobexPreferences.instance.write();
		
		isOpen = true;
		// Hidden while the panel is open, so the strip cannot start another swipe.
		swipeView.setVisibility(View.GONE);
		updateProfile();
		// Redraws the rows so they are current when the panel appears.
		adapter.notifyDataSetChanged();
		panelView.setVisibility(View.VISIBLE);
		// Ads are requested on every open; the ads controller's answer comes to gotAppAds.
		ValvobexAppAdsController.instance.doGetAppAds(activity);
	}
	
	public void closeMenu()
	{
		isOpen = false;
		panelView.setVisibility(View.GONE);
		// The strip comes back only if pauseSwipe has not turned swiping off.
		swipeView.setVisibility(swipeEnabled ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Back closes an open panel and is then used up. Otherwise the host handles it.
	 */
	public boolean onBackPressed()
	{
		if (isOpen)
		{
			closeMenu();
			return true;
		}
		return false;
	}
	
	/**
	 * The button opens the panel on click and shows the current badge count right away.
	 */
	public void setActivationButton(ValvobexActivationButton valvobexActivationButton)
	{
		activationButton = valvobexActivationButton;
		activationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				openMenu();
			}
		});
		activationButton.setIcon();
		updateBadges();
	}
	
	public void setIcon()
	{
		if (activationButton != null)
		{
			activationButton.setIcon();
		}
	}
	
	/**
	 * Turns off the edge swipe until resumeSwipe is called; openMenu and the activation button
	 * still open the panel.
	 */
	public void pauseSwipe()
	{
		swipeEnabled = false;
		swipeView.setVisibility(View.GONE);
	}
	
	public void resumeSwipe()
	{
		swipeEnabled = true;
		swipeView.setVisibility(isOpen ? View.GONE : View.VISIBLE);
	}
	
	private void openFeature(ValvobexApplicationData.ValvobexFeature feature)
	{
		// Custom rows belong to the host: the event goes to it and the panel closes. Built-in rows
		// leave the panel open behind the new screen.
		if (feature.custom)
		{
			ValvobexController.instance.fireMenuEvent(feature.eventId);
			closeMenu();
			return;
		}
		
		Intent intent = null;
		if ("feed".equals(feature.id))
		{
			intent = new Intent(activity, ValvobexFeedActivity.class);
		}
		else if ("feedback".equals(feature.id))
		{
			intent = new Intent(activity, ValvobexFeedbackRootActivity.class);
		}
		else if ("invite".equals(feature.id))
		{
			intent = new Intent(activity, ValvobexFindFriendsRootActivity.class);
		}
		else if ("radar".equals(feature.id))
		{
			intent = new Intent(activity, ValvobexRadarActivity.class);
		}
		else if ("inbox".equals(feature.id))
		{
			intent = new Intent(activity, ValvobexInboxActivity.class);
		}
		
		// The apps row has no screen of its own: its ads open on their own tap.
		if (intent != null)
		{
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Wires the profile area's buttons once; updateProfile later decides which of them are
	 * visible.
	 */
	private void initProfile()
	{
		panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileBioEdit")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				activity.startActivity(new Intent(activity, ValvobexProfileEditBio.class));
			}
		});
		panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				activity.startActivity(intent);
			}
		});
		panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows the own user: photo, name, city, counts and bio once signed in, a connect prompt while
	 * anonymous, and a connect button for each enabled network that is not connected yet.
	 */
	private void updateProfile()
	{
		final ValvobexUser user = ValvobexPreferences.instance.user;
		View signedLayout = panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelSignedUserLayout"));
		View unsignedView = panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelUnsignedUser"));
		if (user == null || user.isAnonymous())
		{
			signedLayout.setVisibility(View.GONE);
			unsignedView.setVisibility(View.VISIBLE);
		}
		else
		{
			signedLayout.setVisibility(View.VISIBLE);
			unsignedView.setVisibility(View.GONE);
			
			final ImageView userImage = (ImageView) panelView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelUserImage"));
			// After a fetch, the listener calls getUserImage again on the UI thread with no
			// listener, so the loaded photo is set without starting another callback.
			ValvobexDisplayUtils.getUserImage(user, userImage, new ValvobexImageRepositoryListener()
			{
				@Override
				public void onImageFetched()
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							ValvobexDisplayUtils.getUserImage(user, userImage, null);
						}
					});
				}
			});
			setText("id/valvobexPanelUserName", ValvobexDisplayUtils.getDisplayName(user));
			setText("id/valvobexPanelUserLocation", user.city);
			setText("id/valvobexPanelFollowers", user.numFollowers + "");
			setText("id/valvobexPanelFollowing", user.numFollowing + "");
			setText("id/valvobexPanelPosts", user.numFeeds + "");
			setText("id/valvobexPanelProfileBio", user.customString1);
		}
		
		ValvobexApplicationData applicationData = ValvobexPreferences.instance.applicationData;
		// With no user, neither network counts as connected, so each enabled network shows its
		// connect button.
		boolean facebookConnected = user != null && ValvobexPreferences.isConnectedToFacebook();
		boolean twitterConnected = user != null && ValvobexPreferences.isConnectedToTwitter();
		setVisible("id/valvobexPanelProfileFacebookConnect", applicationData.enableFacebook && !facebookConnected);
		setVisible("id/valvobexPanelProfileFacebookSignedText", applicationData.enableFacebook && facebookConnected);
		// The signed-in text is set even while hidden, so it is current whenever it shows.
		setText("id/valvobexPanelProfileFacebookSignedText", "Facebook: " + ValvobexPreferences.instance.userInfo.facebookFirstName);
		setVisible("id/valvobexPanelProfileTwitterConnect", applicationData.enableTwitter && !twitterConnected);
		setVisible("id/valvobexPanelProfileTwitterSignedText", applicationData.enableTwitter && twitterConnected);
		setText("id/valvobexPanelProfileTwitterSignedText", "Twitter: " + ValvobexPreferences.instance.userInfo.twitterDisplayName);
	}
	
	private void setText(String id, String text)
	{
		((TextView) panelView.findViewById(ValvobexResources.getResourceId(id))).setText(text);
	}
	
	private void setVisible(String id, boolean visible)
	{
		panelView.findViewById(ValvobexResources.getResourceId(id)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The activation button's badge counts the new feed items and the new chats.
	 */
	private void updateBadges()
	{
		adapter.notifyDataSetChanged();
		if (activationButton != null)
		{
			// Example: 3 new feed messages and 2 new chats give a badge of 5.
			activationButton.setBadge(ValvobexFeedController.instance.getNewMessagesNumber() + ValvobexInboxController.instance.getNewChatsNumber());
		}
	}
	
	/**
	 * Shared by all controller callbacks; the redraw is posted to the UI thread because views may
	 * be changed only there.
	 */
	private void refresh()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateBadges();
				updateProfile();
			}
		});
	}
	
	/**
	 * Logs an impression for each app ad the strip shows at its stopped scroll offset, once per ad
	 * list.
	 */
	public void appAdsScrollEnded()
	{
		// Every row holds the strip, and only the apps row shows it.
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			// Only rows on screen are children of the ListView, so an apps row scrolled out of
			// view logs nothing.
			View row = listView.getChildAt(i);
			if (row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsParent")).getVisibility() == View.VISIBLE)
			{
				logImpressions(row);
			}
		}
	}
	
	private void logImpressions(View appsRow)
	{
		View appsScroll = appsRow.findViewById(ValvobexResources.getResourceId("id/valvobexPanelApps"));
		ViewGroup appsLayout = (ViewGroup) appsRow.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));
		// The offset comes from the adapter's saved value. Example: offset 300 and strip width 480
		// give the window 300 to 780. A tile spanning 250 to 350 overlaps it and counts; one
		// spanning 780 to 880 does not.
		int left = adapter.getAppAdScrollX();
		int right = left + appsScroll.getWidth();
		
		for (int i = 0; i < appsLayout.getChildCount(); i++)
		{
			View adView = appsLayout.getChildAt(i);
			// markViewed is asked only about tiles inside the window, and a true answer skips the
			// log, so each ad is logged once.
			if (adView.getRight() > left && adView.getLeft() < right && !ValvobexAppAdsController.instance.markViewed(i))
			{
				// The strip holds one tile per ad, in the order of the list.
				logImpression(ValvobexAppAdsController.instance.appAds.get(i));
			}
		}
	}
	
	private void logImpression(ValvobexAppAd appAd)
	{
		// Same form as the click log: for example "VENDOR1_42", or the name when the id is 0.
		String logData = "VENDOR" + ValvobexPreferences.instance.applicationData.appVendor + "_" +
				(appAd.id == 0 ? appAd.name : appAd.id);
		// Built with a null listener, so no answer to this log call is handled.
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logData);
		
		final String impressUrl = appAd.impressUrl;
		if (impressUrl != null && !impressUrl.equals(""))
		{
			// The ad network counts the impression when its tracking url is read.
			new Thread()
			{
				public void run()
				{
					try
					{
						URLConnection connection = new URL(impressUrl).openConnection();
						connection.getInputStream().close();
					}
					catch (IOException e)
					{
						// A failure is only logged; the impression is not sent again.
						ValvobexLogger.e("Cannot report app ad impression", e);
					}
				}
			}.start();
		}
	}
	
	private int dpToPx(int dp)
	{
		// The result is truncated: with density 1.5, SWIPE_DISTANCE 30 gives 45 px, and 25 dp
		// would give 37.
		return (int) (dp * activity.getResources().getDisplayMetrics().density);
	}

	@Override
	public void gotAppAds()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				adapter.notifyDataSetChanged();
				// The ads shown before any scroll count as seen once the strip is laid out.
				listView.post(new Runnable()
				{
					public void run()
					{
						// The panel may have closed before this post ran, so impressions are
						// logged only while it is shown.
						if (isOpen)
						{
							appAdsScrollEnded();
						}
					}
				});
			}
		});
	}

	@Override
	public void gotNewFeedMessages()
	{
		refresh();
	}

	@Override
	public void gotUnfollowedFriends()
	{
		refresh();
	}

	@Override
	public void gotFollowers()
	{
		refresh();
	}

	@Override
	public void gotNearby()
	{
		refresh();
	}

	@Override
	public void gotApplicationData()
	{
		refresh();
	}

	@Override
	public void gotUserData()
	{
		refresh();
	}

	@Override
	public void closeButtonClicked()
	{
		closeMenu();
	}

	@Override
	public void userCreated()
	{
	}

	@Override
	public void onWelcome()
	{
		// A popup that comes while the panel is open has nothing left to tell.
		if (isOpen)
		{
			ValvobexController.instance.hideWelcomePopup();
		}
	}
}
