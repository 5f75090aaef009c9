package com.mob4399.adunion.listener;

import android.view.View;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): native ad events.
 */
public interface AuNativeAdListener {
    void onNativeAdLoaded(View view);

    void onNativeAdError(String msg);

    void onNativeAdExposure();

    void onNativeAdClicked();

    void onNativeAdClosed();
}
