package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.awaitMain;
import static com.calvoria.ij.interstitial.AdTests.container;
import static com.calvoria.ij.interstitial.AdTests.network;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.start;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.v.view.AdNativeBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import sdkserver.SdkServer;

/**
 * Robolectric tests of the three TT banner kinds. run(ms) moves the clock on by that many
 * milliseconds, and events.heard keeps the callbacks in the order they came.
 */
@RunWith(RobolectricTestRunner.class)
public class TtBannerTest {
  @Test
  public void ttBannerShowsInItsContainerAndCloses() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -2);
    AdTests.Events events = new AdTests.Events();
    // The banner starts loading in its constructor, so the close control is switched on here
    // before run lets the load finish.
    TtBanner banner = new TtBanner(activity, container, true, "main", events, slot(2, "1003", "tt-app"));
    banner.setShowClose(true);
    run(200);
    // Exactly one "success": a load reports once.
    assertEquals(Arrays.asList("success"), events.heard);
    AdNativeBanner shown = (AdNativeBanner) container.getChildAt(0);
    assertEquals(1, texts(shown, "TT ad 1003").size());
    // The colour string is parsed and applied to the title of the view already shown.
    banner.setTitleColor("#FF0000");
    assertEquals(Color.RED, shown.titleView.getCurrentTextColor());
    // Hiding the banner hides the container itself, not only the ad view inside it.
    banner.setVisible(false);
    assertEquals(View.GONE, container.getVisibility());
    banner.setVisible(true);
    // The close control is found by its own text, so the test keeps working if the label changes.
    click(shown, shown.closeButton.getText().toString());
    assertEquals(Arrays.asList("success", "close"), events.heard);
    // Closing removes the ad view from the container and reports "close" after "success".
    assertEquals(0, container.getChildCount());
  }

  @Test
  public void ttBannerAd2RetriesAFailedRefreshThirtySecondsLater() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -2);
    AdTests.Events events = new AdTests.Events();
    TTBannerAd2 banner = new TTBannerAd2(activity, container, true, "main", events, slot(2, "1004", "tt-app"));
    // run(0) only runs what is already due, so the first ad is in place without any time passing.
    run(0);
    View first = container.getChildAt(0);
    assertEquals(1, texts(first, "TT ad 1004").size());
    // a shown banner refreshes by itself after the default 30 s
    run(30000);
    // Waits for main-thread work so the reloaded ad is in the container before it is compared.
    awaitMain();
    // A refresh puts in a new view, so a change of identity is what shows that it happened.
    assertTrue(container.getChildAt(0) != first);
    first = container.getChildAt(0);
    // The interval is in seconds: the next refresh is due 60 s later.
    banner.setRefresh(60);
    // network(activity, null) takes the device offline and returns the earlier state so it can be
    // put back.
    NetworkInfo online = network(activity, null);
    run(60000);
    awaitMain();
    network(activity, online);
    // The refresh at 60 s failed. After 29 s nothing has changed, and at 30 s the retry runs: 60 +
    // 30 = 90 s, not another 60 s.
    run(29000);
    assertEquals(first, container.getChildAt(0));
    run(1000);
    awaitMain();
    assertTrue(container.getChildAt(0) != first);
    assertEquals(1, texts(container, "TT ad 1004").size());
    // Three successes: the first load, the refresh at 30 s and the retry at 90 s. The failed
    // refresh tells the app nothing.
    assertEquals(Arrays.asList("success", "success", "success"), events.heard);
  }

  @Test
  public void nativeBannerAd2ShowsTheAdAndRetriesAFailedRefresh() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -2);
    AdTests.Events events = new AdTests.Events();
    new NativeBannerAd2(activity, container, true, "main", events, slot(2, "1005", "tt-app"));
    run(0);
    AdNativeBanner first = (AdNativeBanner) container.getChildAt(0);
    assertEquals("TT ad 1005", first.titleView.getText().toString());
    assertEquals("Sample ad of code id 1005", first.subtitleView.getText().toString());
    // the refresh after 30 s fails for want of network: it is tried again 30 s later
    NetworkInfo online = network(activity, null);
    run(30000);
    awaitMain();
    network(activity, online);
    // After the failed refresh the old ad stays on screen.
    assertEquals(first, container.getChildAt(0));
    run(30000);
    awaitMain();
    assertTrue(container.getChildAt(0) != first);
    // Only the first load and the retry report; the failure is silent.
    assertEquals(Arrays.asList("success", "success"), events.heard);
  }

  @Test
  public void nativeBannerAd2AtTheWindowsBottomCountsItsRequestAndLoad() throws Exception {
    Activity activity = start("tt-app");
    // ADShow is set up here so the counts checked below are posted to SdkServer.
    ADShow.init(activity, "MT1", null, true, false);
    AdTests.Events events = new AdTests.Events();
    // Placed at the window's bottom with 20 instead of in a container, so the ad is looked for in
    // the decor view.
    new NativeBannerAd2(activity, BannerPosition.BOTTOM, 20, true, "main", events, slot(2, "1006", "tt-app"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    AdNativeBanner shown = AdTests.all(activity.getWindow().getDecorView(), AdNativeBanner.class).get(0);
    assertEquals("TT ad 1006", shown.titleView.getText().toString());
    // the background image is found
    assertEquals(View.VISIBLE, shown.bigImageView.getVisibility());
    // the request (0) and the load (1)
    for (int type = 0; type < 2; type++) {
      // Each post must carry code 1006 and the type in turn, 0 and then 1; each wait is up to
      // 10000 ms.
      assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":" + type
          + ",\"Serial_no\":\"unknown\",\"PositionType\":10,\"PositionCode\":\"1006\"", 10000));
    }
  }

  @Test
  public void aCloseControlTurnedOnAfterTheRenderClosesEachTtBanner() throws Exception {
    Activity activity = start("tt-app");
    for (int kind = 0; kind < 3; kind++) {
      FrameLayout container = container(activity, -2);
      AdTests.Events events = new AdTests.Events();
      // Each kind gets its own code id, e.g. kind 0 gives "100" + 3 = "1003".
      String code = "100" + (kind + 3);
      ABanner banner = kind == 0 ? new TtBanner(activity, container, true, "main", events, slot(2, code, "tt-app"))
          : kind == 1 ? new TTBannerAd2(activity, container, true, "main", events, slot(2, code, "tt-app"))
          : new NativeBannerAd2(activity, container, true, "main", events, slot(2, code, "tt-app"));
      run(200);
      AdNativeBanner shown = (AdNativeBanner) container.getChildAt(0);
      // The close control stays hidden unless it is asked for.
      assertEquals(View.GONE, shown.closeButton.getVisibility());
      // Switching it on and off after the render acts on the view already shown.
      banner.setShowClose(true);
      assertEquals(View.VISIBLE, shown.closeButton.getVisibility());
      banner.setShowClose(false);
      assertEquals(View.GONE, shown.closeButton.getVisibility());
      banner.setShowClose(true);
      // The code is used as the message, so a failure names the banner kind.
      assertTrue(code, shown.closeButton.performClick());
      assertEquals(code, Arrays.asList("success", "close"), events.heard);
      assertEquals(0, container.getChildCount());
    }
  }

  @Test
  public void bannersTellTheAppWhenNothingLoads() throws Exception {
    // no TT app id: the error comes before any load
    Activity activity = start("");
    AdTests.Events events = new AdTests.Events();
    new TtBanner(activity, container(activity, -2), true, "main", events, slot(2, "1003", "tt-app"));
    new TTBannerAd2(activity, container(activity, -2), true, "main", events, slot(2, "1004", "tt-app"));
    new NativeBannerAd2(activity, container(activity, -2), true, "main", events, slot(2, "1005", "tt-app"));
    // The errors arrive during construction, before any clock time passes.
    assertEquals(Arrays.asList("error -1", "error -1", "error -1"), events.heard);
    run(1000);
    // No further events arrive later, so these banners do not retry after this error.
    assertEquals(3, events.heard.size());
    // a code id that does not fill
    activity = start("tt-app");
    events = new AdTests.Events();
    new TtBanner(activity, container(activity, -2), true, "main", events, slot(2, "abc", "tt-app"));
    new TTBannerAd2(activity, container(activity, -2), true, "main", events, slot(2, "abc", "tt-app"));
    new NativeBannerAd2(activity, container(activity, -2), true, "main", events, slot(2, "abc", "tt-app"));
    run(200);
    // Each kind reports 20001 once for a code id that does not fill.
    assertEquals(Arrays.asList("error 20001", "error 20001", "error 20001"), events.heard);
  }

  @Test
  public void ttBannerAtTheWindowsBottomShowsTheAdReloadedForANewRefresh() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    TtBanner banner = new TtBanner(activity, BannerPosition.BOTTOM, 20, true, "main", events, slot(2, "1007", "tt-app"));
    run(200);
    View screen = activity.getWindow().getDecorView();
    assertEquals(1, texts(screen, "TT ad 1007").size());
    // A new refresh interval reloads at once, within 200 ms, rather than after 60 s.
    banner.setRefresh(60);
    run(200);
    assertEquals(Arrays.asList("success", "success"), events.heard);
    // The reloaded ad replaces the old one, so only one copy is on screen.
    assertEquals(1, texts(screen, "TT ad 1007").size());
  }
}
