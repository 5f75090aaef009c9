package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.all;
import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.content;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.text;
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
import android.view.View;
import android.widget.FrameLayout;

import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.ij.f.d.data.TaskNotification;
import com.ij.f.d.download.service.FADDLService;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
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

/**
 * Robolectric tests of platform-4 (FAD) ads. Each test builds an ad against a fresh activity while
 * SdkServer answers its requests and records its reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FADAdsTest {
  Activity activity;
  FrameLayout container;
  final AdTests.Events events = new AdTests.Events();

  @Before
  public void start() throws Exception {
    activity = AdTests.start("FAD7", new JSONArray(), true);
    // Custom ads are added into this content frame, which the tests then search for cards.
    container = content(activity);
  }

  /** Lets the ad's 100 ms start pass, then runs the main looper until done, while the server answers. */
  static void await(Callable<Boolean> done) throws Exception {
    run(100);
    // The deadline is 10 s of wall time because the server replies from other threads, which the
    // looper's clock does not cover.
    long end = System.nanoTime() + 10_000_000_000L;
    // The condition is checked before every step, so one that is already true returns right after
    // the 100 ms start.
    while (!done.call()) {
      assertTrue("timed out", System.nanoTime() < end);
      run(0);
      Thread.sleep(20);
    }
  }

  @Test
  public void nativeCustomShowsTheServersAdsAndClosesThem() throws Exception {
    // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values. The count of 2 is what gives
    // the two cards checked below.
    new NativeCustomFAD(activity, -1, -2, container, true, true, 2, "home", events, slot(4, "88", "fad-app"));
    // A single success stands for both ads, so waiting for the first event is enough.
    await(() -> !events.heard.isEmpty());
    assertEquals("[success]", events.toString());
    final List<AdNative2Image2Text> ads = all(container, AdNative2Image2Text.class);
    assertEquals(2, ads.size());
    // The first argument prints the card's actual text if the check fails.
    assertTrue(text(ads.get(0)), text(ads.get(0)).contains("ad 1 of slot 88 for app fad-app|广告|FAD 88-1|"));
    assertTrue(text(ads.get(1)).contains("FAD 88-2"));
    // the image view shows the ad's image from the server in place of the video view
    assertEquals(View.VISIBLE, ads.get(1).bigImage.getVisibility());
    // The bitmap arrives after the card shows, so the video view's state is read only once the
    // image has loaded.
    await(() -> ads.get(1).bigImage.getDrawable() instanceof BitmapDrawable);
    assertEquals(View.GONE, ads.get(1).mediaView.getVisibility());
    // The shown ad reports TotalType 3 with its slot code. The awaited text is a fragment of the
    // JSON body, waited for up to 10,000 ms.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"AdPlatform\":4,\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":-1,\"PositionCode\":\"88\"", 10000));

    // Closing a custom card reports the card's index and removes only that card.
    click(ads.get(0), "\u2573");
    assertEquals("[success, close 0]", events.toString());
    assertEquals(1, all(container, AdNative2Image2Text.class).size());
  }

  @Test
  public void interstitialShowsTheServersAdInADialogAndCloses() throws Exception {
    // No show() is called: the ad shows itself once loaded.
    new NativeInterstitialAd(activity, true, "home", events, slot(4, "66", "fad-app"));
    await(() -> !events.heard.isEmpty());
    assertEquals("[success]", events.toString());
    // The dialog appears one looper pass after the success event.
    run(0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // An interstitial's card sits in the dialog's window, not in the activity's container.
    AdNative2Image2Text ad = all(dialog.getWindow().getDecorView(), AdNative2Image2Text.class).get(0);
    assertTrue(text(ad), text(ad).contains("ad 1 of slot 66 for app fad-app|广告|FAD 66-1|"));
    assertEquals(View.VISIBLE, ad.bigImage.getVisibility());
    click(ad, "\u2573");
    // An interstitial's close carries no index, unlike a custom card's close.
    assertEquals("[success, close]", events.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void clickedAdDownloadsTheAppAndOpensTheInstaller() throws Exception {
    new NativeCustomFAD(activity, -1, -2, container, true, false, 1, "home", events, slot(4, "77", "fad-app"));
    await(() -> !events.heard.isEmpty());
    // A click on the card itself, not on its close glyph, reports TotalType 4 and starts the
    // download service.
    all(container, AdNative2Image2Text.class).get(0).performClick();
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"AdPlatform\":4,\"TotalType\":4,\"Serial_no\":\"unknown\",\"PositionType\":-1,\"PositionCode\":\"77\"", 10000));
    Intent click = shadowOf(activity).getNextStartedService();
    assertEquals(FADDLService.class.getName(), click.getComponent().getClassName());

    // the service's own calls, without the controller's idling, so the test sees the download running
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    service.onStartCommand(click, 0, 1);
    // The download notification takes the ad's title.
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("FAD 77-1", notification.extras.getString(Notification.EXTRA_TITLE));
    // the same ad clicked again while it downloads starts no second download
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    service.onStartCommand(click, 0, 2);
    // A repeat click on an ad that is still downloading adds no second notification.
    assertEquals(1, shadowOf(notifications).size());

    // The installer starts only once the download has finished.
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The file goes out through the FileProvider authority with read permission granted, because
    // the installer cannot read the app's private directory otherwise.
    assertEquals("com.calvoria.ij.FADFileProvider", install.getData().getAuthority());
    assertTrue(install.getData().getPath().endsWith("/77-1.apk"));
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    String dir = ReflectionHelpers.getField(service, "downloadDir");
    assertArrayEquals(SdkServer.apkBytes("77-1.apk"), Files.readAllBytes(new File(dir, "77-1.apk").toPath()));
    // No .tmp file is left beside the finished apk.
    assertFalse(new File(dir, "77-1.apk.tmp").exists());
    // the notification showed the whole file loaded, then went away
    Map<String, TaskNotification> tasks = ReflectionHelpers.getField(service, "downloadTasks");
    // Tasks are keyed by the apk's URL, and the builder keeps the last progress it was given.
    Notification last = tasks.get(SdkServer.apkUrl("77-1")).builder.build();
    // Progress equal to its maximum, 40000 of 40000, means the whole file loaded.
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void aSlotWithoutAdsGivesAnError() throws Exception {
    // Slot "none" has no ads on the server. The result is error -1, and no card is added.
    new NativeCustomFAD(activity, -1, -2, container, true, true, 1, "home", events, slot(4, "none", "fad-app"));
    await(() -> !events.heard.isEmpty());
    assertEquals("[error -1]", events.toString());
    assertEquals(0, all(container, AdNative2Image2Text.class).size());
  }

  @Test
  public void aShownInterstitialShowsAgainAClosedOneNothingAndAFinishedActivityOnlyHearsTheError() throws Exception {
    NativeInterstitialAd ad = new NativeInterstitialAd(activity, true, "home", events, slot(4, "66", "fad-app"));
    await(() -> !events.heard.isEmpty());
    run(0);
    Dialog first = ShadowDialog.getLatestDialog();
    // shown again after the automatic show: the ad moves to a new dialog
    ad.show();
    assertFalse(first.isShowing());
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "\u2573");
    assertEquals("[success, close]", events.toString());
    // A closed ad shown again opens no dialog.
    ad.show();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    activity.finish();
    new NativeInterstitialAd(activity, true, "home", events, slot(4, "66", "fad-app"));
    // Against a finished activity, the new ad only reports error -1 within the 100 ms start and
    // its margin.
    run(200);
    assertEquals("[success, close, error -1]", events.toString());
  }
}
