package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * The handle an app keeps for a reward-native ad.
 */
public abstract class ARewardNative {
  protected Activity activity;
  protected ADRewardListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;

  public abstract void loadAd();

  /**
   * The result tells whether an ad could be shown.
   */
  public abstract boolean showAd();

  public abstract Date getExpireTimestamp();
}
