// Stand-in for the GDT ad SDK (not available here): the data of one native ad, built from its
// position id. Binding fires the exposure; the click views fire the click.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.StandIn;

import java.util.ArrayList;
import java.util.List;

class AdData implements NativeUnifiedADData {
  final String posId;
  final int patternType;
  NativeADEventListener eventListener;

  AdData(String posId, int n) {
    this.posId = posId;
    this.patternType = StandIn.patternType(posId, n);
  }

  static List<AdData> load(String posId, int count) {
    List<AdData> ads = new ArrayList<>();
    for (int n = 0; n < Math.max(count, 1); n++) {
      ads.add(new AdData(posId, n));
    }
    return ads;
  }

  public int getAdPatternType() {
    return patternType;
  }

  public String getTitle() {
    return StandIn.title(posId);
  }

  public String getDesc() {
    return StandIn.desc(posId);
  }

  public String getIconUrl() {
    return StandIn.image(posId, "icon");
  }

  public String getImgUrl() {
    return StandIn.image(posId, "image");
  }

  public List<String> getImgList() {
    List<String> images = new ArrayList<>();
    for (int i = 1; i <= (patternType == 3 ? 3 : 1); i++) {
      images.add(StandIn.image(posId, "image" + i));
    }
    return images;
  }

  public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
    for (View view : clickViews) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (eventListener != null) {
            eventListener.onADClicked();
          }
        }
      });
    }
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (eventListener != null) {
          eventListener.onADExposed();
        }
      }
    });
  }

  public void setNativeAdEventListener(NativeADEventListener listener) {
    eventListener = listener;
  }

  public void destroy() {
    eventListener = null;
  }
}
