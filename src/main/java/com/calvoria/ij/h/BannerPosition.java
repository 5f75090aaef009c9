package com.calvoria.ij.h;

/**
 * Where a banner without a container of the app's is placed.
 */
public enum BannerPosition {
  /**
   * The top or the bottom edge of the window.
   */
  TOP,
  BOTTOM
}
