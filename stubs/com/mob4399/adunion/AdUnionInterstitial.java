package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): an interstitial. It loads
 * when built; show() (from any thread) shows a plain interstitial screen whose close is reported.
 * An interstitial that has not loaded fails on show().
 */
public class AdUnionInterstitial {
    private final Activity activity;
    private final String placementId;
    private final OnAuInterstitialAdListener listener;
    private boolean loaded;

    public AdUnionInterstitial(Activity activity, final String placementId, final OnAuInterstitialAdListener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (AdUnionSDK.fills(placementId)) {
                    loaded = true;
                    listener.onInterstitialLoaded();
                } else {
                    listener.onInterstitialLoadFailed(AdUnionSDK.noFill(placementId));
                }
            }
        });
    }

    public void show() {
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onInterstitialLoadFailed("interstitial " + placementId + " is not loaded");
                    return;
                }
                AdUnionSDK.screen(activity, "4399 interstitial " + placementId, new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialClosed();
                    }
                });
            }
        });
    }
}
