/*
 * Receives a finished remote call's holder, including its raw and parsed response.
 */
package com.galtavio.android.remoting;

public interface IRemoteCallback {
	public void onResult(RemoteCallHolder rch);
}
