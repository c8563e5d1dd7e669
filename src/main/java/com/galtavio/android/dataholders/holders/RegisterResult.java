/*
 * Holds a registration outcome: email and nick validity plus an activation id.
 */
package com.galtavio.android.dataholders.holders;

import com.galtavio.android.dataholders.BaseDataHolder;

public class RegisterResult extends BaseDataHolder {
	public boolean IsEmailValid;
	public boolean IsNickValid;
	public int ActivationId;
}
