package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.container;
import static com.calvoria.ij.interstitial.AdTests.content;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.start;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Robolectric tests of the TT splash kinds. A timeout of 0 means the default of 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class TtSplashTest {
  @Test
  public void splashAdLoaderCountsDownAndEndsWhenTimeRunsOut() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -1);
    TextView skip = skip(activity);
    AdTests.Events events = new AdTests.Events();
    new SplashAdLoader(activity, container, skip, 0, true, "main", events, slot(2, "1041", "tt-app"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertEquals(1, texts(container, "TT ad 1041").size());
    // The countdown is written into the given skip view and starts at 5.
    assertEquals("skip 5", skip.getText().toString());
    run(2000);
    assertEquals("skip 4", skip.getText().toString());
    // By 6000 ms the countdown is over and the splash ends with "dismissed".
    run(4000);
    assertEquals(Arrays.asList("success", "dismissed"), events.heard);
  }

  @Test
  public void ttSplashAd2ShowsTheFirstAdThatIsNoVideoAndEndsOnSkip() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -1);
    TextView skip = skip(activity);
    AdTests.Events events = new AdTests.Events();
    // 1045: the first ad is a video (mode 5), the second a group of images
    new TTSplashAd2(activity, container, skip, 0, true, "main", events, slot(2, "1045", "tt-app"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    // A click on the ad reports "clicked".
    container.getChildAt(0).performClick();
    run(2000);
    assertEquals("skip 4", skip.getText().toString());
    skip.performClick();
    // The long run shows that the countdown's end adds no second "dismissed" after the skip.
    run(10000);
    assertEquals(Arrays.asList("success", "clicked", "dismissed"), events.heard);
  }

  @Test
  public void ttSplashLoaderShowsTheSdksSplashAndEndsWhenTimeRunsOut() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -1);
    AdTests.Events events = new AdTests.Events();
    new TTSplashLoader(activity, container, skip(activity), 0, true, "main", events, slot(2, "1042", "tt-app"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    container.getChildAt(0).performClick();
    run(1000);
    // The SDK's splash draws its own countdown inside the container, not in the given skip view.
    assertEquals(1, texts(container, "skip 4").size());
    run(5000);
    assertEquals(Arrays.asList("success", "clicked", "dismissed"), events.heard);
  }

  @Test
  public void splashesSkipVideoAdsAndTellTheAppWhenNothingLoads() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    // only video ads (mode 5)
    new SplashAdLoader(activity, container(activity, -1), skip(activity), 0, true, "main", events, slot(2, "1005", "tt-app"));
    new TTSplashAd2(activity, container(activity, -1), skip(activity), 0, true, "main", events, slot(2, "5555", "tt-app"));
    run(0);
    // Each kind reports -1 when every ad it gets is a video.
    assertEquals(Arrays.asList("error -1", "error -1"), events.heard);
    events = new AdTests.Events();
    new SplashAdLoader(activity, container(activity, -1), skip(activity), 0, true, "main", events, slot(2, "abc", "tt-app"));
    new TTSplashAd2(activity, container(activity, -1), skip(activity), 0, true, "main", events, slot(2, "abc", "tt-app"));
    new TTSplashLoader(activity, container(activity, -1), skip(activity), 0, true, "main", events, slot(2, "abc", "tt-app"));
    run(0);
    assertEquals(Arrays.asList("error 20001", "error 20001", "error 20001"), events.heard);
  }

  @Test
  public void splashAdLoaderGivesUpOnAnAdThatComesAfterItsTimeout() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -1);
    AdTests.Events events = new AdTests.Events();
    AdTests.Events given = new AdTests.Events();
    // code ids starting with 9 answer after 10 s; no timeout given is 3 s
    new SplashAdLoader(activity, container, skip(activity), 0, true, "main", events, slot(2, "9041", "tt-app"));
    new SplashAdLoader(activity, container(activity, -1), skip(activity), 5000, true, "main", given, slot(2, "9042", "tt-app"));
    // The loader with no timeout gives up at exactly 3000 ms.
    run(2999);
    assertEquals(0, events.heard.size());
    run(1);
    assertEquals(Arrays.asList("error -1"), events.heard);
    run(1999);
    assertEquals(0, given.heard.size());
    // The one given 5000 ms gives up at 2999 + 1 + 1999 + 1 = 5000 ms.
    run(1);
    assertEquals(Arrays.asList("error -1"), given.heard);
    // The ads that arrive at 10 s are dropped: no success is reported and nothing is added to the
    // container.
    run(10000);
    assertEquals(Arrays.asList("error -1"), events.heard);
    assertEquals(0, container.getChildCount());
  }

  /**
   * A plain view placed in the content view; the splash replaces its text with the countdown.
   */
  private static TextView skip(Activity activity) {
    TextView skip = new TextView(activity);
    skip.setText("skip");
    content(activity).addView(skip);
    return skip;
  }
}
