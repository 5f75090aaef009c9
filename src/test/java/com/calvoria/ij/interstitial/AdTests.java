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
 * What the ad tests share: the app's start, a running activity, the slot of a position, the main
 * looper's clock, views found on the screen, and a listener that writes down what it hears.
 */
final class AdTests {
  /**
   * Starts the SDK as an app does, with a TT app id in the config (or none when empty), and opens
   * an activity whose content is an empty FrameLayout.
   */
  static Activity start(String appId) throws Exception {
    // appId is pasted into the JSON text, so it must not hold quotes or backslashes.
    return start("MT1", new JSONArray("[{\"AdType\":0,\"Data\":{\"main\":[{\"AdPlatform\":2,\"PositionType\":0,"
        + "\"PositionCode\":\"1\",\"Proportion\":1,\"AppID1\":\"" + appId + "\"}]}}]"), false);
  }

  /**
   * Starts the server stand-in and the SDK with the given medium, config and report switch, and
   * opens an activity whose content is an empty FrameLayout.
   */
  static Activity start(String mediumCode, JSONArray config, boolean report) throws Exception {
    SdkServer.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ADShow.init(activity, mediumCode, new AdSelector(config), report, false);
    // content(activity) relies on this FrameLayout being the first child of the content view.
    activity.setContentView(new FrameLayout(activity));
    return activity;
  }

  /**
   * A slot of network 1 (GDT), 2 (TT) or 4 (FAD) with its code, and the app id under that
   * network's key.
   */
  static AdConfig slot(int platform, String code, String appId) throws Exception {
    // Any platform but 1 and 2 stores its id under AppID4.
    return new AdConfig(new JSONObject().put("AdPlatform", platform).put("PositionCode", code)
        .put(platform == 1 ? "AppID" : platform == 2 ? "AppID1" : "AppID4", appId));
  }

  static FrameLayout content(Activity activity) {
    // Only valid after start() has set the FrameLayout as content.
    return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Adds an empty FrameLayout of the full width and the given height to the activity's content.
   */
  static FrameLayout container(Activity activity, int height) {
    FrameLayout container = new FrameLayout(activity);
    // -1 is MATCH_PARENT.
    content(activity).addView(container, new FrameLayout.LayoutParams(-1, height));
    return container;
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
    // Stops once a message is queued or after 10 s. On timeout it goes on and runs what is due
    // without failing.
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
    // Returns the previous network so the caller can put it back.
    shadowOf(manager).setActiveNetworkInfo(network);
    return before;
  }

  /**
   * The views under root of the given type (not those inside one of them), in the tree's order.
   */
  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // A match is not searched further, so views nested inside a match are left out.
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    } else if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(all(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /**
   * The texts of all text views under root, each followed by '|'.
   */
  static String text(View root) {
    StringBuilder all = new StringBuilder();
    for (TextView text : all(root, TextView.class)) {
      // For example, views "a" and "b" give "a|b|".
      all.append(text.getText()).append('|');
    }
    return all.toString();
  }

  /**
   * The shown views under root whose text starts with the given text.
   */
  static List<TextView> texts(View root, String text) {
    List<TextView> found = new ArrayList<>();
    for (TextView view : all(root, TextView.class)) {
      // Hidden views are skipped even when their text matches.
      if (view.getText().toString().startsWith(text) && view.isShown()) {
        found.add(view);
      }
    }
    return found;
  }

  static void click(View root, String text) {
    // Clicks the first match; with no match this throws IndexOutOfBoundsException.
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

    /**
     * Records "close 1" for the close of index 1, unlike the plain "close".
     */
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
