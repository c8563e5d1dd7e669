/*
 * Callbacks through which a network reports the result of a load to its controller.
 */
package com.bridanex.ads.advertising;

public interface IAdController {
  public void OnAdFailed(AdNetworkBase adNetwork);
  public void OnAdSuccess(AdNetworkBase adNetwork);
}
