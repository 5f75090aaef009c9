package com.calvoria.ij.interstitial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.ij.f.d.data.TaskNotification;
import com.ij.f.d.download.service.FADDLService;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FADAdsTest {
  Activity activity;
  FrameLayout container;
  final Events events = new Events();

  @Before
  public void start() throws Exception {
    SdkServer.start();
    ADShow.init(RuntimeEnvironment.getApplication(), "FAD7", new AdSelector(new JSONArray()), true, false);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    container = new FrameLayout(activity);
    activity.setContentView(container);
  }

  static AdConfig slot(String positionCode) throws Exception {
    return new AdConfig(new JSONObject().put("AdPlatform", 4).put("PositionCode", positionCode).put("AppID4", "fad-app"));
  }

  /** Lets the ad's 100 ms start pass, then runs the main looper until done, while the server answers. */
  static void await(Callable<Boolean> done) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    long end = System.nanoTime() + 10_000_000_000L;
    while (!done.call()) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  static List<View> findAll(View view, Class<?> type, List<View> found) {
    if (type.isInstance(view)) {
      found.add(view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        findAll(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
    return found;
  }

  static View close(View ad) {
    for (View text : findAll(ad, TextView.class, new ArrayList<View>())) {
      if ("\u2573".equals(((TextView) text).getText().toString())) {
        return text;
      }
    }
    return null;
  }

  static String texts(View view) {
    StringBuilder all = new StringBuilder();
    for (View text : findAll(view, TextView.class, new ArrayList<View>())) {
      all.append(((TextView) text).getText()).append('|');
    }
    return all.toString();
  }

  @Test
  public void nativeCustomShowsTheServersAdsAndClosesThem() throws Exception {
    new NativeCustomFAD(activity, -1, -2, container, true, true, 2, "home", events, slot("88"));
    await(() -> !events.events.isEmpty());
    assertEquals("[success]", events.toString());
    final List<View> ads = findAll(container, AdNative2Image2Text.class, new ArrayList<View>());
    assertEquals(2, ads.size());
    assertTrue(texts(ads.get(0)), texts(ads.get(0)).contains("ad 1 of slot 88 for app fad-app|广告|FAD 88-1|"));
    assertTrue(texts(ads.get(1)).contains("FAD 88-2"));
    // the image view shows the ad's image from the server in place of the video view
    assertEquals(View.VISIBLE, ((AdNative2Image2Text) ads.get(1)).bigImage.getVisibility());
    await(() -> ((AdNative2Image2Text) ads.get(1)).bigImage.getDrawable() instanceof BitmapDrawable);
    assertEquals(View.GONE, ((AdNative2Image2Text) ads.get(1)).mediaView.getVisibility());
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"AdPlatform\":4,\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":-1,\"PositionCode\":\"88\"", 10000));

    close(ads.get(0)).performClick();
    assertEquals("[success, close 0]", events.toString());
    assertEquals(1, findAll(container, AdNative2Image2Text.class, new ArrayList<View>()).size());
  }

  @Test
  public void interstitialShowsTheServersAdInADialogAndCloses() throws Exception {
    new NativeInterstitialAd(activity, true, "home", events, slot("66"));
    await(() -> !events.events.isEmpty());
    assertEquals("[success]", events.toString());
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View ad = findAll(dialog.getWindow().getDecorView(), AdNative2Image2Text.class, new ArrayList<View>()).get(0);
    assertTrue(texts(ad), texts(ad).contains("ad 1 of slot 66 for app fad-app|广告|FAD 66-1|"));
    assertEquals(View.VISIBLE, ((AdNative2Image2Text) ad).bigImage.getVisibility());
    close(ad).performClick();
    assertEquals("[success, close]", events.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void clickedAdDownloadsTheAppAndOpensTheInstaller() throws Exception {
    new NativeCustomFAD(activity, -1, -2, container, true, false, 1, "home", events, slot("77"));
    await(() -> !events.events.isEmpty());
    findAll(container, AdNative2Image2Text.class, new ArrayList<View>()).get(0).performClick();
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"AdPlatform\":4,\"TotalType\":4,\"Serial_no\":\"unknown\",\"PositionType\":-1,\"PositionCode\":\"77\"", 10000));
    Intent click = shadowOf(activity).getNextStartedService();
    assertEquals(FADDLService.class.getName(), click.getComponent().getClassName());

    // the service's own calls, without the controller's idling, so the test sees the download running
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    service.onStartCommand(click, 0, 1);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("FAD 77-1", notification.extras.getString(Notification.EXTRA_TITLE));
    // the same ad clicked again while it downloads starts no second download
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    service.onStartCommand(click, 0, 2);
    assertEquals(1, shadowOf(notifications).size());

    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("com.calvoria.ij.FADFileProvider", install.getData().getAuthority());
    assertTrue(install.getData().getPath().endsWith("/77-1.apk"));
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    String dir = ReflectionHelpers.getField(service, "downloadDir");
    assertArrayEquals(SdkServer.apkBytes("77-1.apk"), Files.readAllBytes(new File(dir, "77-1.apk").toPath()));
    assertFalse(new File(dir, "77-1.apk.tmp").exists());
    // the notification showed the whole file loaded, then went away
    Map<String, TaskNotification> tasks = ReflectionHelpers.getField(service, "downloadTasks");
    Notification last = tasks.get(SdkServer.apkUrl("77-1")).builder.build();
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void aSlotWithoutAdsGivesAnError() throws Exception {
    new NativeCustomFAD(activity, -1, -2, container, true, true, 1, "home", events, slot("none"));
    await(() -> !events.events.isEmpty());
    assertEquals("[error -1]", events.toString());
    assertEquals(0, findAll(container, AdNative2Image2Text.class, new ArrayList<View>()).size());
  }

  static final class Events implements ADNativeCustomListener, ADListener {
    final List<String> events = new ArrayList<>();

    @Override
    public void onSuccess() {
      events.add("success");
    }

    @Override
    public void onError(ADError error) {
      events.add("error " + error.getErrorCode());
    }

    @Override
    public void onClose(int index, ViewGroup view) {
      events.add("close " + index);
    }

    @Override
    public void onClose() {
      events.add("close");
    }

    @Override
    public String toString() {
      return events.toString();
    }
  }
}
