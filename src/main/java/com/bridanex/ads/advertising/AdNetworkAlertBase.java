/*
 * Base type for ad prompts whose methods do nothing here, plus a public key constant.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;

import com.bridanex.ads.util.ICallback;

public class AdNetworkAlertBase {
  public static String ADPROMPT_CLICK_KEY = "ADPROMPT_CLICK_KEY";
  
  public void initAdPrompt(Activity ctx) {
  }
  
  public void showAdPrompt(Activity ctx, ICallback beforeShow, ICallback afterShow) {
  }
}
