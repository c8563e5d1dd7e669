/*
 * Subclasses override process() to work on the reply off the UI thread. The executeCall overloads
 * only choose the expected reply type, a class or a TypeReference, and pass it to
 * Communicator.inst.executeCall.
 */
package com.galtavio.android.remoting;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Runs a call through Communicator.inst on its own thread. On success process() runs there, then
 * the caller gets the reply on the UI thread. On a failure the registered error handler is asked
 * and the thread waits on the call holder; it tries again while retryCall is set.
 */
public class CallExecutor {

	/**
	 * The screen that handles failed calls; the current activity sets itself here.
	 */
	public static IGlobalErrorHandler errorHandler;

	public CallExecutor() {
	}

	/**
	 * Runs on the call's thread after a successful call, before the caller gets the reply.
	 */
	public void process(RemoteCallHolder rch) {
	}

	public void executeCall(RemoteCallHolder rch) {
		executeCall(rch, null, null);
	}

	public <T> void executeCall(RemoteCallHolder rch, Class<T> expectedClass) {
		executeCall(rch, expectedClass, null);
	}

	public <T> void executeCall(RemoteCallHolder rch, TypeReference<T> expectedArray) {
		executeCall(rch, null, expectedArray);
	}

	private <T> void executeCall(final RemoteCallHolder rch, final Class<T> expectedClass, final TypeReference<T> expectedArray) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception ex;
				do {
					// Cleared before each try, so only a new decision by the handler repeats the
					// call.
					rch.retryCall = false;
					ex = Communicator.inst.executeCall(rch, expectedClass, expectedArray);
					if (ex != null) {
						IGlobalErrorHandler handler = errorHandler;
						// With no handler registered, a failed call ends here and the caller never
						// hears back.
						if (handler == null)
							return;
						// errorOccurred runs while this thread holds the holder's lock, so nothing
						// can notify on the holder until wait() releases it. The thread then
						// sleeps until something calls notify on the holder.
						synchronized (rch) {
							handler.errorOccurred(rch, ex);
							try {
								rch.wait();
							} catch (InterruptedException e) {
								// An interrupt ends the thread without a result.
								return;
							}
						}
					}
				} while (ex != null && rch.retryCall);
				// A failure the handler chose not to retry drops the result.
				if (ex != null)
					return;

				process(rch);
				if (rch.caller != null) {
					// onResult always runs on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							rch.caller.onResult(rch);
						}
					});
				}
			}
		}, "CallExecutor " + rch.method).start();
	}
}
