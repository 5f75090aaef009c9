// Stand-in for the GDT ad SDK (not available here): requests native ads that the app draws.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.comm.StandIn;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
  private final String posId;
  private final NativeADUnifiedListener listener;

  public NativeUnifiedAD(Activity activity, String appId, String posId, NativeADUnifiedListener listener) {
    this.posId = posId;
    this.listener = listener;
  }

  public void loadData(final int count) {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (StandIn.fills(posId)) {
          listener.onADLoaded(new ArrayList<NativeUnifiedADData>(AdData.load(posId, count)));
        } else {
          listener.onNoAD(StandIn.noAd(posId));
        }
      }
    });
  }
}
