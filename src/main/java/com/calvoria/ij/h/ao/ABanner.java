package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADListener;

/**
 * The handle an app keeps for a banner: reload, remove, style and show or hide. The state lives
 * here; each network's banner fills it in its constructor.
 */
public abstract class ABanner {
  protected Activity activity;
  protected ADListener listener;
  protected AdConfig slot;
  protected String target;
  protected boolean isReport;
  protected boolean autoShow;
  protected ViewGroup bannerContainer;
  protected View bannerView;
  // true when this object added bannerContainer to the window itself, so it must also detach it
  protected boolean isWindow;
  protected int defaultHeight;
  // 0 means the width of the screen
  protected int defaultWidth;
  /**
   * Fully transparent: an ARGB string with alpha 00.
   */
  protected String defaultBgColor = "#00000000";
  // name of the banner's background drawable
  protected String defaultBgImage = "banner_bg";
  // seconds: 0 is off, else 30 to 120
  protected int refresh = 30;
  /**
   * No close control unless it is asked for.
   */
  protected boolean showClose;
  /**
   * Title and subtitle are white, with sizes 15 and 13.
   */
  protected String titleColor = "#FFFFFF";
  protected String subtitleColor = "#FFFFFF";
  protected float titleFontSize = 15f;
  protected float subtitleFontSize = 13f;

  public abstract void loadAd();

  public abstract void removeBanner();

  /**
   * Takes an "#AARRGGBB" string, as defaultBgColor does.
   */
  public abstract void setBackgroupColor(String argbColor);

  /**
   * In seconds, in the range refresh keeps.
   */
  public abstract void setRefresh(int refresh);

  public abstract void setShowClose(boolean showClose);

  public abstract void setSubtitleColor(String subtitleColor);

  public abstract void setSubtitleFontSize(float subtitleFontSize);

  public abstract void setTitleColor(String titleColor);

  public abstract void setTitleFontSize(float titleFontSize);

  /**
   * Shows or hides the banner without removing it; removeBanner takes it away.
   */
  public abstract void setVisible(boolean visible);
}
