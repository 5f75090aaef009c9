package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * The handle an app keeps for a reward video.
 */
public abstract class AReward {
  protected Activity activity;
  protected ADRewardListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;
  // show as soon as the ad has loaded
  protected boolean autoShow;

  public abstract void loadAd();

  /**
   * This load uses the given autoShow flag.
   */
  public abstract void loadAd(boolean autoShow);

  /**
   * The result tells whether an ad could be shown.
   */
  public abstract boolean showAd();

  /**
   * The time the loaded ad expires.
   */
  public abstract Date getExpireTimestamp();
}
