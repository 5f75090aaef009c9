// Stand-in for the Pangle ad SDK (not available here): what its reward and full-screen videos
// share. Shown, the "video" is a full-screen dialog that counts its seconds down; skip ends it
// early, and close, offered once it has ended, leaves it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class VideoAd {
  static final int SECONDS = 15;
  final StandIn ad;
  private Dialog dialog;
  private TextView screen;
  private TextView control;
  private int left = SECONDS;

  VideoAd(StandIn ad) {
    this.ad = ad;
  }

  // the listener's callbacks, read when they come
  abstract void shown();

  abstract void clicked();

  abstract void completed();

  abstract void skipped();

  abstract void closed();

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (left <= 0) {
        return; // skipped
      }
      left--;
      screen.setText(ad.title() + "\n" + left + " s");
      if (left > 0) {
        StandIn.later(this, 1000);
      } else {
        control.setText("close");
        completed();
      }
    }
  };

  /**
   * Plays once; later calls show nothing.
   */
  void play(Activity activity) {
    if (dialog != null) {
      return;
    }
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    control = StandIn.control(activity, "skip", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (left > 0) {
          left = 0;
          skipped();
        }
        dialog.dismiss();
        closed();
      }
    });
    content.addView(control);
    screen = ad.view(activity);
    screen.setText(ad.title() + "\n" + left + " s");
    screen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clicked();
      }
    });
    content.addView(screen, new LinearLayout.LayoutParams(-1, -1));
    dialog = StandIn.dialog(activity, content, true);
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        shown();
      }
    }, 0);
    StandIn.later(tick, 1000);
  }
}
