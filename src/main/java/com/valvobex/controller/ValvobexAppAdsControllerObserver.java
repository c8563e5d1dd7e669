/*
 * Implemented by screens that wait for app ads; gotAppAds is the only callback.
 */
package com.valvobex.controller;

public interface ValvobexAppAdsControllerObserver {
	void gotAppAds();
}
