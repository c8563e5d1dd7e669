/*
 * Helpers that turn users and app settings into display strings, load user pictures into image
 * views and show the shared dialogs. Picture loaders first ask ValvobexImageRepository for a
 * cached bitmap. On a miss they start a fetch whose listener, such as the one from
 * getUpdateListListener, refreshes a list adapter on the UI thread once the picture arrives. The
 * name helpers build on getDisplayName. Several methods read the current user or the application
 * data from ValvobexPreferences.instance, which must be in place before they run. The dialogs
 * share one translucent, dimmed setup and close themselves after a button press or a delay.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;

public class ValvobexDisplayUtils 
{
	/**
	 * Gets a listener that is supposed to get called after image repository
	 * has done fetching something
	 * @param activity activity on whose UI thread the adapter gets refreshed
	 * @param adapter adapter that will get refreshed
	 * @return listener to pass to the image repository during fetch
	 */
	public static ValvobexImageRepositoryListener getUpdateListListener(final Activity activity, final BaseAdapter adapter)
	{
		// Both callbacks ignore their argument and do the same thing, so a failed fetch also
		// redraws the list and its rows re-bind. notifyDataSetChanged has to run on the UI thread,
		// so each call is posted there through the activity.
		return new ValvobexImageRepositoryListener()
		{
			public void onSuccess(final String url){
				activity.runOnUiThread(new Runnable(){ public void run()
				{
					adapter.notifyDataSetChanged();
				}
			});};

			public void onFailure(final String msg){
				activity.runOnUiThread(new Runnable() {
					public void run()
					{
						adapter.notifyDataSetChanged();
					}
				});
				
			};
		};
	}
	
	/**
	 * Builds the short name shown for a user, and a null user means the stored current user.
	 */
	public static String getDisplayName(ValvobexUser user)
	{
		String name;
		if(user == null)
		{
			user = ValvobexPreferences.instance.user;
			// No user is stored yet: there is no name to show.
			if(user == null)
			{
				return "";
			}
		}
			
		// System users show first and last name in full. For a system user with a null firstName
		// and no lastName, this branch returns null.
		if(user != null && user.isSystem())
		{
			if(user.lastName == null || user.lastName.equals(""))
			{
				name = user.firstName;
			}
			else
			{
				name = user.firstName + " " + user.lastName;
			}
			
		}
		else 
		{
			// Other users are shortened to a first name plus a last initial. With no lastName, the
			// initial comes from the last word of firstName. "John Smith" has one space at index
			// 4, so it becomes "John S.". "Anna Maria Lee" gives "Anna L.", dropping the middle
			// words. A trailing space, as in "John ", gives just "John".
			if(user.lastName == null || user.lastName.equals(""))
			{
				if(user.firstName == null)
				{
					name = "";
				}
				else
				{
					int index = user.firstName.lastIndexOf(' ');
					if(index == -1)
					{
						name = user.firstName;
					}
					else
					{
						int lastIndex = index;
						index = user.firstName.indexOf(' ');
						if(index == lastIndex)
						{
							if(user.firstName.length() <= index + 1)
							{
								name = user.firstName.substring(0,index);
							}
							else
							{
							name = user.firstName.substring(0, index + 2) + ".";
							}
						}
						else if(user.firstName.length() <= lastIndex + 1)
						{
							name = user.firstName.substring(0,index);
						}
						else
						{
							name = user.firstName.substring(0,index) + " " + user.firstName.substring(lastIndex + 1, lastIndex + 2) + ".";
						}
					}
				}
			}
			else if (user.firstName == null)
			{
				name = user.lastName;
			}
			else 
			{
				// lastName is known to be non-empty here, so charAt(0) always has a character;
				// "John" and "Doe" give "John D.".
				name = user.firstName + " " + user.lastName.charAt(0) + ".";
			}
		}
		
		return name;
	}
	
	/**
	 * Unlike getDisplayName, this keeps the full last name and treats only null as missing, so an
	 * empty lastName still adds the joining space.
	 */
	public static String getSocialDisplayName(ValvobexSocialNetworkUser user)
	{
		String name;
		if(user.lastName == null)
		{
			if(user.firstName == null)
				name = "";
			else
				name = user.firstName;
		}
		else
		{
			if(user.firstName == null)
				name = user.lastName;
			else
				name = user.firstName + " " + user.lastName;
		}
		return name;
	}
	
	/**
	 * Names at most the first two users: five users give "A and B", and the rest are left out.
	 */
	public static String getUserNamesList(List<ValvobexUser> users)
	{
		String text = "";
		if(users == null || users.size() == 0)
		{
			text = "";
		}
		else if (users.size() == 1)
		{
			text = getDisplayName(users.get(0));
		}
		else
		{
			text = getDisplayName(users.get(0)) + " and " + getDisplayName(users.get(1));
		}
		return text;
		
	}
	
	/**
	 * Shows the cached picture at once when the repository has it. Otherwise it shows the
	 * empty-user drawable and starts a rounded fetch whose listener is told when that fetch ends.
	 * A null user means the stored current user, which must then exist.
	 */
	public static void getUserImage(ValvobexUser user, ImageView v, ValvobexImageRepositoryListener listener)
	{
		if(user == null) user = ValvobexPreferences.instance.user;
		Bitmap bitmap = 
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl());
        if (bitmap != null) 
        {
        	v.setImageBitmap(bitmap);
        }
        else 
        {
        	v.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
        	ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
        }
	}
	
	/**
	 * Works like getUserImage but for a social network user, with no fallback for a null user.
	 */
	public static void getSocialNetworkUserImage(ValvobexSocialNetworkUser user, ImageView v, ValvobexImageRepositoryListener listener)
	{
		Bitmap bitmap = 
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl());
        if (bitmap != null) 
        {
        	v.setImageBitmap(bitmap);
        }
        else 
        {
        	v.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
        	ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
        }
	}
	
	/**
	 * A null url leaves the view untouched. A cache miss starts an unrounded fetch without setting
	 * a placeholder, so the view keeps whatever it showed before.
	 */
	public static void getImage(String url, ImageView v, ValvobexImageRepositoryListener listener)
	{
		if (url != null)
		{
			Bitmap bitmap = 
					ValvobexImageRepository.instance.getImage(url);
				if (bitmap != null) 
				{
					v.setImageBitmap(bitmap);
				}
				else 
				{
					ValvobexImageRepository.instance.getImage(url, false,listener);
				}
		}
	}
	
	/**
	 * Gets the leading color as defined in Preferences
	 * @return an int with method android.graphics.Color.rgb(int r, int g, int b)
	 */
	public static int getLeadingColor()
	{
		int colorInt;
		
		// A stored value of -1 means white. Otherwise the low 24 bits are read as packed red,
		// green and blue: 0x336699 gives r 0x33, g 0x66 and b 0x99. Color.rgb then sets full
		// alpha, so any higher bits of the stored value are dropped.
		colorInt = (int)ValvobexPreferences.instance.applicationData.leadingColor;
		if(colorInt == -1)
		{
			colorInt = Color.rgb(255,255,255);
		}
		else
		{
			int r, g, b;
			r = (colorInt & 0xff0000) >> 16;
			g = (colorInt & 0xff00) >> 8;
			b = colorInt & 0xff;
			colorInt = Color.rgb(r,g,b);
		}
		
		return colorInt;
	}
	
	
	
	public static String getFirstName(ValvobexUser user)
	{
		return user.firstName;
	}
	
	/**
	 * Works like getUserNamesList but names up to three users: three or more give "A, B and C",
	 * and the rest are left out.
	 */
	public static String getUsersString(List<ValvobexUser> users)
	{
		String text = "";
		if(users == null || users.size() == 0)
		{
			text = "";
		}
		else if(users.size() == 1)
		{
			text = getDisplayName(users.get(0));
		}
		else if(users.size() == 2)
		{
			text = getDisplayName(users.get(0)) + " and " + getDisplayName(users.get(1));
		}
		else
		{
			text = getDisplayName(users.get(0)) + ", " +
				getDisplayName(users.get(1)) + " and " +
				getDisplayName(users.get(2));
		}
		
		return text;	
	}
	
	/**
	 * Returns null when the user has no location or the distance is exactly 0. The distance is
	 * divided by 1000, then by 1.6 more for miles, then cut to one decimal rather than rounded.
	 * 2345 gives "2.3 km", or 1.4656 and so "1.4 mi". A whole value still prints a decimal, as in
	 * "2.0 km".
	 */
	public static String getDistanceString(ValvobexUser user)
	{
		String text = null;
		
		if(user.location != null && user.location.distance != 0.0)
		{
			double currentDistance;
			
			currentDistance = user.location.distance/1000;
			if(ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.MILES)
			{
				currentDistance /= 1.6;
			}
			currentDistance = (double)((int)(currentDistance*10))/10;
			
			text = currentDistance + " ";
			if(ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.KM)
			{
				text = text + "km";
			}
			else
			{
				text = text + "mi";
			}
		}
		
		return text;
	}
	
	/**
	 * The activity's layout must contain the valvobexProgress view. GONE, unlike INVISIBLE, lets
	 * the layout reclaim the view's space.
	 */
	public static void setProgressBar(Activity a, boolean isProgress)
	{
		if (isProgress)
		{
			a.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.VISIBLE);
		}
		else
		{
			a.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts a fetch only to fill the repository's cache. No listener is passed, so nothing is
	 * told when the fetch ends.
	 */
	public static void preLoadImage(String url, boolean isRounded)
	{
		if (url != null)
		{
			ValvobexImageRepository.instance.getImage(url, isRounded, null);
		}
	}
	
	/**
	 * Picks singular or plural text: 0 gives "No followers", 1 gives "1 follower" and 7 gives "7
	 * followers".
	 */
	public static String getFollowersString(ValvobexUser user)
	{
		if(user.numFollowers == 0)
			return "No followers";
		if(user.numFollowers == 1)
			return "1 follower";
		return user.numFollowers + " followers";
	}
	
	/**
	 * Resolves a drawable from the given name, so "share" looks up drawable/valvobex_icon_share. A
	 * null name uses the default menu icon.
	 */
	public static int getIconFromName(String name)
	{
		String path;
		if(name != null)
		{
			path = "drawable/valvobex_icon_" + name;
		}
		else
		{
			path = "drawable/valvobex_default_menu_icon";
		}	
		
		return ValvobexResources.getResourceId(path);	
	}
	
	/**
	 * Returns a resource name, not an id, so callers still have to resolve it. Any icon value not
	 * listed, null included, falls back to the same drawable as THREE_DOTS_IN_CIRCLE.
	 */
	public static String getIcon()
	{
		if(ValvobexController.instance.icon == Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE)
		{
			return "drawable/valvobex_activation_icon_1";
		}
		else if(ValvobexController.instance.icon == Valvobex.ValvobexIcon.THREE_LINES)
		{
			return "drawable/valvobex_activation_icon_2";
		}
		else if(ValvobexController.instance.icon == Valvobex.ValvobexIcon.THREE_DOTS)
		{
			return "drawable/valvobex_activation_icon_3";
		}
		else if(ValvobexController.instance.icon == Valvobex.ValvobexIcon.PERSON)
		{
			return "drawable/valvobex_activation_icon_4";
		}
		else
		{
			return "drawable/valvobex_activation_icon_1";
		}
	}
	
	/**
	 * Both buttons start ValvobexProfileBridge with request code 101 and differ only in the
	 * "network" extra. The result arrives in the calling activity's onActivityResult.
	 */
	public static void displaySignInDialog(final Activity activity, String signInDescription)
	{
		// The translucent, title-less theme with a 0.6 dim behind the window is the setup shared
		// with displayYesNoDialog.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = (float).6;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_radar_dialog"));
		String title = "Welcome To " + ValvobexPreferences.instance.applicationData.appName + "!";
		TextView message = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		message.setText(title);
		
		// signInDescription completes the sentence, so "follow this user" gives "Connect with
		// Facebook or Twitter to follow this user".
		String signin = "Connect with Facebook or Twitter to " + signInDescription;
		TextView signinText = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexSigninMessage"));
		signinText.setText(signin);
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				Intent i = new Intent(activity, ValvobexProfileBridge.class);
				i.putExtra("network", "facebook");
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				dialog.dismiss();
			}});
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				Intent i = new Intent(activity, ValvobexProfileBridge.class);
				i.putExtra("network", "twitter");
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				dialog.dismiss();
			}});
		
		dialog.show();
	}
	
	/**
	 * listener must not be null. Each button passes it the dialog and either BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE, and closes the dialog only after the listener returns.
	 */
	public static void displayYesNoDialog(final Activity activity, String title, String text, String yesText, String noText, final DialogInterface.OnClickListener listener)
	{
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = (float).6;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_yes_no_dialog"));
		
		((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoTitle"))).setText(title);
		((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoString"))).setText(text);
		
		((Button)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes"))).setText(yesText);
		((Button)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo"))).setText(noText);
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				listener.onClick(dialog, Dialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}});
		
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo")).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				listener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
				dialog.dismiss();
			}});
		
		dialog.show();
	}
	
	/**
	 * Shows the text, fades it in over 200 ms and dismisses itself after 1500 ms, unless the
	 * activity is destroyed by then.
	 */
	public static void displayCheckDialog(final Activity activity, String text)
	{
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = (float).6;
		dialog.getWindow().setAttributes(lp);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_check_dialog"));
		((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckText"))).setText(text);
		// The fade runs on the inner layout view and starts right after show.
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(200);
		dialog.show();
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckLayout")).startAnimation(a);
		// Handler() binds to the calling thread's Looper, so this method must be called on a
		// thread that has one, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){public void run()
		{
			// A destroyed activity has already taken the dialog's window away.
			if(!activity.isDestroyed())
			{
				dialog.dismiss();
			}
		}}, 1500);
	}
}
