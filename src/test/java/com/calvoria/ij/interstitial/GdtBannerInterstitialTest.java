package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.content;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

import sdkserver.SdkServer;

/**
 * Robolectric tests of platform-1 (GDT) banners and interstitials, checking their views, the
 * events they send, and their reports to SdkServer.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtBannerInterstitialTest {
  Activity activity;
  FrameLayout container;
  AdTests.Events events = new AdTests.Events();

  @Before
  public void start() throws Exception {
    activity = AdTests.start("GDT3", new JSONArray(), true);
    container = content(activity);
    // The container gets a full-width, 150 px layout for the banners to fill.
    container.setLayoutParams(new FrameLayout.LayoutParams(-1, 150));
  }

  @Test
  public void bannerShowsInItsContainerAndCloses() throws Exception {
    new BannerAd(activity, container, true, "home", events, slot(1, "1100", "gdt-app"));
    run(1000);
    assertEquals("[success]", events.toString());
    UnifiedBannerView banner = (UnifiedBannerView) container.getChildAt(0);
    // The banner's title and body are joined by a newline.
    assertFalse(texts(banner, "GDT ad 1100\nSample ad of position 1100").isEmpty());
    assertEquals(View.VISIBLE, container.getVisibility());
    // A banner reports TotalType 1 and PositionType 0.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":1,\"Serial_no\":\"unknown\",\"PositionType\":0,\"PositionCode\":\"1100\"", 10000));

    // "close" is the text of the banner's own close control.
    click(banner, "close");
    assertEquals("[success, close]", events.toString());
  }

  @Test
  public void nativeBannerShowsTheAdAndItsCloseButton() throws Exception {
    NativeBannerAd banner = new NativeBannerAd(activity, container, true, "home", events, slot(1, "1200", "gdt-app"));
    run(1000);
    assertEquals("[success]", events.toString());
    NativeAdContainer adContainer = (NativeAdContainer) container.getChildAt(0);
    AdNativeBanner view = (AdNativeBanner) adContainer.getChildAt(0);
    assertEquals("GDT ad 1200", view.titleView.getText().toString());
    // the background image is found
    assertEquals(View.VISIBLE, view.bigImageView.getVisibility());
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"PositionType\":10,\"PositionCode\":\"1200\"", 10000));

    // the close control turned on and off once the banner shows
    assertEquals(View.GONE, view.closeButton.getVisibility());
    banner.setShowClose(true);
    assertEquals(View.VISIBLE, view.closeButton.getVisibility());
    banner.setShowClose(false);
    assertEquals(View.GONE, view.closeButton.getVisibility());
    banner.setShowClose(true);
    view.closeButton.performClick();
    assertEquals("[success, close]", events.toString());
    // Closing removes the ad's container from the given container.
    assertEquals(0, container.getChildCount());
  }

  @Test
  public void nativeBannerRetriesOnlyItsFiveCodes() throws Exception {
    NativeBannerAd banner = new NativeBannerAd(activity, container, true, "home", events, slot(1, "1300", "gdt-app"));
    run(1000);
    // code: seconds until the retry
    int[][] retries = {{5005, 1800}, {5009, 60}, {5004, 30}, {3001, 30}, {3003, 30}};
    for (int[] retry : retries) {
      // A retryable code schedules refreshTask and sends no event to the listener.
      banner.adEventListener.onADError(new AdError(retry[0], "busy"));
      assertTrue(banner.handler.hasCallbacks(banner.refreshTask));
      // The delay is measured on the next scheduled main-looper task, so refreshTask must be that
      // task. For example, code 5005 gives 1800 × 1000 = 1,800,000 ms.
      assertEquals("retry of " + retry[0], retry[1] * 1000L,
          shadowMainLooper().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }
    // None of the five retries reached the listener.
    assertEquals("[success]", events.toString());

    // Any other code, such as 4011, goes to the listener and cancels the refresh that is still
    // pending.
    banner.adEventListener.onADError(new AdError(4011, "bad"));
    assertEquals("[success, error 4011]", events.toString());
    assertFalse(banner.handler.hasCallbacks(banner.refreshTask));
  }

  @Test
  public void interstitialShowsAsDialogAndClosesThroughItsControl() throws Exception {
    // Built with false, the ad waits for the show() call below.
    InterstitialAd ad = new InterstitialAd(activity, false, "home", events, slot(1, "1400", "gdt-app"));
    run(1000);
    assertEquals("[success]", events.toString());
    ad.show();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(texts(dialog.getWindow().getDecorView(), "GDT ad 1400\nSample ad of position 1400").isEmpty());
    // An interstitial reports TotalType 3 and PositionType 1.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":1,\"PositionCode\":\"1400\"", 10000));

    click(dialog.getWindow().getDecorView(), "close");
    assertEquals("[success, close]", events.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void interstitialTakesThePortraitAppIdFirst() throws Exception {
    // Under "home", PositionType 1 carries landscape-app and PositionType 7 carries portrait-app.
    JSONArray config = new JSONArray("[{\"AdType\":2,\"Data\":{\"home\":["
        + "{\"AdPlatform\":1,\"PositionType\":1,\"PositionCode\":\"1\",\"AppID\":\"landscape-app\"},"
        + "{\"AdPlatform\":1,\"PositionType\":7,\"PositionCode\":\"7\",\"AppID\":\"portrait-app\"}]}}]");
    // ADShow is initialised again so that getAppId reads this config.
    ADShow.init(activity, "GDT3", new AdSelector(config), false, false);
    // An empty app id in the slot makes getAppId fall back on the config.
    InterstitialAd ad = new InterstitialAd(activity, false, "home", events, slot(1, "1401", ""));
    // getAppId is private and is reached by its name, so renaming it or changing its parameter
    // breaks this test.
    Method appId = InterstitialAd.class.getDeclaredMethod("getAppId", Context.class);
    appId.setAccessible(true);
    Context app = RuntimeEnvironment.getApplication();
    assertEquals("portrait-app", appId.invoke(ad, app));
    // Switching the qualifiers to landscape makes the same call pick the PositionType 1 entry.
    RuntimeEnvironment.setQualifiers("+land");
    assertEquals("landscape-app", appId.invoke(ad, app));
    // an id of the slot's own wins
    assertEquals("own-app", appId.invoke(new InterstitialAd(activity, false, "home", events, slot(1, "1402", "own-app")), app));
  }

  @Test
  public void nativeInterstitialPicksTheViewOfThePatternType() throws Exception {
    // the stand-in's pattern type follows the id's last digit: 0 two images, 1 video, 2 three
    // images, 3 one image
    String[] ids = {"1500", "1501", "1502", "1503"};
    // Both 1500 and 1501 get the two-image card, because the video ad is shown through that card
    // too.
    Class<?>[] views = {AdNative2Image2Text.class, AdNative2Image2Text.class, AdNative3Image.class, AdNative1Image2Text.class};
    View first = null;
    for (int i = 0; i < ids.length; i++) {
      new NativeInterstitial(activity, true, "home", events, slot(1, ids[i], "gdt-app"));
      run(1000);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      // The path is dialog content, then the ad container, then the NativeAdContainer, then the
      // card.
      ViewGroup adContainer = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
      NativeAdContainer nativeContainer = (NativeAdContainer) adContainer.getChildAt(0);
      assertEquals(ids[i], views[i], nativeContainer.getChildAt(0).getClass());
      first = first == null ? nativeContainer.getChildAt(0) : first;
    }
    // the two-image card shows its image in place of the video view
    AdNative2Image2Text card = (AdNative2Image2Text) first;
    assertEquals(View.VISIBLE, card.bigImage.getVisibility());
    assertEquals(View.GONE, card.mediaView.getVisibility());
  }

  @Test
  public void nativeInterstitialClosesThroughItsButton() throws Exception {
    new NativeInterstitial(activity, true, "home", events, slot(1, "1600", "gdt-app"));
    run(1000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // NativeInterstitial reports PositionType 12.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":12,\"PositionCode\":\"1600\"", 10000));
    click(dialog.getWindow().getDecorView(), "╳");
    assertEquals("[success, close]", events.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void expressInterstitialShowsRenderedAndClosesThroughTheAdsControl() throws Exception {
    new NativeInterstitialAd2(activity, true, "home", events, slot(1, "1700", "gdt-app"));
    run(1000);
    assertEquals("[success]", events.toString());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(texts(dialog.getWindow().getDecorView(), "GDT ad 1700\nSample ad of position 1700").isEmpty());
    // NativeInterstitialAd2 reports PositionType 11.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":11,\"PositionCode\":\"1700\"", 10000));

    click(dialog.getWindow().getDecorView(), "close");
    assertEquals("[success, close]", events.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void aPositionThatDoesNotFillReachesOnError() throws Exception {
    // Position "abc" fills for none of the five ad types.
    new BannerAd(activity, container, true, "home", events, slot(1, "abc", "gdt-app"));
    new NativeBannerAd(activity, container, true, "home", events, slot(1, "abc", "gdt-app"));
    new InterstitialAd(activity, true, "home", events, slot(1, "abc", "gdt-app"));
    new NativeInterstitial(activity, true, "home", events, slot(1, "abc", "gdt-app"));
    new NativeInterstitialAd2(activity, true, "home", events, slot(1, "abc", "gdt-app"));
    run(1000);
    // NativeBannerAd sends its own code for a first load that found nothing
    Collections.sort(events.heard);
    assertEquals("[error -1, error 6000, error 6000, error 6000, error 6000]", events.toString());
    // An unfilled position is reported with TotalType 2.
    assertTrue(SdkServer.awaitPost("/api/Total", "no ad for position id 'abc'", 10000).contains("\"TotalType\":2"));
  }

  @Test
  public void aShownAdShowsAgainAnEarlyCloseLoadsNothingAndAFinishedActivityOnlyHearsTheError() throws Exception {
    for (String code : new String[] {"1600", "1700"}) {
      AdTests.Events heard = new AdTests.Events();
      AInterstitial ad = code.equals("1600") ? new NativeInterstitial(activity, true, "home", heard, slot(1, code, "gdt-app"))
          : new NativeInterstitialAd2(activity, true, "home", heard, slot(1, code, "gdt-app"));
      run(1000);
      Dialog first = ShadowDialog.getLatestDialog();
      // shown again after the automatic show: the ad moves to a new dialog
      ad.show();
      assertFalse(first.isShowing());
      View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
      assertFalse(texts(screen, "GDT ad " + code).isEmpty());
      click(screen, code.equals("1600") ? "╳" : "close");
      assertEquals("[success, close]", heard.toString());
      // closed before the load's 100 ms start
      ad.loadAd();
      ad.closeAd();
      // A full second after closeAd, the load that was cut short still sends no event.
      run(1000);
      assertEquals("[success, close]", heard.toString());
    }
    activity.finish();
    // Against a finished activity, each of the three ads only reports error -1.
    new InterstitialAd(activity, true, "home", events, slot(1, "1400", "gdt-app"));
    new NativeInterstitial(activity, true, "home", events, slot(1, "1600", "gdt-app"));
    new NativeInterstitialAd2(activity, true, "home", events, slot(1, "1700", "gdt-app"));
    run(1000);
    assertEquals("[error -1, error -1, error -1]", events.toString());
  }
}
