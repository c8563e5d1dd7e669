// Stand-in for the AdMob legacy SDK: an ad the listener callbacks are about.
package com.google.ads;

/**
 * Empty in this stub, unlike the legacy AdMob SDK's Ad, which declares isReady, loadAd,
 * setAdListener and stopLoading.
 */
public interface Ad {
}
