package com.calvoria.ij.h;

/**
 * Callbacks of banners and interstitials.
 */
public interface ADListener {
  /**
   * The example takes this as the banner being shown.
   */
  void onSuccess();

  /**
   * The error holds the network's code, or -1 from the SDK's own checks.
   */
  void onError(ADError error);

  void onClose();
}
