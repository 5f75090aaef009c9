package com.calvoria.ij.interstitial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/**
 * What the TT ad tests share: the app's start, a running activity, the slot of a TT code id, the
 * main looper's clock, and a listener that writes down what it hears.
 */
final class TtAds {
  /**
   * Starts the SDK as an app does, with a TT app id in the config (or none when empty), and opens
   * an activity whose content is an empty FrameLayout.
   */
  static Activity start(String appId) throws Exception {
    SdkServer.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    JSONArray config = new JSONArray("[{\"AdType\":0,\"Data\":{\"main\":[{\"AdPlatform\":2,\"PositionType\":0,"
        + "\"PositionCode\":\"1\",\"Proportion\":1,\"AppID1\":\"" + appId + "\"}]}}]");
    ADShow.init(activity, "MT1", new AdSelector(config), false, false);
    activity.setContentView(new FrameLayout(activity));
    return activity;
  }

  static AdConfig slot(String codeId) throws Exception {
    return new AdConfig(new JSONObject().put("AdPlatform", 2).put("PositionCode", codeId).put("AppID1", "tt-app"));
  }

  static ViewGroup content(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  // lets the main looper run for the given time on Robolectric's clock
  static void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
  }

  /**
   * Waits for a message from another thread to reach the main looper, then runs what is due.
   */
  static void awaitMain() throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    run(0);
  }

  /**
   * Takes the device off the network (null) or puts it back on the given one.
   */
  static NetworkInfo network(Activity activity, NetworkInfo network) {
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo before = manager.getActiveNetworkInfo();
    shadowOf(manager).setActiveNetworkInfo(network);
    return before;
  }

  /**
   * The shown views under root whose text starts with the given text.
   */
  static List<TextView> texts(View root, String text) {
    List<TextView> found = new ArrayList<>();
    if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text) && root.isShown()) {
      found.add((TextView) root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
      }
    }
    return found;
  }

  static void click(View root, String text) {
    texts(root, text).get(0).performClick();
  }

  static final class Events implements ADRewardListener, ADNativeCustomListener, ADSplashListener {
    final List<String> heard = new ArrayList<>();

    @Override
    public void onSuccess() {
      heard.add("success");
    }

    @Override
    public void onError(ADError error) {
      heard.add("error " + error.getErrorCode());
    }

    @Override
    public void onClose() {
      heard.add("close");
    }

    @Override
    public void onReward() {
      heard.add("reward");
    }

    @Override
    public void onClose(int index, ViewGroup view) {
      heard.add("close " + index);
    }

    @Override
    public void onClicked() {
      heard.add("clicked");
    }

    @Override
    public void onDismissed() {
      heard.add("dismissed");
    }

    @Override
    public String toString() {
      return heard.toString();
    }
  }
}
