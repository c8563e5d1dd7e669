/*
 * Receives a failed remote call's holder together with the exception it raised.
 */
package com.galtavio.android.remoting;

public interface IGlobalErrorHandler {
	public void errorOccurred(RemoteCallHolder rch, Exception e);
}
