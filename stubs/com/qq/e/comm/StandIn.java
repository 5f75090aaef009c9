// Stand-in for the GDT ad SDK (not available here): what its ad classes share. It is no ad
// service: a position id of digits fills, any other fails; the ad's data is built from the id.
package com.qq.e.comm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import sdkserver.SdkServer;

public final class StandIn {
  public static final int NO_AD = 6000;
  // how long a video plays
  public static final int VIDEO_MS = 15000;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Runs the callback later on the main thread, as the SDK answers.
   */
  public static void later(Runnable callback) {
    MAIN.post(callback);
  }

  public static void later(Runnable callback, long millis) {
    MAIN.postDelayed(callback, millis);
  }

  public static void cancel(Runnable callback) {
    MAIN.removeCallbacks(callback);
  }

  public static boolean fills(String posId) {
    return posId != null && posId.matches("\\d+");
  }

  public static AdError noAd(String posId) {
    return new AdError(NO_AD, "no ad for position id '" + posId + "'");
  }

  /**
   * The n-th ad of a position: 1 two images and text, 2 video, 3 three images, 4 one image and
   * text, after the id's last digit.
   */
  public static int patternType(String posId, int n) {
    return 1 + (posId.charAt(posId.length() - 1) - '0' + n) % 4;
  }

  // ids ending in 5 to 9 advertise an app
  public static boolean isApp(String posId) {
    return posId.charAt(posId.length() - 1) >= '5';
  }

  public static String title(String posId) {
    return "GDT ad " + posId;
  }

  public static String desc(String posId) {
    return "Sample ad of position " + posId;
  }

  public static String image(String posId, String which) {
    return SdkServer.imageUrl("gdt_" + posId + "_" + which);
  }

  /**
   * A plain view that shows the ad: its title and text on a blue ground.
   */
  public static TextView adView(Context context, String posId) {
    TextView view = new TextView(context);
    view.setText(title(posId) + "\n" + desc(posId));
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(Color.parseColor("#1E63B5"));
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(120);
    return view;
  }

  /**
   * A plain close control, white on dark grey.
   */
  public static TextView closeControl(Context context, View.OnClickListener onClose) {
    TextView close = new TextView(context);
    close.setText("close");
    close.setTextColor(Color.WHITE);
    close.setBackgroundColor(Color.parseColor("#CC333333"));
    close.setPadding(16, 8, 16, 8);
    close.setOnClickListener(onClose);
    return close;
  }
}
