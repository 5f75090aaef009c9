// Stand-in for the GDT ad SDK (not available here): the data of a native ad of the older API.
package com.qq.e.ads.nativ;

import android.view.View;

import java.util.List;

public interface NativeADDataRef {
  int getAdPatternType();

  String getTitle();

  String getDesc();

  String getIconUrl();

  String getImgUrl();

  List<String> getImgList();

  void onExposured(View view);

  void onClicked(View view);
}
