/*
 * Callback with one method that receives one untyped data object.
 */
package com.bridanex.ads.util;

public interface ICallback { 
	public void call(Object data);
}
