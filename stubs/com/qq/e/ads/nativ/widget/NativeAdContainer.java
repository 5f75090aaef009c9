// Stand-in for the GDT ad SDK (not available here): the view that holds a native ad's own views.
package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {
  public NativeAdContainer(Context context) {
    super(context);
  }
}
