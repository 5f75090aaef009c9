/*
 * Returns screen width and height in pixels, preferring the display's real size, which includes
 * system decorations. That size is cached per orientation in a shared two-slot array. Before API
 * 17, when no window manager is available, or on any exception, it falls back to the window's
 * display metrics.
 */
package com.calvoria.ij.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenUtil {
  private static final int PORTRAIT_INDEX = 0;

  private static final int LANDSCAPE_INDEX = 1;

  /**
   * Slot 0 holds the portrait size and slot 1 every other orientation. A filled slot is never
   * refreshed, so the first size measured for an orientation is reused for the rest of the
   * process.
   */
  @NonNull
  private static volatile Point[] sizeCache = new Point[2];

  public static int getScreenWidth(@NonNull Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return getWindowWidth(activity);
    }
    try {
      int orientation = activity.getResources().getConfiguration().orientation;
      // Any orientation not reported as portrait, including undefined or square, shares the
      // landscape slot.
      int index = orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_INDEX : LANDSCAPE_INDEX;
      if (null == sizeCache[index]) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager) {
          return getWindowWidth(activity);
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize needs API 17, which the version check above guarantees.
        display.getRealSize(size);
        sizeCache[index] = size;
      }
      return sizeCache[index].x;
    } catch (Exception e) {
      e.printStackTrace();
      return getWindowWidth(activity);
    }
  }

  public static int getScreenHeight(@NonNull Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return getWindowHeight(activity);
    }
    try {
      int orientation = activity.getResources().getConfiguration().orientation;
      int index = orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_INDEX : LANDSCAPE_INDEX;
      if (null == sizeCache[index]) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager) {
          return getWindowHeight(activity);
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        sizeCache[index] = size;
      }
      return sizeCache[index].y;
    } catch (Exception e) {
      e.printStackTrace();
      return getWindowHeight(activity);
    }
  }

  @SuppressWarnings("deprecation")
  private static int getWindowWidth(@Nullable Activity activity) {
    if (null != activity) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      return displayMetrics.widthPixels;
    }
    return 0;
  }

  @SuppressWarnings("deprecation")
  private static int getWindowHeight(@Nullable Activity activity) {
    if (null != activity) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      return displayMetrics.heightPixels;
    }
    return 0;
  }

  private static boolean isEnabled() {
    return true;
  }
}
