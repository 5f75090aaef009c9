// Stand-in for the Pangle ad SDK (not available here): a banner ad. Its view is the plain ad with
// the network's dislike icon in a corner; it reports its show once on screen, and its clicks.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TTBannerAd {
  private final StandIn ad;
  private final FrameLayout view;
  private AdInteractionListener listener;

  public interface AdInteractionListener {
    void onAdClicked(View view, int type);

    void onAdShow(View view, int type);
  }

  TTBannerAd(Context context, StandIn ad) {
    this.ad = ad;
    view = new FrameLayout(context);
    view.addView(ad.view(context), new FrameLayout.LayoutParams(-1, -1));
    // the app ships the network's art; the icon is left out where it is missing
    int dislike = context.getResources().getIdentifier("tt_dislike_icon", "drawable", context.getPackageName());
    if (dislike != 0) {
      ImageView icon = new ImageView(context);
      icon.setImageResource(dislike);
      view.addView(icon, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
    }
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAdClicked(view, TTBannerAd.this.ad.interactionType());
        }
      }
    });
    view.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onAdShow(view, TTBannerAd.this.ad.interactionType());
        }
      }
    });
  }

  public View getBannerView() {
    return view;
  }

  // the stand-in shows one ad and does not rotate
  public void setSlideIntervalTime(int millis) {
  }

  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  public void setBannerInteractionListener(AdInteractionListener listener) {
    this.listener = listener;
  }
}
