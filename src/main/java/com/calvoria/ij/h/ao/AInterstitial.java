package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADListener;

/**
 * The handle an app keeps for an interstitial: load, show as a dialog or popup, close.
 */
public abstract class AInterstitial {
  protected Activity activity;
  protected ADListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;
  // show as soon as the ad has loaded
  protected boolean autoShow;
  protected ViewGroup container;

  public abstract void loadAd();

  /**
   * Closes an ad shown by either show or showAsPopupWindow.
   */
  public abstract void closeAd();

  public abstract void show();

  /**
   * Shows the same ad in a popup window instead of a dialog.
   */
  public abstract void showAsPopupWindow();
}
