package com.calvoria.ij.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.interstitial.BannerAd;
import com.calvoria.ij.interstitial.TtBanner;

import org.json.JSONArray;

/**
 * The app's part: it starts the SDK once with the server's config, asks the config for the banner
 * of its target and builds that network's banner class into its layout.
 */
public class ExampleActivity extends Activity {
  /**
   * The config key this activity asks for; it must match the key under "Data" in CONFIG, or no
   * banner is found.
   */
  static final String TARGET = "home";
  // the server's config: a GDT and a TT banner position for the target "home"
  static final String CONFIG = "[{\"AdType\":0,\"Data\":{\"home\":["
      + "{\"AdPlatform\":1,\"PositionType\":0,\"PositionCode\":\"1002\",\"OrderIndex\":1,\"Proportion\":1,\"AppID\":\"gdt-example\"},"
      + "{\"AdPlatform\":2,\"PositionType\":0,\"PositionCode\":\"2002\",\"OrderIndex\":2,\"Proportion\":1,\"AppID1\":\"tt-example\"}]}}]";

  TextView status;
  FrameLayout bannerContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    root.addView(status);
    bannerContainer = new FrameLayout(this);
    // The banner row is 150 pixels high, since LayoutParams takes pixels, not dp.
    root.addView(bannerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
    setContentView(root);

    try {
      AdSelector selector = new AdSelector(new JSONArray(CONFIG));
      // init runs before any banner class is built, so the medium code and the app ids are already
      // in the preferences when those classes read them.
      ADShow.init(this, "EXAMPLE", selector, true, false);
      // the n-th banner request of this target: with the weights 1:1, the first goes to GDT, the
      // second to TT
      AdConfig slot = selector.selectBanner(getIntent().getIntExtra("request", 1), TARGET);
      // Any platform other than 1 is taken as TT, which holds only because CONFIG names just
      // networks 1 and 2.
      String network = slot.adPlatform == 1 ? "GDT" : "TT";
      status.setText(network + " banner " + slot.positionCode + " loading");
      ADListener listener = new ADListener() {
        @Override
        public void onSuccess() {
          status.setText(network + " banner " + slot.positionCode + " shown");
        }

        @Override
        public void onError(ADError error) {
          status.setText(network + " banner failed: " + error);
        }

        @Override
        public void onClose() {
          status.setText(network + " banner closed");
        }
      };
      if (slot.adPlatform == 1) {
        new BannerAd(this, bannerContainer, true, TARGET, listener, slot);
      } else {
        new TtBanner(this, bannerContainer, true, TARGET, listener, slot);
      }
    } catch (Exception e) {
      status.setText("example failed: " + e);
    }
  }
}
