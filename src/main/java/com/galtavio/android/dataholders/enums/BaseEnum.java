/*
 * Plain holder pairing an integer index with a display name.
 */
package com.galtavio.android.dataholders.enums;

public class BaseEnum {
	public String displayName;
	public Integer index;

	public BaseEnum(int index, String displayName) {
		this.index = index;
		this.displayName = displayName;
	}
}
