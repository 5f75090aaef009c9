// Stand-in for the GDT ad SDK (not available here): requests native ads that may carry a video.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.StandIn;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeMediaAD {
  private final String posId;
  private final NativeMediaADListener listener;

  public interface NativeMediaADListener {
    void onADLoaded(List<NativeMediaADData> ads);

    void onNoAD(AdError error);

    void onADStatusChanged(NativeMediaADData ad);

    void onADError(NativeMediaADData ad, AdError error);

    void onADVideoLoaded(NativeMediaADData ad);

    void onADExposure(NativeMediaADData ad);

    void onADClicked(NativeMediaADData ad);
  }

  public NativeMediaAD(Activity activity, String appId, String posId, NativeMediaADListener listener) {
    this.posId = posId;
    this.listener = listener;
  }

  /**
   * Ignored here; the GDT SDK uses it to decide whether to confirm app downloads.
   */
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
        List<NativeMediaADData> ads = new ArrayList<>();
        for (AdData ad : AdData.load(posId, count)) {
          ad.mediaADListener = listener;
          ads.add(ad);
        }
        listener.onADLoaded(ads);
      }
    });
  }
}
