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

import java.io.File;
import java.time.Duration;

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

  @Test
  public void missingFileFailsKeepsItsNotificationAndStartsAnewWhenAskedAgain() throws Exception {
    SdkServer.start();
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent = new Intent(app, FADDLService.class).putExtra("apk_url", SdkServer.apkUrl("gone")).putExtra("apk_name", "Gone");
    FADDLService service = Robolectric.buildService(FADDLService.class).create().get();
    service.onStartCommand(intent, 0, 1);
    // the failure empties the notification's text
    long end = System.nanoTime() + 10_000_000_000L;
    while (!"".equals(String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)))) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertNull(shadowOf(app).getNextStartedActivity());
    String dir = ReflectionHelpers.getField(service, "downloadDir");
    assertFalse(new File(dir, "gone.apk").exists());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    service.onStartCommand(intent, 0, 2);
    assertEquals(2, shadowOf(notifications).size());
  }
}
