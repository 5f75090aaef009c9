// Stand-in for the GDT ad SDK (not available here): the banner, a view that shows the ad with a
// close control and loads again every refresh seconds.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.StandIn;

public class UnifiedBannerView extends FrameLayout {
  private final String posId;
  private final UnifiedBannerADListener listener;
  private int refresh;
  private boolean destroyed;
  private final Runnable reload = new Runnable() {
    @Override
    public void run() {
      loadAD();
    }
  };

  public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
    super(activity);
    this.posId = posId;
    this.listener = listener;
  }

  // seconds; 0 is off
  public void setRefresh(int seconds) {
    refresh = seconds;
    removeCallbacks(reload);
    if (refresh > 0 && getChildCount() > 0) {
      postDelayed(reload, refresh * 1000L);
    }
  }

  public void loadAD() {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        if (!StandIn.fills(posId)) {
          listener.onNoAD(StandIn.noAd(posId));
          return;
        }
        removeAllViews();
        View ad = StandIn.adView(getContext(), posId);
        ad.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onADClicked();
          }
        });
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(StandIn.closeControl(getContext(), new OnClickListener() {
          @Override
          public void onClick(View v) {
            removeCallbacks(reload);
            removeAllViews();
            listener.onADClosed();
          }
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        listener.onADReceive();
        listener.onADExposure();
        setRefresh(refresh);
      }
    });
  }

  public void destroy() {
    destroyed = true;
    removeCallbacks(reload);
    removeAllViews();
  }
}
