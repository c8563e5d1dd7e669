/*
 * Plain data holder for one advertised app, as delivered in the list passed to gotAppAds.
 */
package com.valvobex.api;

public class ValvobexAppAd {
	public int id = 0;
	public String name;
	public String description;
	public String icon;
	public String category;
	public String price;
	public boolean isFree;
	public float rating;
	public String url;
	public String impressUrl;
	public String developer;
}
