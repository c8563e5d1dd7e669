/*
 * Holds notice settings: a push-sound flag and the per-action notification settings.
 */
package com.galtavio.android.dataholders.holders;

import com.galtavio.android.dataholders.BaseDataHolder;

import java.util.ArrayList;

public class SettingsResult extends BaseDataHolder {
	public boolean PushNoSound;
	public ArrayList<ActionType> AppUserNoticeSettings;
}
