// Stand-in for the GDT ad SDK (not available here): a native ad that may carry a video, played in
// a MediaView.
package com.qq.e.ads.nativ;

import android.content.res.Configuration;
import android.view.View;

import java.util.List;

public interface NativeMediaADData {
  int getAdPatternType();

  String getTitle();

  String getDesc();

  String getIconUrl();

  String getImgUrl();

  List<String> getImgList();

  void onExposured(View view);

  void onClicked(View view);

  boolean isAPP();

  // 0 download, 1 launch, 2 update, 4 downloading, 8 install, 16 failed
  int getAPPStatus();

  int getProgress();

  boolean isVideoAD();

  boolean isVideoLoaded();

  void preLoadVideo();

  void onScroll(int position, View view);

  void bindView(MediaView mediaView, boolean autoPlay);

  void play();

  void stop();

  void resume();

  boolean isPlaying();

  void setVolumeOn(boolean volumeOn);

  void setMediaListener(MediaListener listener);

  // milliseconds
  int getCurrentPosition();

  void destroy();

  void onConfigurationChanged(Configuration configuration);
}
