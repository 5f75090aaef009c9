// Stand-in for the Pangle ad SDK (not available here): a full-screen video. Shown, it plays as
// VideoAd.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd extends VideoAd {
  private FullScreenVideoAdInteractionListener listener;

  public interface FullScreenVideoAdInteractionListener {
    void onAdShow();

    void onAdVideoBarClick();

    void onAdClose();

    void onVideoComplete();

    void onSkippedVideo();
  }

  TTFullScreenVideoAd(StandIn ad) {
    super(ad);
  }

  public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
    this.listener = listener;
  }

  public int getInteractionType() {
    return ad.interactionType();
  }

  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  public void showFullScreenVideoAd(Activity activity) {
    play(activity);
  }

  void shown() {
    if (listener != null) {
      listener.onAdShow();
    }
  }

  void clicked() {
    if (listener != null) {
      listener.onAdVideoBarClick();
    }
  }

  void completed() {
    if (listener != null) {
      listener.onVideoComplete();
    }
  }

  void skipped() {
    if (listener != null) {
      listener.onSkippedVideo();
    }
  }

  void closed() {
    if (listener != null) {
      listener.onAdClose();
    }
  }
}
