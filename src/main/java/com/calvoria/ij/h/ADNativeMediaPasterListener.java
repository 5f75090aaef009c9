package com.calvoria.ij.h;

/**
 * Callbacks of a native media ad view while its video plays.
 */
public interface ADNativeMediaPasterListener extends ADListener {
  void onPlayStart();

  void onPlayStop();

  void onPlayComplete();

  /**
   * Errors while playing come here, apart from the load errors of onError.
   */
  void onPlayError(ADError error);
}
