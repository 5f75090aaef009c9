// Stand-in for the GDT ad SDK (not available here): a rendered ("express") ad, a plain view.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
  public NativeExpressADView(Context context) {
    super(context);
  }

  public void render() {
  }

  public void destroy() {
  }
}
