package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADNativeCustomListener;

/**
 * The handle an app keeps for native custom ads placed in a container of its own or over the
 * window.
 */
public abstract class ANativeCustom {
  protected Activity activity;
  protected ADNativeCustomListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;
  protected boolean autoShow;
  protected ViewGroup container;
  // true when this object added container to the window itself, so it must also detach it
  protected boolean isWindow;
  // each ad gets a close control
  protected boolean canClosed;
  // dp, or MATCH_PARENT / WRAP_CONTENT
  protected int width;
  /**
   * Same units as width.
   */
  protected int height;
  protected int leftMargin;
  protected int topMargin;
  // ads loaded at once
  protected int loadCount;

  /**
   * Asks for count ads at once.
   */
  public abstract void loadAd(int count);

  /**
   * Detaches container too when isWindow is set.
   */
  public abstract void destroy();

  public abstract void setVisible(boolean visible);
}
