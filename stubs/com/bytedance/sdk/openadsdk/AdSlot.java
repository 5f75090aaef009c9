// Stand-in for the Pangle ad SDK (not available here): what a load asks for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
  String codeId;
  int adCount = 1;
  // dp; a height of 0 leaves it to the ad
  float expressWidth;
  float expressHeight;
  String rewardName;
  int rewardAmount;

  public static class Builder {
    private final AdSlot slot = new AdSlot();

    public Builder setCodeId(String codeId) {
      slot.codeId = codeId;
      return this;
    }

    public Builder setAdCount(int adCount) {
      slot.adCount = Math.max(1, adCount);
      return this;
    }

    public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
      slot.expressWidth = widthDp;
      slot.expressHeight = heightDp;
      return this;
    }

    public Builder setRewardName(String rewardName) {
      slot.rewardName = rewardName;
      return this;
    }

    public Builder setRewardAmount(int rewardAmount) {
      slot.rewardAmount = rewardAmount;
      return this;
    }

    // the stand-in's ads fit any size, kind, orientation and user, and open no deep links
    public Builder setImageAcceptedSize(int width, int height) {
      return this;
    }

    public Builder setSupportDeepLink(boolean support) {
      return this;
    }

    public Builder setNativeAdType(int type) {
      return this;
    }

    public Builder setOrientation(int orientation) {
      return this;
    }

    public Builder setUserID(String userId) {
      return this;
    }

    public AdSlot build() {
      return slot;
    }
  }
}
