// Stand-in for the Pangle ad SDK (not available here): what its ads share. It is no ad service:
// a code id of digits fills, any other fails with 20001 (no ad), and with no network every load
// fails with -2; the ad's data is built from the code id.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import sdkserver.SdkServer;

final class StandIn {
  static final int NO_AD = 20001;
  static final int NO_NETWORK = -2;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  final String codeId;
  final int index;

  /**
   * The index-th ad loaded for the slot's code id.
   */
  StandIn(AdSlot slot, int index) {
    this.codeId = slot.codeId;
    this.index = index;
  }

  /**
   * Runs the callback later on the main thread, as the SDK answers.
   */
  static void later(Runnable callback, long millis) {
    MAIN.postDelayed(callback, millis);
  }

  /**
   * The error code of a load for the code id, or 0 when it fills.
   */
  static int failure(Context context, String codeId) {
    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      return NO_NETWORK;
    }
    return codeId != null && codeId.matches("\\d+") ? 0 : NO_AD;
  }

  String title() {
    return "TT ad " + codeId + (index > 0 ? " #" + (index + 1) : "");
  }

  String description() {
    return "Sample ad of code id " + codeId;
  }

  /**
   * 2 small image, 3 large image, 4 group of three images, 5 video: the code id's digit at the
   * ad's index counted from the end, any other digit gives 3.
   */
  int imageMode() {
    int digit = codeId.charAt(codeId.length() - 1 - index % codeId.length()) - '0';
    return digit >= 2 && digit <= 5 ? digit : 3;
  }

  // code ids starting with 4 advertise an app to download (4), the others a web page (3)
  int interactionType() {
    return codeId.startsWith("4") ? 4 : 3;
  }

  String image(String which) {
    return SdkServer.imageUrl("tt_" + codeId + "_" + index + "_" + which);
  }

  /**
   * The network's mark shown on the ad: a small orange bar.
   */
  static Bitmap logo() {
    Bitmap logo = Bitmap.createBitmap(36, 14, Bitmap.Config.ARGB_8888);
    logo.eraseColor(Color.parseColor("#F26B1D"));
    return logo;
  }

  /**
   * A plain view that shows the ad: its title and text, white on orange.
   */
  TextView view(Context context) {
    TextView view = new TextView(context);
    view.setText(title() + "\n" + description());
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(Color.parseColor("#F26B1D"));
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(120);
    return view;
  }

  /**
   * A plain control with a word on it, white on dark grey.
   */
  static TextView control(Context context, String word, View.OnClickListener onClick) {
    TextView control = new TextView(context);
    control.setText(word);
    control.setTextColor(Color.WHITE);
    control.setBackgroundColor(Color.parseColor("#CC333333"));
    control.setPadding(16, 8, 16, 8);
    control.setOnClickListener(onClick);
    return control;
  }

  /**
   * Shows the content in a dialog that only its own controls close.
   */
  static Dialog dialog(Activity activity, View content, boolean fullScreen) {
    Dialog dialog = fullScreen ? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : new Dialog(activity);
    dialog.setCancelable(false);
    dialog.setContentView(content);
    dialog.show();
    return dialog;
  }
}
