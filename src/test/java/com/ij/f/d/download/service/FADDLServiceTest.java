package com.ij.f.d.download.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ij.f.d.data.TaskNotification;
import com.ij.f.d.download.info.DownloadInfo;
import com.ij.f.d.download.state.DownloadState;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/**
 * Robolectric tests of the APK download service, using SdkServer for the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class FADDLServiceTest {

  @Test
  public void missingFileFailsKeepsItsNotificationAndStartsAnewWhenAskedAgain() throws Exception {
    SdkServer.start();
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // "gone" is a file that SdkServer does not have, so the download fails.
    Intent intent = new Intent(app, FADDLService.class).putExtra("apk_url", SdkServer.apkUrl("gone")).putExtra("apk_name", "Gone");
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    service.onStartCommand(intent, 0, 1);
    // the failure empties the notification's text
    long end = System.nanoTime() + 10_000_000_000L;
    // String.valueOf turns a missing text into "null", so the loop waits until the text is really
    // empty.
    while (!"".equals(String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)))) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // A failed download starts no install activity.
    assertNull(shadowOf(app).getNextStartedActivity());
    String dir = ReflectionHelpers.getField(service, "downloadDir");
    // No partial APK is left in the download directory.
    assertFalse(new File(dir, "gone.apk").exists());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    // Asked again a second later, the service posts a second notification rather than reusing the
    // failed one.
    service.onStartCommand(intent, 0, 2);
    assertEquals(2, shadowOf(notifications).size());
  }

  @Test
  public void restartWithoutIntentAndUrlWithoutExtensionDoNotCrashTheService() throws Exception {
    SdkServer.start();
    Application app = RuntimeEnvironment.getApplication();
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    // the system restarts the sticky service after killing it: no intent
    service.onStartCommand(null, 0, 1);
    // the host has dots, the URL's last part none: the service names the file and downloads (missing here)
    String url = "http://api.example:8090/apk/gone";
    service.onStartCommand(new Intent(app, FADDLService.class).putExtra("apk_url", url), 0, 2);
    // Tasks are kept by URL.
    Map<String, TaskNotification> tasks = ReflectionHelpers.getField(service, "downloadTasks");
    DownloadInfo info = tasks.get(url).task.info;
    // A URL without an extension still gets an ".apk" file name.
    assertTrue(info.fileName.endsWith(".apk"));
    long end = System.nanoTime() + 10_000_000_000L;
    // Waits, for up to 10 s, until the download leaves STARTED.
    while (info.state == DownloadState.STARTED) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(DownloadState.FAILED, info.state);
  }
}
