package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADSplashListener;

/**
 * A splash ad; it loads from its constructor into the app's container.
 */
public abstract class ASplash {
  protected Activity activity;
  protected ADSplashListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;
  protected ViewGroup adContainer;
  /**
   * The view the app gives as its skip control.
   */
  protected View skipContainer;
  // stretch the image to the container
  protected boolean isStretch;
}
