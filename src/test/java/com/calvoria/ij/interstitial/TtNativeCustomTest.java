package com.calvoria.ij.interstitial;

import static com.calvoria.ij.interstitial.AdTests.click;
import static com.calvoria.ij.interstitial.AdTests.container;
import static com.calvoria.ij.interstitial.AdTests.run;
import static com.calvoria.ij.interstitial.AdTests.slot;
import static com.calvoria.ij.interstitial.AdTests.start;
import static com.calvoria.ij.interstitial.AdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Robolectric tests of the custom-sized TT native ads. Sizes and margins are given in dp and
 * checked in pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class TtNativeCustomTest {
  @Test
  public void nativeCustomTTListsItsAdsInTheContainerAndClosesThemOneByOne() throws Exception {
    Activity activity = start("tt-app");
    FrameLayout container = container(activity, -1);
    AdTests.Events events = new AdTests.Events();
    // Asks for two ads of 300 by 100 dp, kept inside the given container.
    new NativeCustomTT(activity, 300, 100, container, true, true, 2, "main", events, slot(2, "1031", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("success"), events.heard);
    List<TextView> ads = texts(container, "TT ad 1031");
    assertEquals(2, ads.size());
    // The title's parent is the ad's own view, and its layout params hold the converted size.
    View second = (View) ads.get(1).getParent();
    assertEquals(DeviceUtils.dpToPx(activity, 300), second.getLayoutParams().width);
    assertEquals(DeviceUtils.dpToPx(activity, 100), second.getLayoutParams().height);
    click(second, "╳");
    // The close event carries the index of the ad that closed: the second ad gives "close 1".
    assertEquals(Arrays.asList("success", "close 1"), events.heard);
    assertNull(second.getParent());
    // The other ad stays in the container.
    assertEquals(1, texts(container, "TT ad 1031").size());
  }

  @Test
  public void nativeCustomTT2PlacesItsAdAtTheMarginsAndCloses() throws Exception {
    Activity activity = start("tt-app");
    AdTests.Events events = new AdTests.Events();
    // 20 and 40 are the left and top margins in dp.
    new NativeCustomTT2(activity, 300, -2, 20, 40, true, true, 1, "main", events, slot(2, "1034", "tt-app"));
    run(200);
    assertEquals(Arrays.asList("success"), events.heard);
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    // The ad's container is added as the second child of the content view, after the activity's
    // own view.
    ViewGroup container = (ViewGroup) root.getChildAt(1);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
    assertEquals(DeviceUtils.dpToPx(activity, 20), params.leftMargin);
    assertEquals(DeviceUtils.dpToPx(activity, 40), params.topMargin);
    assertEquals(1, texts(container, "TT ad 1034").size());
    click(container, "╳");
    // The only ad has index 0.
    assertEquals(Arrays.asList("success", "close 0"), events.heard);
    // Closing detaches the whole container, not just the ad.
    assertNull(container.getParent());
  }
}
