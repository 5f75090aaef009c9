package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.start;
import static com.calvoria.ij.interstitial.AdTests.texts;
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

/**
 * Robolectric tests of the TT reward videos. Nothing loads until loadAd, and showAd returns
 * whether a loaded ad was shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TtRewardTest {
  @Test
  public void rewardTTRewardsAVideoWatchedToItsEnd() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    RewardTT reward = new RewardTT(activity, false, "main", events, slot(2, "1021", "tt-app"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertTrue(reward.showAd());
    watches(ShadowDialog.getLatestDialog(), "TT ad 1021", events);
    // the shown video is spent: the next load fetches a new one
    assertFalse(reward.showAd());
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success", "reward", "close", "success"), events.heard);
    assertTrue(reward.showAd());
  }

  @Test
  public void rewardNativeTTRewardsAVideoWatchedToItsEnd() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    RewardNativeTT reward = new RewardNativeTT(activity, "main", events, slot(2, "1022", "tt-app"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertTrue(reward.showAd());
    watches(ShadowDialog.getLatestDialog(), "TT ad 1022", events);
    assertFalse(reward.showAd());
  }

  @Test
  public void ttRewardNativeRewardsEvenASkippedVideo() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    TtRewardNative reward = new TtRewardNative(activity, "main", events, slot(2, "1023", "tt-app"));
    reward.loadAd();
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    // The skip is clicked after 3 s of play, well before the end of the video.
    assertTrue(reward.showAd());
    run(3000);
    Dialog dialog = ShadowDialog.getLatestDialog();
    click(dialog.getWindow().getDecorView(), "skip");
    assertFalse(dialog.isShowing());
    // This kind pays the reward even for a skipped video, ahead of "close".
    assertEquals(Arrays.asList("success", "reward", "close"), events.heard);
    assertFalse(reward.showAd());
  }

  @Test
  public void rewardsTellTheAppWhenNothingLoadsAfterTheirRetries() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events once = new AdTests.Events();
    // RewardTT reports the failure at once, with no retry.
    new RewardTT(activity, false, "main", once, slot(2, "abc", "tt-app")).loadAd();
    AdTests.Events thrice = new AdTests.Events();
    new RewardNativeTT(activity, "main", thrice, slot(2, "abc", "tt-app")).loadAd();
    new TtRewardNative(activity, "main", thrice, slot(2, "abc", "tt-app")).loadAd();
    run(0);
    assertEquals(Arrays.asList("error 20001"), once.heard);
    // RewardNativeTT and TtRewardNative try twice more, 20 s apart, before they tell the app
    run(39000);
    assertEquals(0, thrice.heard.size());
    run(1000);
    assertEquals(Arrays.asList("error 20001", "error 20001"), thrice.heard);
    // No more tries follow after the third fails.
    run(60000);
    assertEquals(2, thrice.heard.size());
  }

  @Test
  public void noRewardWhenTheSdkCannotVerifyIt() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    RewardTT reward = new RewardTT(activity, false, "main", events, slot(2, "1024", "tt-app"));
    // Both share one events list, so the order of their callbacks is checked together.
    RewardNativeTT rewardNative = new RewardNativeTT(activity, "main", events, slot(2, "1025", "tt-app"));
    reward.loadAd();
    rewardNative.loadAd();
    run(0);
    assertTrue(reward.showAd());
    assertTrue(rewardNative.showAd());
    // the network goes while the videos play, so the SDK's verification of their rewards fails
    AdTests.network(activity, null);
    // 15 s is the play time that earns the reward in watches, yet no "reward" is heard.
    run(15000);
    assertEquals(Arrays.asList("success", "success"), events.heard);
  }

  // the video plays to its end, which earns the reward; then its close control closes it
  private static void watches(Dialog dialog, String ad, AdTests.Events events) {
    View screen = dialog.getWindow().getDecorView();
    assertEquals(1, texts(screen, ad).size());
    // 15 s of play reaches the end of the video.
    run(15000);
    assertEquals(Arrays.asList("success", "reward"), events.heard);
    click(screen, "close");
    assertFalse(dialog.isShowing());
    assertEquals(Arrays.asList("success", "reward", "close"), events.heard);
  }
}
