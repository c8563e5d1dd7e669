// Stand-in for the Greystripe SDK: the banner's listener.
package com.greystripe.sdk;

public interface GSAdListener {
	void onAdClickthrough(GSAd ad);
	void onAdCollapse(GSAd ad);
	void onAdDismissal(GSAd ad);
	void onAdExpansion(GSAd ad);
	void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);
	void onFetchedAd(GSAd ad);
}
