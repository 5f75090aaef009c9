package com.calvoria.ij.h;

/**
 * Callbacks of splash ads; onDismissed comes on skip or when the countdown ends.
 */
public interface ADSplashListener {
  void onSuccess();

  void onError(ADError error);

  void onClicked();

  /**
   * Both skip and the end of the countdown lead here, so this is the one place to leave the
   * splash.
   */
  void onDismissed();
}
