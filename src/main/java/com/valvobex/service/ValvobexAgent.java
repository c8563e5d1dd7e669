/*
 * Keeps a connection to ValvobexService for as long as an owner needs it, forwarding service
 * queries and relaying observer callbacks to the observers the owner has set. start records the
 * context, listens for screen on/off broadcasts and binds. stop detaches from the service's
 * observer lists, unbinds and drops the receiver. bound, binder and pendingUnbind together track
 * the asynchronous connection, so an unbind requested before the connection arrives is carried out
 * when it does.
 */
package com.valvobex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;

import java.util.List;

/**
 * Binds to ValvobexService and registers itself as a message and feed observer. It stays bound
 * while the screen is on and unbinds when it turns off. start must be called first, because it
 * sets the context that every later call uses.
 */
public class ValvobexAgent implements
		ValvobexMessagesObserver,
		ValvobexScreenListener,
		ValvobexFeedMessagesObserver
{

	public static Activity activity = null;

	/**
	 * Null until onServiceConnected runs and again after the service disconnects; every forwarding
	 * method checks it first.
	 */
	private ValvobexService.ValvobexBinder binder;
	private boolean bound;
	private Context context;
	private ValvobexMessagesObserver messageObserver;
	private ValvobexFeedMessagesObserver feedMessageObserver;

	private ValvobexScreenBroadcastReceiver receiver;
	/**
	 * Set when unbind is asked for before the connection exists, so onServiceConnected can release
	 * the connection right away.
	 */
	private boolean pendingUnbind = false;

	public void registerMessageObserver(ValvobexMessagesObserver observer) {
		this.messageObserver = observer;
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.receiver = new ValvobexScreenBroadcastReceiver(this);
		this.context.registerReceiver(receiver, filter);
	}

	private void unregisterReceiver() {
		if (this.receiver != null) {
			this.context.unregisterReceiver(receiver);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder aService) {
			binder = ValvobexService.ValvobexBinder.asValvobexBinder(aService);
			binder.registerMessageObserver(ValvobexAgent.this);
			binder.registerFeedMessageObserver(ValvobexAgent.this);
			bound = true;

			// A screen-off or stop that arrived while connecting is carried out now that the
			// connection exists.
			if (pendingUnbind) {
				pendingUnbind = false;
				unbind();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			bound = false;
			binder = null;
		}
	};

	private void bind() {
		// A bind asked for again cancels an unbind still waiting for the connection.
		pendingUnbind = false;
		// Skips binding when already connected, so repeated screen-on broadcasts do not stack
		// connections.
		if (bound == false) {
			Intent intent = new Intent(this.context, ValvobexService.class);
			this.context.bindService(intent, serviceConnection, Activity.BIND_AUTO_CREATE);
		}
	}

	public void unbind() {
		if (bound) {
			bound = false;
			this.context.unbindService(serviceConnection);
		} else {
			// Not connected yet; unbind as soon as the connection is established
			pendingUnbind = true;
		}
	}

	public void start(Context context) {
		this.context = context;

		registerReceiver();
		bind();
	}

	public void updateNow() {
		if (binder != null) {
			binder.updateNow();
		}
	}

	public boolean queryIsInChatWithUser(String appId, String userId) {
		if (binder != null) {
			return binder.queryIsInChatWithUser(appId, userId);
		}
		// Without a connection this answers false, which callers treat the same as no open chat.
		return false;
	}

	public void stop() {
		if (binder != null) {
			// Observers are removed before unbinding, while binder still points at the live
			// service.
			binder.unregisterMessageObserver(this);
			binder.unregisterFeedMessageObserver(this);
		}
		unbind();

		unregisterReceiver();
	}

	@Override
	public boolean isInChatWithUser(String appId, String userId) {
		// Delegates to the observer set by registerMessageObserver; with none set, no chat counts
		// as open.
		if (messageObserver != null) {
			return messageObserver.isInChatWithUser(appId, userId);
		}
		return false;
	}

	@Override
	public void onNewFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
		if (feedMessageObserver != null)
			feedMessageObserver.onNewFeedMessages(messages, likes);
	}

	@Override
	public void onScreenChanged(boolean isOn) {
		if (isOn) {
			bind();
		} else {
			unbind();
		}
	}

}
