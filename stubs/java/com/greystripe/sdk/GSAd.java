// Stand-in for the Greystripe SDK: an ad the listener callbacks are about.
package com.greystripe.sdk;

public interface GSAd {
}
