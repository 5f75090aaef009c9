// Stand-in for the GDT ad SDK (not available here): callbacks of a native ad's video.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface MediaListener {
  void onVideoReady(long videoDurationMs);

  void onVideoStart();

  void onVideoPause();

  void onVideoComplete();

  void onVideoError(AdError error);

  void onReplayButtonClicked();

  void onADButtonClicked();

  void onFullScreenChanged(boolean inFullScreen);
}
