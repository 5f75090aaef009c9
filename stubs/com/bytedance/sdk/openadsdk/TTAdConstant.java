// Stand-in for the Pangle ad SDK (not available here): the constants the callers use.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
  public static final int INTERACTION_TYPE_DOWNLOAD = 4;
  public static final int VERTICAL = 1;
  public static final int HORIZONTAL = 2;
}
