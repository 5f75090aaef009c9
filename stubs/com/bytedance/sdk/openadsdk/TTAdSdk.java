// Stand-in for the Pangle ad SDK (not available here): its entry point. It needs no init.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
  private static final TTAdManager MANAGER = new TTAdManager();

  public static TTAdManager getAdManager() {
    return MANAGER;
  }
}
