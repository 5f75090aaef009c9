// Stand-in for the GDT ad SDK (not available here): a rendered ("express") ad, a plain view with
// the ad and a close control that fires onADClosed. It shows once rendered.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.StandIn;

public class NativeExpressADView extends FrameLayout {
  private final String posId;
  private final NativeExpressAD.NativeExpressADListener listener;

  NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
    super(context);
    this.posId = posId;
    this.listener = listener;
  }

  public void render() {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        removeAllViews();
        View ad = StandIn.adView(getContext(), posId);
        ad.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onADClicked(NativeExpressADView.this);
          }
        });
        addView(ad, new LayoutParams(600, 400));
        addView(StandIn.closeControl(getContext(), new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onADClosed(NativeExpressADView.this);
          }
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        listener.onRenderSuccess(NativeExpressADView.this);
        // Fired at render here; the GDT SDK waits till the view shows on screen.
        listener.onADExposure(NativeExpressADView.this);
      }
    });
  }

  public void destroy() {
    removeAllViews();
  }
}
