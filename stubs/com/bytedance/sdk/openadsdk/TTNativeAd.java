// Stand-in for the Pangle ad SDK (not available here): a native ad, whose data the app shows in
// views of its own. Registered views report the ad's show once on screen, and their clicks.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TTNativeAd {
  private final StandIn ad;
  private final Bitmap logo = StandIn.logo();

  public interface AdInteractionListener {
    void onAdClicked(View view, TTNativeAd ad);

    void onAdCreativeClick(View view, TTNativeAd ad);

    void onAdShow(TTNativeAd ad);
  }

  TTNativeAd(StandIn ad) {
    this.ad = ad;
  }

  public String getTitle() {
    return ad.title();
  }

  public String getDescription() {
    return ad.description();
  }

  public TTImage getIcon() {
    return new TTImage(ad.image("icon"));
  }

  /**
   * Three images for a group (mode 4), else one.
   */
  public List<TTImage> getImageList() {
    List<TTImage> images = new ArrayList<>();
    for (int i = 0; i < (getImageMode() == 4 ? 3 : 1); i++) {
      images.add(new TTImage(ad.image(String.valueOf(i))));
    }
    return images;
  }

  public int getImageMode() {
    return ad.imageMode();
  }

  public int getInteractionType() {
    return ad.interactionType();
  }

  public Bitmap getAdLogo() {
    return logo;
  }

  public void setActivityForDownloadApp(Activity activity) {
  }

  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  /**
   * A click on a click view is onAdClicked, on a creative view onAdCreativeClick; onAdShow comes
   * once the container is on screen.
   */
  public void registerViewForInteraction(ViewGroup container, final List<View> clickViews, final List<View> creativeViews, final AdInteractionListener listener) {
    List<View> views = new ArrayList<>(clickViews);
    views.addAll(creativeViews);
    for (View view : views) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (clickViews.contains(v)) {
            listener.onAdClicked(v, TTNativeAd.this);
          }
          if (creativeViews.contains(v)) {
            listener.onAdCreativeClick(v, TTNativeAd.this);
          }
        }
      });
    }
    container.post(new Runnable() {
      @Override
      public void run() {
        listener.onAdShow(TTNativeAd.this);
      }
    });
  }
}
