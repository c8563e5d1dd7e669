/*
 * Holds one notification action type with per-channel flags for in-app, email and push.
 */
package com.galtavio.android.dataholders.holders;

import com.galtavio.android.dataholders.BaseDataHolder;

public class ActionType extends BaseDataHolder {
	public int ActionTypeId;
	public String ActionTypeName;
	public boolean NotifyInApp;
	public boolean NotifyEmail;
	public boolean NotifyPush;
}
