// Stand-in for the Pangle ad SDK (not available here): a reward video. Shown, it plays as
// VideoAd; played to its end it verifies the slot's reward, which takes the network.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd extends VideoAd {
  private final AdSlot slot;
  private RewardAdInteractionListener listener;
  private Activity activity;

  public interface RewardAdInteractionListener {
    void onAdShow();

    void onAdVideoBarClick();

    void onAdClose();

    void onVideoComplete();

    void onVideoError();

    void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

    void onSkippedVideo();
  }

  TTRewardVideoAd(AdSlot slot, StandIn ad) {
    super(ad);
    this.slot = slot;
  }

  public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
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

  public void showRewardVideoAd(Activity activity) {
    this.activity = activity;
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
      listener.onRewardVerify(StandIn.failure(activity, slot.codeId) == 0, slot.rewardAmount, slot.rewardName);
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
