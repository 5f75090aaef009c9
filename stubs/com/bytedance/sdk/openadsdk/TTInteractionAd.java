// Stand-in for the Pangle ad SDK (not available here): an interstitial shown by the SDK. Shown, it
// is a plain dialog with the ad and a close control whose close fires onAdDismiss.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

public class TTInteractionAd {
  private final StandIn ad;
  private AdInteractionListener listener;
  private Dialog dialog;

  public interface AdInteractionListener {
    void onAdClicked();

    void onAdShow();

    void onAdDismiss();
  }

  TTInteractionAd(StandIn ad) {
    this.ad = ad;
  }

  public void setAdInteractionListener(AdInteractionListener listener) {
    this.listener = listener;
  }

  public int getInteractionType() {
    return ad.interactionType();
  }

  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  public void showInteractionAd(Activity activity) {
    if (dialog != null) {
      return;
    }
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(StandIn.control(activity, "close", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if (listener != null) {
          listener.onAdDismiss();
        }
      }
    }));
    View view = ad.view(activity);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAdClicked();
        }
      }
    });
    content.addView(view, new LinearLayout.LayoutParams(600, 400));
    dialog = StandIn.dialog(activity, content, false);
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onAdShow();
        }
      }
    }, 0);
  }
}
