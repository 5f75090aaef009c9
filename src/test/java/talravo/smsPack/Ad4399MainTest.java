package talravo.smsPack;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives Ad4399Main through the SDKHelper activity under Robolectric; each test starts the
 * activity afresh and idles the main looper itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Ad4399MainTest {
  /**
   * The placement ids are captured once so restoreIds can put them back after a test replaces
   * them. NATIVE keeps the array itself, so a test must assign a new array rather than write into
   * it.
   */
  static final String VIDIO = SDKHelper.SP_Vidio_ID;
  static final String INTER = SDKHelper.SP_Inter_ID;
  static final String[] NATIVE = SDKHelper.SP_Native_ID;

  SDKHelper game;

  /**
   * rewards is static and outlives each activity, so one test's rewards would otherwise reach the
   * next test's assertions.
   */
  @Before
  public void noRewards() {
    SDKHelper.rewards.clear();
  }

  /**
   * The ids are static as well, so the "none" placements of one test would stay in place for every
   * later test.
   */
  @After
  public void restoreIds() {
    SDKHelper.SP_Vidio_ID = VIDIO;
    SDKHelper.SP_Inter_ID = INTER;
    SDKHelper.SP_Native_ID = NATIVE;
  }

  void startGame() {
    // setup() takes the activity through create, start and resume. Idling then runs what startup
    // posted to the main thread before a test checks logs or state.
    game = Robolectric.buildActivity(SDKHelper.class).setup().get();
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void theSavedCountIsReadWhenTheGameStarts() {
    // commit writes at once, so the value is stored before the activity reads it. s_iconNum is
    // zeroed so that 5 can only come from the preferences.
    RuntimeEnvironment.getApplication().getSharedPreferences("FileDown", Context.MODE_PRIVATE).edit().putInt("s_iconNum", 5).commit();
    FileDown.s_iconNum = 0;
    startGame();
    assertEquals(5, FileDown.s_iconNum);
  }

  @Test
  public void startedTheVideoPlaysAndItsRewardReachesTheGame() {
    // The reward carries this id: rewards ends as [7] and the toast reads "reward 7".
    SDKHelper.vivo_vidio_id = 7;
    startGame();
    assertTrue(logs().containsAll(Arrays.asList("SDK initialize succeed", "VideoAd loaded")));

    Ad4399Main.showVidio();
    shadowOf(getMainLooper()).idle();
    Dialog screen = ShadowDialog.getLatestDialog();
    assertTrue(screen.isShowing());
    assertTrue(texts(screen).contains("4399 video " + VIDIO));
    // No reward is given while the video is still on screen, only once it is closed.
    assertTrue(SDKHelper.rewards.isEmpty());

    close(screen);
    assertEquals(Collections.singletonList(7), SDKHelper.rewards);
    assertEquals("reward 7", ShadowToast.getTextOfLatestToast());
    List<String> logs = logs();
    assertTrue(logs.indexOf("VideoAd complete") < logs.indexOf("VideoAd closed"));
  }

  @Test
  public void interstitialShowsAfterItsDelay() throws Exception {
    startGame();
    Ad4399Main.ChaPingShow();
    shadowOf(getMainLooper()).idle();
    assertTrue(logs().contains("Intertitial loaded and show"));
    // Idling is not enough for the dialog: its show waits on a timer outside the looper.
    assertNull(ShadowDialog.getLatestDialog());

    // Ad4399Main shows it from a java.util.Timer 2.5 s later: real time
    long end = System.currentTimeMillis() + 10000;
    // Polls for up to 10 s, idling each time so whatever the timer posts to the main thread runs.
    // If nothing shows, screen is null and the next line fails.
    while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      shadowOf(getMainLooper()).idle();
    }
    Dialog screen = ShadowDialog.getLatestDialog();
    assertTrue(screen.isShowing());
    assertTrue(texts(screen).contains("4399 interstitial " + INTER));
    close(screen);
    assertTrue(logs().contains("Intertitial closed"));
  }

  @Test
  public void bannerAtTheBottomOrTopAndRemoved() {
    startGame();
    View content = game.findViewById(android.R.id.content);
    Ad4399Main.BannerShow(0);
    shadowOf(getMainLooper()).idle();
    View banner = Ad4399Main.bannerView;
    // The banner goes straight into android.R.id.content, with no wrapper of its own.
    assertSame(content, banner.getParent());
    assertEquals("4399 banner " + SDKHelper.SP_Banner_ID, ((TextView) banner).getText().toString());
    // Position 0 puts it at the bottom and 1 at the top, both centred across.
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

    Ad4399Main.setBannerVisable(false);
    shadowOf(getMainLooper()).idle();
    // Hiding detaches the view from its parent rather than only changing its visibility.
    assertNull(banner.getParent());

    Ad4399Main.BannerShow(1);
    shadowOf(getMainLooper()).idle();
    assertSame(content, Ad4399Main.bannerView.getParent());
    assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) Ad4399Main.bannerView.getLayoutParams()).gravity);

    // hidden before it loads: it stays hidden, and the next BannerShow shows one
    Ad4399Main.setBannerVisable(false);
    Ad4399Main.BannerShow(0);
    Ad4399Main.setBannerVisable(false);
    shadowOf(getMainLooper()).idle();
    // Nothing is left: the earlier banner was removed, and the load that was hidden while pending
    // was never added.
    assertEquals(0, ((ViewGroup) content).getChildCount());
    Ad4399Main.BannerShow(0);
    shadowOf(getMainLooper()).idle();
    // Exactly one child, so the new show does not stack on a leftover banner.
    assertEquals(1, ((ViewGroup) content).getChildCount());
  }

  @Test
  public void nativeAdShowsInItsDialog() {
    startGame();
    Ad4399Main.onNativeAdShow();
    shadowOf(getMainLooper()).idle();
    Dialog dialog = Ad4399Main.dialog;
    assertTrue(dialog.isShowing());
    // The container holds exactly one ad view.
    assertEquals(1, Ad4399Main.containerLayout.getChildCount());
    assertTrue(texts(dialog).contains("4399 native " + NATIVE[0]));

    close(dialog);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void failingPlacementsFallBackAndEnd() throws Exception {
    // "none" is a placement id that never fills, so every path fails.
    SDKHelper.SP_Vidio_ID = "none";
    SDKHelper.SP_Inter_ID = "none";
    SDKHelper.SP_Native_ID = new String[]{"none"};
    startGame();
    // the video fails when asked for: no other video network, so FileDown's interstitial, which fails too
    Ad4399Main.showVidio();
    shadowOf(getMainLooper()).idle();
    assertTrue(logs().containsAll(Arrays.asList("video none is not loaded", "no interstitial after the order")));
    // the native ad fails: its dialog goes, JF_Ads finds no other network
    Ad4399Main.onNativeAdShow();
    shadowOf(getMainLooper()).idle();
    assertFalse(Ad4399Main.dialog.isShowing());
    assertTrue(logs().contains("no native ad after the order"));

    // the interstitial's timer still shows it 2.5 s later: real time; it fails and ends again
    long end = System.currentTimeMillis() + 10000;
    while (!logs().contains("interstitial none is not loaded") && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      shadowOf(getMainLooper()).idle();
    }
    // Two such logs: one from the video's fallback and one from the delayed interstitial.
    assertEquals(2, Collections.frequency(logs(), "no interstitial after the order"));
    // Nothing is left queued, so the fallback chain stops rather than retrying.
    assertTrue(shadowOf(getMainLooper()).isIdle());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(SDKHelper.rewards.isEmpty());
  }

  static List<String> logs() {
    List<String> logs = new ArrayList<>();
    // Only messages under Ad4399Main.TAG, in the order they were logged.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Ad4399Main.TAG)) {
      logs.add(item.msg);
    }
    return logs;
  }

  static List<String> texts(Dialog dialog) {
    List<String> texts = new ArrayList<>();
    ArrayList<View> views = new ArrayList<>();
    // This matches views whose text contains "4399", ignoring case, so the cast holds only for
    // text views.
    dialog.getWindow().getDecorView().findViewsWithText(views, "4399", View.FIND_VIEWS_WITH_TEXT);
    for (View view : views) {
      texts.add(((TextView) view).getText().toString());
    }
    return texts;
  }

  static void close(Dialog dialog) {
    ArrayList<View> views = new ArrayList<>();
    // This matches any text containing "close" in any case. With none found, get(0) throws.
    dialog.getWindow().getDecorView().findViewsWithText(views, "Close", View.FIND_VIEWS_WITH_TEXT);
    views.get(0).performClick();
    shadowOf(getMainLooper()).idle();
  }
}
