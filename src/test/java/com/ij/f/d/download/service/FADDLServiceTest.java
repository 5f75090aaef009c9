package com.ij.f.d.download.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;
import com.ij.f.d.data.TaskNotification;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FADDLServiceTest {
  private Application app;
  private NotificationManager notifications;

  @Before
  public void start() throws Exception {
    SdkServer.start();
    app = RuntimeEnvironment.getApplication();
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Runs the main looper until done answers true, while the download thread talks to the server. */
  static void await(Callable<Boolean> done) throws Exception {
    long end = System.nanoTime() + 10_000_000_000L;
    while (!done.call()) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  @Test
  public void clickedAdDownloadsTheAppAndOpensTheInstaller() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FADNativeDataRef[] ad = new FADNativeDataRef[1];
    new FADNative(activity, "app9", "77", new FADNativeListener() {
      public void onNoAD(FADError error) {}
      public void onADLoaded(List<FADNativeDataRef> list) { ad[0] = list.get(0); }
      public void onADError(FADNativeDataRef ref, FADError error) {}
    }).loadAd(1);
    await(() -> ad[0] != null);
    ad[0].onClicked(null);
    Intent click = shadowOf(activity).getNextStartedService();
    assertEquals(SdkServer.apkUrl("77-1"), click.getStringExtra("apk_url"));

    // the service's own calls, without the controller's idling, so the test sees the download running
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
    Notification last = tasks.get(click.getStringExtra("apk_url")).builder.build();
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void missingFileFailsAndKeepsItsNotification() throws Exception {
    Intent intent = new Intent(app, FADDLService.class).putExtra("apk_url", SdkServer.apkUrl("gone")).putExtra("apk_name", "Gone");
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    service.onStartCommand(intent, 0, 1);
    await(() -> "".equals(String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    String dir = ReflectionHelpers.getField(service, "downloadDir");
    assertFalse(new File(dir, "gone.apk").exists());
    // a failed download starts anew
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    service.onStartCommand(intent, 0, 2);
    assertEquals(2, shadowOf(notifications).size());
  }
}
