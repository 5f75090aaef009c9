package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): a banner. loadAd() hands a
 * plain banner view to the listener, or fails.
 */
public class AdUnionBanner {
    private final Activity activity;
    private final String placementId;
    private final OnAuBannerAdListener listener;

    public AdUnionBanner(Activity activity, String placementId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadAd() {
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (AdUnionSDK.fills(placementId)) {
                    listener.onBannerLoaded(AdUnionSDK.text(activity, "4399 banner " + placementId, 0xFF2E7D32));
                } else {
                    listener.onBannerFailed(AdUnionSDK.noFill(placementId));
                }
            }
        });
    }
}
