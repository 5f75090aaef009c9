package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.start;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import sdkserver.SdkServer;

/**
 * Robolectric tests of the three TT interstitial kinds. Each one shows itself after it loads, with
 * no call to show.
 */
@RunWith(RobolectricTestRunner.class)
public class TtInterstitialTest {
  @Test
  public void interstitialTTAdShowsTheRenderedAdInItsDialog() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    new InterstitialTTAd(activity, true, "main", events, slot(2, "1011", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("success"), events.heard);
    // These two kinds close through a "╳" control, while TTInterstitialAd2's SDK dialog uses
    // "close".
    closes(ShadowDialog.getLatestDialog(), "TT ad 1011", "╳", events);
  }

  @Test
  public void ttInterstitialAdShowsTheNativeAdInItsDialog() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    new TTInterstitialAd(activity, true, "main", events, slot(2, "1012", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("success"), events.heard);
    closes(ShadowDialog.getLatestDialog(), "TT ad 1012", "╳", events);
  }

  @Test
  public void ttInterstitialAd2ShowsTheSdksDialog() throws Exception {
    Activity activity = start("tt-app");
    // ADShow is set up so the show count below is posted to SdkServer.
    ADShow.init(activity, "MT1", null, true, false);
    AdTests.Events events = new AdTests.Events();
    new TTInterstitialAd2(activity, true, "main", events, slot(2, "1013", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("success"), events.heard);
    closes(ShadowDialog.getLatestDialog(), "TT ad 1013", "close", events);
    // the show is counted as a show
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":7,\"PositionCode\":\"1013\"", 10000));
  }

  @Test
  public void interstitialsTellTheAppWhenNothingLoads() throws Exception {
    // no TT app id: the error comes before any load
    Activity activity = start("");
    AdTests.Events events = new AdTests.Events();
    new InterstitialTTAd(activity, true, "main", events, slot(2, "1011", "tt-app"));
    new TTInterstitialAd(activity, true, "main", events, slot(2, "1012", "tt-app"));
    new TTInterstitialAd2(activity, true, "main", events, slot(2, "1013", "tt-app"));
    // All three errors come during construction, before run.
    assertEquals(Arrays.asList("error -1", "error -1", "error -1"), events.heard);
    run(1000);
    // No more events arrive after 1 s, so nothing retries.
    assertEquals(3, events.heard.size());
    // a code id that does not fill
    activity = start("tt-app");
    events = new AdTests.Events();
    new InterstitialTTAd(activity, true, "main", events, slot(2, "abc", "tt-app"));
    new TTInterstitialAd(activity, true, "main", events, slot(2, "abc", "tt-app"));
    new TTInterstitialAd2(activity, true, "main", events, slot(2, "abc", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("error 20001", "error 20001", "error 20001"), events.heard);
    // A code id that does not fill leaves no dialog behind.
    assertTrue(ShadowDialog.getLatestDialog() == null);
  }

  // the dialog shows the ad, and its close control closes it with onClose
  private static void closes(Dialog dialog, String ad, String control, AdTests.Events events) {
    assertTrue(dialog.isShowing());
    View screen = dialog.getWindow().getDecorView();
    assertEquals(1, texts(screen, ad).size());
    // The control is found by its text anywhere in the dialog's window.
    click(screen, control);
    assertFalse(dialog.isShowing());
    assertEquals(Arrays.asList("success", "close"), events.heard);
  }

  @Test
  public void aShownAdShowsAgainAClosedOneNothingAndAFinishedActivityOnlyHearsTheError() throws Exception {
    Activity activity = start("tt-app");
    for (String code : new String[] {"1011", "1012"}) {
      AdTests.Events events = new AdTests.Events();
      AInterstitial ad = code.equals("1011") ? new InterstitialTTAd(activity, true, "main", events, slot(2, code, "tt-app"))
          : new TTInterstitialAd(activity, true, "main", events, slot(2, code, "tt-app"));
      // The constructor's load ends with the ad shown in its first dialog.
      run(200);
      Dialog first = ShadowDialog.getLatestDialog();
      // shown again after the automatic show: the ad moves to a new dialog
      ad.show();
      // The earlier dialog is dismissed when the ad moves.
      assertFalse(first.isShowing());
      closes(ShadowDialog.getLatestDialog(), "TT ad " + code, "╳", events);
      ad.show();
      // After a close, show opens nothing new; the latest dialog is still the closed one.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
    // Once the activity is finished, every kind reports only "error -1", even for code ids that
    // fill elsewhere.
    activity.finish();
    AdTests.Events events = new AdTests.Events();
    new InterstitialTTAd(activity, true, "main", events, slot(2, "1011", "tt-app"));
    new TTInterstitialAd(activity, true, "main", events, slot(2, "1012", "tt-app"));
    new TTInterstitialAd2(activity, true, "main", events, slot(2, "1013", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("error -1", "error -1", "error -1"), events.heard);
  }
}
