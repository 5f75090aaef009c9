// Stand-in for the GDT ad SDK (not available here): the size asked of a rendered ad, in dp or
// one of the two special values.
package com.qq.e.ads.nativ;

public class ADSize {
  public static final int FULL_WIDTH = -1;
  public static final int AUTO_HEIGHT = -2;
  private final int width;

  /**
   * Height is dropped here; GDT's ADSize keeps it.
   */
  public ADSize(int width, int height) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }
}
