// Stand-in for the GDT ad SDK (not available here): callbacks of a banner.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
  void onADClicked();

  void onADCloseOverlay();

  void onADClosed();

  void onADExposure();

  void onADLeftApplication();

  void onADOpenOverlay();

  void onADReceive();

  void onNoAD(AdError adError);
}
