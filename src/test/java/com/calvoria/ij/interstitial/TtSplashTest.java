package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.TtAds.click;
import static com.calvoria.ij.interstitial.TtAds.content;
import static com.calvoria.ij.interstitial.TtAds.run;
import static com.calvoria.ij.interstitial.TtAds.slot;
import static com.calvoria.ij.interstitial.TtAds.start;
import static com.calvoria.ij.interstitial.TtAds.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TtSplashTest {
  @Test
  public void splashAdLoaderCountsDownAndEndsWhenTimeRunsOut() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity);
    TextView skip = skip(activity);
    TtAds.Events events = new TtAds.Events();
    new SplashAdLoader(activity, container, skip, 0, true, "main", events, slot("1041"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    assertEquals(1, texts(container, "TT ad 1041").size());
    assertEquals("skip 5", skip.getText().toString());
    run(2000);
    assertEquals("skip 4", skip.getText().toString());
    run(4000);
    assertEquals(Arrays.asList("success", "dismissed"), events.heard);
  }

  @Test
  public void ttSplashAd2ShowsTheFirstAdThatIsNoVideoAndEndsOnSkip() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity);
    TextView skip = skip(activity);
    TtAds.Events events = new TtAds.Events();
    // 1045: the first ad is a video (mode 5), the second a group of images
    new TTSplashAd2(activity, container, skip, 0, true, "main", events, slot("1045"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    container.getChildAt(0).performClick();
    run(2000);
    assertEquals("skip 4", skip.getText().toString());
    skip.performClick();
    run(10000);
    assertEquals(Arrays.asList("success", "clicked", "dismissed"), events.heard);
  }

  @Test
  public void ttSplashLoaderShowsTheSdksSplashAndEndsWhenTimeRunsOut() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity);
    TtAds.Events events = new TtAds.Events();
    new TTSplashLoader(activity, container, skip(activity), 0, true, "main", events, slot("1042"));
    run(0);
    assertEquals(Arrays.asList("success"), events.heard);
    container.getChildAt(0).performClick();
    run(1000);
    assertEquals(1, texts(container, "skip 4").size());
    run(5000);
    assertEquals(Arrays.asList("success", "clicked", "dismissed"), events.heard);
  }

  @Test
  public void splashesSkipVideoAdsAndTellTheAppWhenNothingLoads() throws Exception {
    Activity activity = start("tt-app");
    TtAds.Events events = new TtAds.Events();
    // only video ads (mode 5)
    new SplashAdLoader(activity, container(activity), skip(activity), 0, true, "main", events, slot("1005"));
    new TTSplashAd2(activity, container(activity), skip(activity), 0, true, "main", events, slot("5555"));
    run(0);
    assertEquals(Arrays.asList("error -1", "error -1"), events.heard);
    events = new TtAds.Events();
    new SplashAdLoader(activity, container(activity), skip(activity), 0, true, "main", events, slot("abc"));
    new TTSplashAd2(activity, container(activity), skip(activity), 0, true, "main", events, slot("abc"));
    new TTSplashLoader(activity, container(activity), skip(activity), 0, true, "main", events, slot("abc"));
    run(0);
    assertEquals(Arrays.asList("error 20001", "error 20001", "error 20001"), events.heard);
  }

  private static FrameLayout container(Activity activity) {
    FrameLayout container = new FrameLayout(activity);
    content(activity).addView(container);
    return container;
  }

  private static TextView skip(Activity activity) {
    TextView skip = new TextView(activity);
    skip.setText("skip");
    content(activity).addView(skip);
    return skip;
  }
}
