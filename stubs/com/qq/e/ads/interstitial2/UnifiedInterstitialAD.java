// Stand-in for the GDT ad SDK (not available here): an interstitial. Shown, it is a plain dialog
// with the ad and a close control that fires onADClosed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.StandIn;

public class UnifiedInterstitialAD {
  private final Activity activity;
  private final String posId;
  private final UnifiedInterstitialADListener listener;
  private UnifiedInterstitialMediaListener mediaListener;
  private boolean loaded;
  private Dialog dialog;

  public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
    this.activity = activity;
    this.posId = posId;
    this.listener = listener;
  }

  /**
   * The option is ignored in this stub, while GDT applies it to the ad's video.
   */
  public void setVideoOption(VideoOption option) {
  }

  public void setVideoPlayPolicy(int policy) {
  }

  public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    this.mediaListener = mediaListener;
  }

  public int getAdPatternType() {
    return StandIn.patternType(posId, 0);
  }

  public void loadAD() {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        loaded = StandIn.fills(posId);
        if (loaded) {
          listener.onADReceive();
        } else {
          listener.onNoAD(StandIn.noAd(posId));
        }
      }
    });
  }

  public void show(Activity activity) {
    present(activity);
  }

  public void show() {
    present(activity);
  }

  public void showAsPopupWindow(Activity activity) {
    present(activity);
  }

  public void showAsPopupWindow() {
    present(activity);
  }

  private void present(Activity host) {
    if (!loaded || dialog != null) {
      return;
    }
    LinearLayout content = new LinearLayout(host);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(StandIn.closeControl(host, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
        listener.onADClosed();
      }
    }));
    View ad = StandIn.adView(host, posId);
    ad.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onADClicked();
      }
    });
    content.addView(ad, new LinearLayout.LayoutParams(600, 400));
    dialog = new Dialog(host);
    dialog.setCancelable(false);
    dialog.setContentView(content);
    dialog.show();
    listener.onADOpened();
    listener.onADExposure();
    if (mediaListener != null && getAdPatternType() == 2) {
      mediaListener.onVideoStart();
    }
  }

  public void close() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public void destroy() {
    close();
    loaded = false;
  }
}
