package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.all;
import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.content;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.util.NativeAdHolder;
import com.calvoria.ij.v.view.AdNative2I2T;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.calvoria.ij.v.view.NativeAdActivity;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

/**
 * Robolectric tests of GDT reward ads, native reward ads shown in NativeAdActivity, and native
 * custom ads.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtRewardNativeCustomTest {
  Activity activity;
  AdTests.Events events = new AdTests.Events();

  @Before
  public void start() throws Exception {
    activity = AdTests.start("GDT4", new JSONArray(), true);
  }

  @Test
  public void rewardVideoLoadsShowsRewardsAndCloses() throws Exception {
    // Built with false, the ad starts loading only on the loadAd() call below.
    final RewardAd ad = new RewardAd(activity, false, "home", events, slot(1, "8000", "gdt-app"));
    ad.loadAd();
    watchToTheEnd(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return ad.showAd();
      }
    });
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":3,\"Serial_no\":\"unknown\",\"PositionType\":8,\"PositionCode\":\"8000\"", 10000));
  }

  @Test
  public void rewardNativeVideoLoadsShowsRewardsAndCloses() throws Exception {
    final GdtRewardNative ad = new GdtRewardNative(activity, "home", events, slot(1, "8100", "gdt-app"));
    ad.loadAd();
    watchToTheEnd(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return ad.showAd();
      }
    });
  }

  /**
   * Expects the load within 1 s, a shown dialog, a reward after the video, a close through its
   * control, and no second show.
   */
  void watchToTheEnd(Callable<Boolean> show) throws Exception {
    run(1000);
    assertEquals("[success]", events.toString());
    assertTrue(show.call());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Fifteen seconds of looper time play the video through, which triggers the reward.
    run(15000);
    assertEquals("[success, reward]", events.toString());
    click(dialog.getWindow().getDecorView(), "close");
    assertEquals("[success, reward, close]", events.toString());
    assertFalse(dialog.isShowing());
    // shown once only
    assertFalse(show.call());
  }

  @Test
  public void theNextPositionIdServesWhenOneDoesNotFill() throws Exception {
    // Position ids are split on "-": when "abc" fails, the next id serves, and the report carries
    // the id that served.
    new RewardAd(activity, true, "home", events, slot(1, "abc-8200", "gdt-app"));
    new GdtRewardNative(activity, "home", events, slot(1, "abc-8300", "gdt-app")).loadAd();
    run(1000);
    assertEquals("[success, success]", events.toString());
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":1,\"Serial_no\":\"unknown\",\"PositionType\":8,\"PositionCode\":\"8300\"", 10000));

    events.heard.clear();
    new RewardAd(activity, true, "home", events, slot(1, "abc-xyz", "gdt-app"));
    run(1000);
    // When every id fails, a single error 6000 is sent.
    assertEquals("[error 6000]", events.toString());
  }

  @Test
  public void rewardNativeAdsRetryEvery20SecondsAndGiveUpAfterThreeLoads() throws Exception {
    new GdtRewardNative(activity, "home", events, slot(1, "abc-xyz", "gdt-app")).loadAd();
    new NativeRewardAd(activity, "home", events, slot(1, "abc", "gdt-app")).loadAd();
    // Loads start at 0, 20 and 40 s. For the first 39,000 ms nothing is heard, and the third
    // failure at 40 s gives the error.
    run(39000);
    assertEquals("[]", events.toString());
    run(1000);
    assertEquals("[error 6000, error 6000]", events.toString());
  }

  @Test
  public void nativeRewardPlaysInNativeAdActivityAndRewards() throws Exception {
    // ids ending in 0 load a video ad among three
    NativeRewardAd ad = new NativeRewardAd(activity, "home", events, slot(1, "8400", "gdt-app"));
    ad.loadAd();
    // a second ad that loads in the same millisecond
    NativeRewardAd other = new NativeRewardAd(activity, "home", new AdTests.Events(), slot(1, "8410", "gdt-app"));
    other.loadAd();
    run(1000);
    assertEquals("[success]", events.toString());
    assertTrue(ad.showAd());
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(NativeAdActivity.class.getName(), intent.getComponent().getClassName());
    // The key hands the ad to NativeAdActivity through ADShow.
    String key = intent.getStringExtra("key");
    assertNotNull(ADShow.getInstance().getRewardNative(key));
    assertTrue(other.showAd());
    // Two ads loaded in the same millisecond still get different keys.
    assertFalse(key.equals(shadowOf(activity).getNextStartedActivity().getStringExtra("key")));
    // a shown ad is spent
    assertFalse(ad.showAd());

    ActivityController<NativeAdActivity> controller = Robolectric.buildActivity(NativeAdActivity.class, intent).setup();
    run(5000);
    AdNative2I2T paster = all(controller.get().getWindow().getDecorView(), AdNative2I2T.class).get(0);
    assertEquals("video: GDT ad 8400", ((TextView) paster.gdtMediaView.getChildAt(0)).getText().toString());
    // Five seconds after setup, the countdown reads 10 and the close button is hidden. After ten
    // more seconds the reward comes and the close button shows.
    assertEquals("倒计时:10 ", paster.countdownText.getText().toString());
    assertEquals(View.GONE, paster.closeButton.getVisibility());
    run(10000);
    assertEquals("[success, reward]", events.toString());
    assertEquals(View.VISIBLE, paster.closeButton.getVisibility());

    paster.closeButton.performClick();
    assertEquals("[success, reward, close]", events.toString());
    assertTrue(controller.get().isFinishing());
    controller.pause().stop().destroy();
    // Destroying the activity removes the ad from ADShow.
    assertNull(ADShow.getInstance().getRewardNative(key));
  }

  @Test
  public void nativeAdActivityShowsAnAppsCardWithoutVideoAndLeavesAnAdItHasNoViewFor() throws Exception {
    // ids ending in 6 load three ads, none of them a video; the first is an app's three images
    NativeRewardAd ad = new NativeRewardAd(activity, "home", events, slot(1, "8406", "gdt-app"));
    ad.loadAd();
    run(1000);
    assertTrue(ad.showAd());
    ActivityController<NativeAdActivity> controller =
        Robolectric.buildActivity(NativeAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    // The card is found as the parent of its label text.
    View card = (View) texts(controller.get().getWindow().getDecorView(), "下载").get(0).getParent();
    card.performClick();
    // The click reports TotalType 4 with PositionType 4.
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":4,\"Serial_no\":\"unknown\",\"PositionType\":4,\"PositionCode\":\"8406\"", 10000));

    // an ad of one image and two texts, handed over as NativeRewardAd does
    Constructor<?> adData = Class.forName("com.qq.e.ads.nativ.AdData").getDeclaredConstructor(String.class, int.class);
    adData.setAccessible(true);
    NativeAdHolder holder = new NativeAdHolder();
    holder.nativeAd = (NativeMediaADData) adData.newInstance("8403", 0);
    holder.listener = events;
    ADShow.getInstance().putRewardNative("one-image", holder);
    controller = Robolectric.buildActivity(NativeAdActivity.class, new Intent().putExtra("key", "one-image")).setup();
    // The activity has no view for this ad, so it closes it at once and finishes. Only a close is
    // added to the earlier success.
    assertEquals("[success, close]", events.toString());
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void nativeCustomAdsArePlacedAndCloseOneByOne() throws Exception {
    FrameLayout container = content(activity);
    AdTests.Events custom = new AdTests.Events();
    // two ads of 300 x 100 dp: pattern 1 (two images) and 2 (video, shown as its image)
    new NativeCustomAd(activity, 300, 100, container, true, true, 2, "home", custom, slot(1, "8500", "gdt-app"));
    run(1000);
    assertEquals("[success]", custom.toString());
    ViewGroup list = (ViewGroup) container.getChildAt(0);
    assertEquals(2, list.getChildCount());
    NativeAdContainer first = (NativeAdContainer) list.getChildAt(0);
    float density = activity.getResources().getDisplayMetrics().density;
    // Dp become px as (int)(dp × density + 0.5). At density 2, for example, 300 dp gives 600 px.
    assertEquals((int) (300 * density + 0.5f), first.getLayoutParams().width);
    assertEquals((int) (100 * density + 0.5f), first.getLayoutParams().height);
    assertTrue(first.getChildAt(0) instanceof AdNative2Image2Text);
    assertNotNull(SdkServer.awaitPost("/api/Total", "\"TotalType\":1,\"Serial_no\":\"unknown\",\"PositionType\":5,\"PositionCode\":\"8500\"", 10000));

    // The close reports the card's original index, so the first card still reports 0 after card 1
    // is gone.
    click(list.getChildAt(1), "╳");
    assertEquals("[success, close 1]", custom.toString());
    assertEquals(1, list.getChildCount());
    click(first, "╳");
    assertEquals("[success, close 1, close 0]", custom.toString());
    // Closing the last card also removes the list.
    assertEquals(0, container.getChildCount());

    // over the window at the given margins, an ad of three images
    new NativeCustomAd(activity, 300, 100, 20, 40, true, false, 1, "home", custom, slot(1, "8502", "gdt-app"));
    run(1000);
    FrameLayout window = (FrameLayout) activity.findViewById(android.R.id.content);
    ViewGroup overlay = (ViewGroup) window.getChildAt(window.getChildCount() - 1);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
    assertEquals((int) (40 * density + 0.5f), params.topMargin);
    assertEquals((int) (20 * density + 0.5f), params.leftMargin);
    assertTrue(((ViewGroup) overlay.getChildAt(0)).getChildAt(0) instanceof AdNative3Image);
  }

  @Test
  public void rewardNativeRetriesLoadTheFirstPositionIdAgain() throws Exception {
    // Two ids, "first" and "second", give one error 6000 once the three loads over 40 s have
    // failed.
    new GdtRewardNative(activity, "home", events, slot(1, "first-second", "gdt-app")).loadAd();
    run(40000);
    assertEquals("[error 6000]", events.toString());
    // the last retry loads the first id, whose failure is logged with no next id
    assertNotNull(SdkServer.awaitPost("/api/Logs", "position id 'first'\",\"LogTime", 10000));
  }
}
