// Stand-in for the GDT ad SDK (not available here): a reward video. A loaded ad keeps 30 minutes
// (on the elapsedRealtime clock); shown, it is a plain dialog whose video plays for
// StandIn.VIDEO_MS, then rewards; its close control fires onADClose.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.e.comm.StandIn;

public class RewardVideoAD {
  private final Activity activity;
  private final String posId;
  private final RewardVideoADListener listener;
  private long expireTimestamp;
  private boolean shown;
  private Dialog dialog;
  private final Runnable complete = new Runnable() {
    @Override
    public void run() {
      listener.onVideoComplete();
      listener.onReward();
    }
  };

  public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
    this.activity = activity;
    this.posId = posId;
    this.listener = listener;
  }

  public void loadAD() {
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (!StandIn.fills(posId)) {
          listener.onError(StandIn.noAd(posId));
          return;
        }
        shown = false;
        expireTimestamp = SystemClock.elapsedRealtime() + 30 * 60 * 1000L;
        listener.onADLoad();
        listener.onVideoCached();
      }
    });
  }

  public boolean hasShown() {
    return shown;
  }

  public long getExpireTimestamp() {
    return expireTimestamp;
  }

  public void showAD() {
    if (shown || expireTimestamp == 0) {
      return;
    }
    shown = true;
    final LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(StandIn.closeControl(activity, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StandIn.cancel(complete);
        dialog.dismiss();
        listener.onADClose();
      }
    }));
    View video = StandIn.adView(activity, posId);
    video.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onADClick();
      }
    });
    content.addView(video, new LinearLayout.LayoutParams(600, 400));
    dialog = new Dialog(activity);
    dialog.setCancelable(false);
    dialog.setContentView(content);
    dialog.show();
    listener.onADShow();
    listener.onADExpose();
    StandIn.later(complete, StandIn.VIDEO_MS);
  }
}
