package com.calvoria.ij.h;

/**
 * Callbacks of reward video and reward-native ads; onReward comes when the user has earned it.
 */
public interface ADRewardListener extends ADListener {
  /**
   * Only this call marks the reward as earned; onClose alone does not.
   */
  void onReward();
}
