// Stand-in for the Pangle ad SDK (not available here): a splash ad. Its view is the plain ad with
// a skip control; once on screen it reports its show and counts down five seconds on the
// control, then reports the time over, or the skip when the control is clicked first.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {
  static final int SECONDS = 5;
  private final Context context;
  private final StandIn ad;
  private AdInteractionListener listener;
  private FrameLayout view;
  private TextView skip;
  private int left = SECONDS;

  public interface AdInteractionListener {
    void onAdClicked(View view, int type);

    void onAdShow(View view, int type);

    void onAdSkip();

    void onAdTimeOver();
  }

  TTSplashAd(Context context, StandIn ad) {
    this.context = context;
    this.ad = ad;
  }

  public void setSplashInteractionListener(AdInteractionListener listener) {
    this.listener = listener;
  }

  public int getInteractionType() {
    return ad.interactionType();
  }

  /**
   * The listener is ignored in this stub, while Pangle reports an app ad's download progress to
   * it.
   */
  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (left <= 0) {
        return; // skipped
      }
      left--;
      skip.setText("skip " + left);
      if (left > 0) {
        StandIn.later(this, 1000);
      } else if (listener != null) {
        listener.onAdTimeOver();
      }
    }
  };

  public View getSplashView() {
    if (view != null) {
      return view;
    }
    view = new FrameLayout(context);
    view.addView(ad.view(context), new FrameLayout.LayoutParams(-1, -1));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAdClicked(view, ad.interactionType());
        }
      }
    });
    skip = StandIn.control(context, "skip " + left, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (left > 0) {
          left = 0;
          if (listener != null) {
            listener.onAdSkip();
          }
        }
      }
    });
    view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
    view.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onAdShow(view, ad.interactionType());
        }
        StandIn.later(tick, 1000);
      }
    });
    return view;
  }
}
