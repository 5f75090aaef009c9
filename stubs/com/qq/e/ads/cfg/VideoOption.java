// Stand-in for the GDT ad SDK (not available here): how an ad's video plays.
package com.qq.e.ads.cfg;

public class VideoOption {
  private final int autoPlayPolicy;

  private VideoOption(Builder builder) {
    autoPlayPolicy = builder.autoPlayPolicy;
  }

  public int getAutoPlayPolicy() {
    return autoPlayPolicy;
  }

  public static class Builder {
    private int autoPlayPolicy;

    public Builder setAutoPlayMuted(boolean muted) {
      return this;
    }

    // 0 on Wi-Fi, 1 always, 2 never
    public Builder setAutoPlayPolicy(int policy) {
      autoPlayPolicy = policy;
      return this;
    }

    public Builder setDetailPageMuted(boolean muted) {
      return this;
    }

    public VideoOption build() {
      return new VideoOption(this);
    }
  }
}
