/*
 * Plain holder for one cached ad; the image path joins localRoot and imageSrc without adding a
 * separator.
 */
package com.bridanex.ads.configuration;

public class AdItem {

	public String localRoot;
	public String imageSrc;
	public String text1;
	public String text2;
	public String link;
	public String packageName;
	public String tag;

	public AdItem() {

	}

	public String imageSrcLocalPath() {
		return this.localRoot + this.imageSrc;
	}

}
