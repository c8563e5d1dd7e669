/*
 * Sets up process-wide static configuration on first use. This covers the Communicator's app tag,
 * service URL and instance, the store link, ads and debug flags, push registration and search
 * tags. initializeAppIfNeeded treats a null Communicator.mFromApp as "not yet configured", so each
 * activity can call it and setup runs once per process. Default item-list tags and item type are
 * written only while the stored started flag is not true.
 */
package com.ixlevex;

import android.app.Activity;
import android.app.Application;

import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.IGameApp;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.activities.BaseAdsActivity;
import com.galtavio.android.dataholders.enums.ItemType;
import com.galtavio.android.fragments.SearchFragment;
import com.galtavio.android.remoting.Communicator;
import com.util.img.NetworkedCacheableImageView;
import com.ixlevex.base.push.PushFacade;

public class GameApp extends Application implements IGameApp
{

    public static void initializeApp(Activity activity, Application app)
    {
        // IMPORTANT CHANGE APP ITEMS BELOW:
        String appName = activity.getString(R.string.app_name); // IMPORTANT change game name in resources

        // Combines the app name and version code, so a name "Game" with version code 12 gives
        // "Game-12"; a non-null value also marks setup as done.
        Communicator.mFromApp = appName + "-" + UtilFunctions.getVersionCode(activity);
        // A system property of that name replaces the default URL when present.
        Communicator.mBaseServiceUrl = System.getProperty("galtavio.serviceUrl", "http://service.example/"); // IMPORTANT change service url
        Communicator.inst = new Communicator();
        BaseActivity.appInstallUrl = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        BaseAdsActivity.NO_ADS = false; // IMPORTANT TRUE FOR NO ADS in versions without ads

        Communicator.DEBUG = false; // IMPORTANT false for PRODUCTION
        NetworkedCacheableImageView.DEBUG = false; // IMPORTANT false for PRODUCTION

        // Pushwoosh
        PushFacade.setPushWooshId(activity, "PUSHWOOSH_APP_ID", "GCM_SENDER_ID"); // IMPORTANT change game pushwoosh id

        SearchFragment.SearchTags = new String[] {"Images - wallpaper"};

        // loadSettingsBoolean is expected to give false for a missing key, so fresh installs get
        // the defaults.
        if (!UtilSettings.loadSettingsBoolean(activity, "XXX_IS_ALREADY_STARTED"))
        {
            UtilSettings.saveSettingsString(activity, "KEY_ITEMLIST_TAGS", "wallpaper");
            UtilSettings.saveSettingsInt(activity, "KEY_ITEMLIST_ITEMTYPEID", ItemType.Image);
        }
    }

    @Override
    public boolean initializeAppIfNeeded(Activity activity)
    {
        // Checks the same field that initializeApp sets, so later calls return false without
        // reconfiguring.
        if (Communicator.mFromApp == null)
        {
            initializeApp(activity, this);
            return true;
        }

        return false;
    }
}
