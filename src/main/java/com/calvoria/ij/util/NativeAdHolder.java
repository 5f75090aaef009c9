/*
 * Bundles a native media ad with its reward listener and reward-native object as plain public
 * fields.
 */
package com.calvoria.ij.util;

import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.qq.e.ads.nativ.NativeMediaADData;

public final class NativeAdHolder {
  public NativeMediaADData nativeAd;
  public ADRewardListener listener;
  public ADShow.ADRewardNative rewardNative;
}
