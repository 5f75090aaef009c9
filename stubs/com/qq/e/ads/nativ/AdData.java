// Stand-in for the GDT ad SDK (not available here): the data of one native ad, built from its
// position id. Binding fires the exposure; the click views fire the click. A video ad (pattern
// type 2) plays in its MediaView for StandIn.VIDEO_MS on the main looper's clock; a click on an
// app ad makes the app ready to install (status 8).
package com.qq.e.ads.nativ;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.StandIn;

import java.util.ArrayList;
import java.util.List;

class AdData implements NativeUnifiedADData, NativeMediaADData {
  final String posId;
  final int patternType;
  NativeADEventListener eventListener;
  NativeMediaAD.NativeMediaADListener mediaADListener;
  private MediaListener mediaListener;
  private boolean videoLoaded;
  private boolean playing;
  private boolean volumeOn = true;
  private int appStatus;
  private int progress;
  // playback: the position when stopped, else the uptime at which the video would have started
  private long position;
  private long startedAt;
  private final Runnable complete = new Runnable() {
    @Override
    public void run() {
      playing = false;
      position = StandIn.VIDEO_MS;
      if (mediaListener != null) {
        mediaListener.onVideoComplete();
      }
    }
  };

  AdData(String posId, int n) {
    this.posId = posId;
    this.patternType = StandIn.patternType(posId, n);
  }

  static List<AdData> load(String posId, int count) {
    List<AdData> ads = new ArrayList<>();
    for (int n = 0; n < Math.max(count, 1); n++) {
      ads.add(new AdData(posId, n));
    }
    return ads;
  }

  public int getAdPatternType() {
    return patternType;
  }

  public String getTitle() {
    return StandIn.title(posId);
  }

  public String getDesc() {
    return StandIn.desc(posId);
  }

  public String getIconUrl() {
    return StandIn.image(posId, "icon");
  }

  public String getImgUrl() {
    return StandIn.image(posId, "image");
  }

  public List<String> getImgList() {
    List<String> images = new ArrayList<>();
    for (int i = 1; i <= (patternType == 3 ? 3 : 1); i++) {
      images.add(StandIn.image(posId, "image" + i));
    }
    return images;
  }

  public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
    for (View view : clickViews) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (eventListener != null) {
            eventListener.onADClicked();
          }
        }
      });
    }
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (eventListener != null) {
          eventListener.onADExposed();
        }
      }
    });
  }

  public void setNativeAdEventListener(NativeADEventListener listener) {
    eventListener = listener;
  }

  public void destroy() {
    stop();
    eventListener = null;
    mediaADListener = null;
    mediaListener = null;
  }

  public boolean isAPP() {
    return StandIn.isApp(posId);
  }

  public int getAPPStatus() {
    return appStatus;
  }

  public int getProgress() {
    return progress;
  }

  public void onExposured(View view) {
    if (mediaADListener != null) {
      mediaADListener.onADExposure(this);
    }
  }

  public void onClicked(View view) {
    if (mediaADListener == null) {
      return;
    }
    mediaADListener.onADClicked(this);
    if (isAPP()) {
      appStatus = 8;
      progress = 100;
      mediaADListener.onADStatusChanged(this);
    }
  }

  public boolean isVideoAD() {
    return patternType == 2;
  }

  public boolean isVideoLoaded() {
    return videoLoaded;
  }

  public void preLoadVideo() {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        videoLoaded = isVideoAD();
        if (videoLoaded && mediaADListener != null) {
          mediaADListener.onADVideoLoaded(AdData.this);
        }
      }
    });
  }

  public void onScroll(int position, View view) {
  }

  // the video is a plain view with the ad's title on a dark ground
  public void bindView(MediaView mediaView, boolean autoPlay) {
    TextView video = new TextView(mediaView.getContext());
    video.setText("video: " + getTitle());
    video.setTextColor(Color.WHITE);
    video.setBackgroundColor(Color.parseColor("#202020"));
    video.setMinHeight(300);
    mediaView.removeAllViews();
    mediaView.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    if (autoPlay) {
      play();
    }
  }

  public void play() {
    if (!isVideoAD() || playing || position >= StandIn.VIDEO_MS) {
      return;
    }
    playing = true;
    startedAt = SystemClock.uptimeMillis() - position;
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (mediaListener != null && playing) {
          mediaListener.onVideoReady(StandIn.VIDEO_MS);
          mediaListener.onVideoStart();
        }
      }
    });
    StandIn.later(complete, StandIn.VIDEO_MS - position);
  }

  public void stop() {
    if (playing) {
      position = getCurrentPosition();
      playing = false;
      StandIn.cancel(complete);
      if (mediaListener != null) {
        mediaListener.onVideoPause();
      }
    }
  }

  public void resume() {
    play();
  }

  public boolean isPlaying() {
    return playing;
  }

  public void setVolumeOn(boolean volumeOn) {
    this.volumeOn = volumeOn;
  }

  public void setMediaListener(MediaListener listener) {
    mediaListener = listener;
  }

  public int getCurrentPosition() {
    return (int) (playing ? SystemClock.uptimeMillis() - startedAt : position);
  }

  public void onConfigurationChanged(Configuration configuration) {
  }
}
