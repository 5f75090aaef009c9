package com.mob4399.adunion.listener;

import android.view.View;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): banner events.
 */
public interface OnAuBannerAdListener {
    void onBannerLoaded(View bannerView);

    void onBannerFailed(String msg);

    void onBannerClicked();

    void onBannerClosed();
}
