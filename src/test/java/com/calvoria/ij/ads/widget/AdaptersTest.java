package com.calvoria.ij.ads.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/**
 * The list adapters as an app subclasses and feeds them, with the GDT stand-in's ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
  Activity activity;

  @Before
  public void start() throws Exception {
    SdkServer.start();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void aListShowsItsRowsAroundAnAdItHasNoViewForAndKeepsAListGivenAgain() throws Exception {
    List<Object> items = new ArrayList<Object>(Arrays.asList("a", "b"));
    NativeCustomListAdapter adapter = new NativeCustomListAdapter(activity) {
      @Override
      public View createPlaceholderView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
        row.setText(getItem(position).toString());
        return row;
      }
    };
    adapter.setItems(items);
    // The same list given twice must not double the rows.
    adapter.setItems(items);
    // pattern type 0: no view of the adapter's
    adapter.setAdData(Collections.singletonMap(1, ref("8400", 0)), true);
    ListView list = new ListView(activity);
    activity.setContentView(list);
    list.setAdapter(adapter);
    run(100);
    // Two rows plus the ad at position 1 make three children, with the app's rows around it.
    assertEquals(3, list.getChildCount());
    assertEquals("a", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("b", ((TextView) list.getChildAt(2)).getText().toString());

    NativeCustomRecyclerAdapter recycler = new NativeCustomRecyclerAdapter(activity) {
      @Override
      public RecyclerView.ViewHolder createPlaceholderHolder() {
        return new RecyclerView.ViewHolder(new TextView(activity)) {};
      }

      @Override
      public void onItemsChanged() {
      }
    };
    recycler.setItems(items);
    recycler.setItems(items);
    assertEquals(3, recycler.getItemCount());
  }

  @Test
  public void aVideoRowWaitsForItsPlayAndTheLastRowClosesAfterAnotherClosed() throws Exception {
    // the app's row, then an ad of two images; a video ad, loaded, is the last row
    NativeMediaADData video = ad("8401");
    video.preLoadVideo();
    List<Object> items = new ArrayList<Object>(Arrays.asList("news", video));
    NativeMediaRecyclerAdapter adapter = new NativeMediaRecyclerAdapter(activity) {
      @Override
      public void prepareAdsPlaceholder() {
      }

      @Override
      public RecyclerView.ViewHolder createOtherViewHolder() {
        return new RecyclerView.ViewHolder(new TextView(activity)) {};
      }
    };
    adapter.replaceItems(items);
    // The ad goes in at position 1, between "news" and the video.
    adapter.setAds(Collections.singletonMap(1, ad("8400")), true);
    RecyclerView view = new RecyclerView(activity);
    view.setLayoutManager(new LinearLayoutManager(activity));
    activity.setContentView(view);
    // The RecyclerView is laid out before it gets the adapter; the next second lets the rows bind.
    run(100);
    view.setAdapter(adapter);
    run(1000);
    assertTrue(video.isVideoLoaded());
    // the adapter binds its videos without play
    assertFalse(video.isPlaying());

    // Closing row 1 removes the two-image ad, leaving two rows; row 1 is then the video.
    close(view, 1);
    assertEquals(2, adapter.getItemCount());
    close(view, 1);
    // The adapter edits the caller's list, so only "news" is left in items.
    assertEquals(Arrays.asList("news"), items);
  }

  void close(RecyclerView view, int position) {
    // The holder is null when the row is not laid out, and child 0 of its frame must be an
    // AdNative2Image2Text.
    ViewGroup frame = (ViewGroup) view.findViewHolderForAdapterPosition(position).itemView;
    ((AdNative2Image2Text) frame.getChildAt(0)).closeButton.performClick();
    // Runs the main looper so the removal is applied before the caller asserts.
    run(1000);
  }

  static void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
  }

  // the stand-in's first native ad of a position
  static NativeMediaADData ad(String posId) throws Exception {
    // Reflection reaches the non-public constructor of AdData; 0 selects the first ad of the
    // position.
    Constructor<?> adData = Class.forName("com.qq.e.ads.nativ.AdData").getDeclaredConstructor(String.class, int.class);
    adData.setAccessible(true);
    return (NativeMediaADData) adData.newInstance(posId, 0);
  }

  // that ad as the older API's data, of the given pattern type
  static NativeADDataRef ref(String posId, final int type) throws Exception {
    final NativeMediaADData ad = ad(posId);
    // Every method but getAdPatternType is forwarded to the NativeMediaADData method of the same
    // name and parameters. A method it lacks throws NoSuchMethodException.
    return (NativeADDataRef) Proxy.newProxyInstance(NativeADDataRef.class.getClassLoader(),
        new Class<?>[] {NativeADDataRef.class}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            return method.getName().equals("getAdPatternType") ? type
                : NativeMediaADData.class.getMethod(method.getName(), method.getParameterTypes()).invoke(ad, args);
          }
        });
  }
}
