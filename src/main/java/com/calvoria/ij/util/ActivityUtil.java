package com.calvoria.ij.util;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

/**
 * String and activity checks, and the toasts of the download callbacks.
 */
public final class ActivityUtil {

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmptyString(String s) {
    return isEmpty(s);
  }

  public static boolean isBlank(String s) {
    // Whitespace counts as blank, e.g. "  ", which isEmpty takes as not empty.
    return s == null || s.trim().length() == 0;
  }

  /**
   * False for null, and for an activity that is finishing or destroyed.
   */
  public static boolean isActivityRunning(Activity activity) {
    if (activity == null || activity.isFinishing()) {
      return false;
    }
    // isDestroyed exists only from API 17; below that an activity that is not finishing counts as
    // running.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
  }

  public static boolean isRunning(Activity activity) {
    return isActivityRunning(activity);
  }

  public static boolean isActive(Activity activity) {
    return isActivityRunning(activity);
  }

  /**
   * Shows the text on the activity's UI thread; the SDKs' callbacks may come on other threads.
   */
  public static void showToast(final Activity activity, final String text) {
    if (!isActivityRunning(activity)) {
      return;
    }
    // Checked once, before posting; the activity may still finish before the toast runs.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public static void showMessage(Activity activity, String text) {
    showToast(activity, text);
  }
}
