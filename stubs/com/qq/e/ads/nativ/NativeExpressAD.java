// Stand-in for the GDT ad SDK (not available here): requests ads that come rendered, as views.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.StandIn;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
  private final Activity activity;
  private final String posId;
  private final NativeExpressADListener listener;

  public interface NativeExpressADListener {
    void onADLoaded(List<NativeExpressADView> views);

    void onRenderFail(NativeExpressADView view);

    void onRenderSuccess(NativeExpressADView view);

    void onADExposure(NativeExpressADView view);

    void onADClicked(NativeExpressADView view);

    void onADClosed(NativeExpressADView view);

    void onADLeftApplication(NativeExpressADView view);

    void onADOpenOverlay(NativeExpressADView view);

    void onADCloseOverlay(NativeExpressADView view);

    void onNoAD(AdError error);
  }

  /**
   * Size is ignored here; the GDT SDK sizes the ad by ADSize.
   */
  public NativeExpressAD(Activity activity, ADSize size, String appId, String posId, NativeExpressADListener listener) {
    this.activity = activity;
    this.posId = posId;
    this.listener = listener;
  }

  public void setVideoOption(VideoOption option) {
  }

  public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
  }

  public void loadAD(final int count) {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (!StandIn.fills(posId)) {
          listener.onNoAD(StandIn.noAd(posId));
          return;
        }
        List<NativeExpressADView> views = new ArrayList<>();
        for (int n = 0; n < Math.max(count, 1); n++) {
          views.add(new NativeExpressADView(activity, posId, listener));
        }
        listener.onADLoaded(views);
      }
    });
  }
}
