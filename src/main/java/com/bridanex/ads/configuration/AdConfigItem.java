/*
 * Plain holder for one parsed config row, filled by parseString.
 */
package com.bridanex.ads.configuration;

public class AdConfigItem {

	public String NetworkName;
	public int Percentage;
	public int Index;
	
	public String SdkKey;
}
