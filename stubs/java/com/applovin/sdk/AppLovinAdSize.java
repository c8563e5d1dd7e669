// Stand-in for the AppLovin SDK: ad sizes in dp.
package com.applovin.sdk;

public class AppLovinAdSize {
	public static final AppLovinAdSize BANNER = new AppLovinAdSize(50);

	public final int height;

	private AppLovinAdSize(int height) {
		this.height = height;
	}
}
