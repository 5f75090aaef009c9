package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.TtAds.click;
import static com.calvoria.ij.interstitial.TtAds.run;
import static com.calvoria.ij.interstitial.TtAds.slot;
import static com.calvoria.ij.interstitial.TtAds.start;
import static com.calvoria.ij.interstitial.TtAds.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TtRewardTest {
  @Test
  public void rewardTTRewardsAVideoWatchedToItsEnd() throws Exception {
    Activity activity = start("tt-app");
    TtAds.Events events = new TtAds.Events();
    RewardTT reward = new RewardTT(activity, false, "main", events, slot("1021"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertTrue(reward.showAd());
    watches(ShadowDialog.getLatestDialog(), "TT ad 1021", events);
  }

  @Test
  public void rewardNativeTTRewardsAVideoWatchedToItsEnd() throws Exception {
    Activity activity = start("tt-app");
    TtAds.Events events = new TtAds.Events();
    RewardNativeTT reward = new RewardNativeTT(activity, "main", events, slot("1022"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertTrue(reward.showAd());
    watches(ShadowDialog.getLatestDialog(), "TT ad 1022", events);
  }

  @Test
  public void ttRewardNativeRewardsEvenASkippedVideo() throws Exception {
    Activity activity = start("tt-app");
    TtAds.Events events = new TtAds.Events();
    TtRewardNative reward = new TtRewardNative(activity, "main", events, slot("1023"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertTrue(reward.showAd());
    run(3000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    click(dialog.getWindow().getDecorView(), "skip");
    assertFalse(dialog.isShowing());
    assertEquals(Arrays.asList("success", "reward", "close"), events.heard);
  }

  @Test
  public void rewardsTellTheAppWhenNothingLoadsAfterTheirRetries() throws Exception {
    Activity activity = start("tt-app");
    TtAds.Events once = new TtAds.Events();
    new RewardTT(activity, false, "main", once, slot("abc")).loadAd();
    TtAds.Events thrice = new TtAds.Events();
    new RewardNativeTT(activity, "main", thrice, slot("abc")).loadAd();
    new TtRewardNative(activity, "main", thrice, slot("abc")).loadAd();
    run(0);
    assertEquals(Arrays.asList("error 20001"), once.heard);
    // RewardNativeTT and TtRewardNative try twice more, 20 s apart, before they tell the app
    run(39000);
    assertEquals(0, thrice.heard.size());
    run(1000);
    assertEquals(Arrays.asList("error 20001", "error 20001"), thrice.heard);
    run(60000);
    assertEquals(2, thrice.heard.size());
  }

  // the video plays to its end, which earns the reward; then its close control closes it
  private static void watches(Dialog dialog, String ad, TtAds.Events events) {
    View screen = dialog.getWindow().getDecorView();
    assertEquals(1, texts(screen, ad).size());
    run(15000);
    assertEquals(Arrays.asList("success", "reward"), events.heard);
    click(screen, "close");
    assertFalse(dialog.isShowing());
    assertEquals(Arrays.asList("success", "reward", "close"), events.heard);
  }
}
