// Stand-in for the GDT ad SDK (not available here): the ad's layout kinds, with the values the
// project's code compares against.
package com.qq.e.comm.constants;

public final class AdPatternType {
  public static final int NATIVE_2IMAGE_2TEXT = 1;
  public static final int NATIVE_VIDEO = 2;
  public static final int NATIVE_3IMAGE = 3;
  public static final int NATIVE_1IMAGE_2TEXT = 4;
}
