// Stand-in for the GDT ad SDK (not available here): callbacks of a reward video.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

public interface RewardVideoADListener {
  void onADLoad();

  void onVideoCached();

  void onADShow();

  void onADExpose();

  void onReward();

  void onADClick();

  void onVideoComplete();

  void onADClose();

  void onError(AdError error);
}
