// Stand-in for the GDT ad SDK (not available here): a native ad that the app draws itself.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

public interface NativeUnifiedADData {
  int getAdPatternType();

  String getTitle();

  String getDesc();

  String getIconUrl();

  String getImgUrl();

  List<String> getImgList();

  void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews);

  void setNativeAdEventListener(NativeADEventListener listener);

  void destroy();
}
