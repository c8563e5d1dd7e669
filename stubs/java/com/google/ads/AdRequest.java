// Stand-in for the AdMob legacy SDK: a request for one banner.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
