/*
 * Runs the polling loop that keeps messages, feed, likes and follower counts current. onCreate
 * initialises the controller, queues the first update on a Handler and listens for connectivity
 * changes, which it reports to ValvobexConnectivityManager. doUpdate sends the stored change
 * numbers and an optional location through ValvobexProtocolWrapper. Its callback stores the new
 * numbers, hands new data to the inbox and feed controllers, and schedules the next run through
 * updateLater. Clients bind through ValvobexBinder, which gives direct access to this instance for
 * triggering updates and for registering the observers that queryIsInChatWithUser asks.
 */
package com.valvobex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Service used for continuous updating.
 */

public class ValvobexService extends Service {

	/**
	 * Delay in milliseconds before the next poll after a completed or failed request.
	 */
	private static final int UPDATE_TIMEOUT = 10000;
	/**
	 * Shorter retry delay used while the controller is uninitialised or no user id is stored.
	 */
	private static final int UPDATE_ERROR_TIMEOUT = 3000;

	private Handler handler = new Handler();
	private List<ValvobexMessagesObserver> messagesObservers = new ArrayList<ValvobexMessagesObserver>();
	private List<ValvobexFeedMessagesObserver> feedMessagesObservers = new ArrayList<ValvobexFeedMessagesObserver>();

	/**
	 * Posted to handler, so doUpdate runs on the thread whose looper the handler was created with.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			doUpdate();
		}
	};

	private BroadcastReceiver networkStateIntentReceiver;
	private IntentFilter networkStateChangedFilter;

	@Override
	public void onCreate() {
		// The controller is initialized before the first update is queued, because doUpdate reads
		// ValvobexController.instance.initialized.
		ValvobexController.init(this);
		ValvobexController.instance.getAppData();
		startTasks();
		initConnectivity();
	}

	private void initConnectivity() {
		networkStateChangedFilter = new IntentFilter();
		networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		networkStateIntentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				boolean isConnectivityChange = intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION);
				if(isConnectivityChange) {
					
					try {
						ConnectivityManager manager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
						NetworkInfo networkInfo = manager.getActiveNetworkInfo();
						// No active network, or one reported unavailable, counts as disconnected.
						boolean hasConnection = networkInfo == null ? false : networkInfo.isAvailable();
						ValvobexConnectivityManager.instance.handleConnectivityChange(hasConnection);
					} catch (SecurityException e) {
						ValvobexLogger.e("The AndroidManifest.xml does not have the android.permission.ACCESS_NETWORK_STATE."
								+		" See the How-To section under Resources in http://developer-portal.example");
					}
					
				}
			}
		};

		this.registerReceiver(networkStateIntentReceiver, networkStateChangedFilter);
	}

	public void updateNow() {
		// A zero delay still goes through the handler, so the update runs on a later loop pass
		// rather than inside the caller.
		updateLater(0);
	}

	private void startTasks() {
		updateNow();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkStateIntentReceiver);

		// Removing the queued task and setting destroyed stop rescheduling. A request already in
		// flight still calls back, but its callback checks destroyed before queuing another.
		handler.removeCallbacks(updateTask);
		destroyed = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder wrapping this same instance.
		return new ValvobexBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false, so that onRebind will not be called
		return false;
	}

	private boolean updatePending = false;
	private boolean destroyed = false;

	/**
	 * The main update task. Will try to update the message list
	 */
	private void doUpdate() {

		// While a request is outstanding, extra runs return immediately; the flag is cleared only
		// in updateLater.
		if (updatePending)
			return;

		// A null or empty user id stops the request, so the loop retries every 3000 ms until one
		// is stored.
		if (!ValvobexController.instance.initialized || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {

			// Not ready to update yet, wait for a short period of time
			if (!destroyed) {
				updateLater(UPDATE_ERROR_TIMEOUT);
			}
			return;
		}

		// Location is optional; both coordinates stay null when none is available.
		Double longitude = null, latitude = null;
		ValvobexLocation location = ValvobexLocationUtils.getCurrentLocation(this);
		if (location != null) {
			longitude = location.longitude;
			latitude = location.latitude;
		}

		// Set pending until we get a completion, ensures we don't fire
		// several of them.
		updatePending = true;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUpdate(List<ValvobexMessage> messages, int msgChangeNumber, List<ValvobexFeedMessage> feedMessages,
					int feedChangeNumber, List<ValvobexLikeObject> likes, int likesChangeNumber, Integer newFollowers)
			{

				// A value of -1 means no new change number came back, so the stored one is sent
				// again next time. write() is called only in the messages and followers branches,
				// so new feed and likes numbers are persisted only by such a write.
				if (msgChangeNumber != -1) {
					ValvobexPreferences.instance.userInfo.messagesChangeNumber = msgChangeNumber;
					ValvobexPreferences.instance.write();
				}
				if (feedChangeNumber != -1) {
					ValvobexPreferences.instance.userInfo.feedChangeNumber = feedChangeNumber;
				}
				if (likesChangeNumber != -1) {
					ValvobexPreferences.instance.userInfo.likesChangeNumber = likesChangeNumber;
				}
				if (messages != null) {
					ValvobexInboxController.instance.onNewMessages(ValvobexService.this, messages);
				}
				if (feedMessages != null || likes != null) {
					ValvobexFeedController.instance.onNewMessages(feedMessages, likes);
				}
				// Followers observers are notified only when the count actually differs from the
				// stored one.
				if ((newFollowers != null)
						&& ValvobexPreferences.instance.user.numFollowers != newFollowers) {
					ValvobexPreferences.instance.user.numFollowers = newFollowers;
					ValvobexPreferences.instance.write();
					ValvobexFriendsController.notifyFollowersObservers();
				}

				// Scheduling through updateLater also clears updatePending, which lets the next
				// doUpdate send a request.
				if (!destroyed) {
					updateLater(UPDATE_TIMEOUT);
				}
			}

			@Override
			public void onError() {
				if (!destroyed) {
					updateLater(UPDATE_TIMEOUT);
				}
			}
		}).update(ValvobexPreferences.instance.userInfo.messagesChangeNumber,
					ValvobexPreferences.instance.userInfo.feedChangeNumber, 
					ValvobexPreferences.instance.userInfo.likesChangeNumber,
					longitude, latitude);
	}

	private void updateLater(int updateTimeout) {
		updatePending = false;
		// Clearing queued callbacks first keeps at most one updateTask waiting. For example,
		// updateNow during a 10000 ms wait replaces that wait with an immediate run.
		handler.removeCallbacks(updateTask, null);
		handler.postDelayed(updateTask, updateTimeout);
	}

	public boolean queryIsInChatWithUser(String appId, String userId) {
		// The same lock guards the add and remove calls in ValvobexBinder.
		synchronized (messagesObservers) {
			for (ValvobexMessagesObserver observer : messagesObservers) {
				// The first observer reporting an open chat ends the search; an empty list answers
				// false.
				if (observer.isInChatWithUser(appId, userId)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Hands out the service instance directly. asValvobexBinder returns null for any IBinder that
	 * is not this class.
	 */
	public final static class ValvobexBinder extends Binder {

		ValvobexService instance;

		ValvobexBinder(ValvobexService instance) {
			this.instance = instance;
		}

		public static ValvobexBinder asValvobexBinder(IBinder binder) {
			if ((binder instanceof ValvobexBinder)) {
				return (ValvobexBinder) binder;
			}
			return null;
		}

		public boolean queryIsInChatWithUser(String appId, String userId) {
			return instance.queryIsInChatWithUser(appId, userId);
		}

		public void updateNow() {
			instance.updateNow();
		}

		public void registerMessageObserver(ValvobexMessagesObserver observer) {
			// ArrayList permits duplicates, so registering the same observer twice adds it twice,
			// and each unregister removes just one occurrence.
			synchronized (instance.messagesObservers) {
				instance.messagesObservers.add(observer);
			}
		}

		public void unregisterMessageObserver(ValvobexMessagesObserver observer) {
			synchronized (instance.messagesObservers) {
				instance.messagesObservers.remove(observer);
			}
		}

		public void registerFeedMessageObserver(ValvobexFeedMessagesObserver observer) {
			synchronized (instance.feedMessagesObservers) {
				instance.feedMessagesObservers.add(observer);
			}
		}

		public void unregisterFeedMessageObserver(ValvobexFeedMessagesObserver observer) {
			synchronized (instance.feedMessagesObservers) {
				instance.feedMessagesObservers.remove(observer);
			}
		}
	}
}
