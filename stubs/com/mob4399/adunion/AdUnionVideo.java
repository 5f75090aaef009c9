package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuVideoAdListener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): a reward video. It loads when
 * built; show() (from any thread) shows a plain video screen, and closing it completes the video,
 * then closes it. A video that has not loaded fails on show().
 */
public class AdUnionVideo {
    private final Activity activity;
    private final String placementId;
    private final OnAuVideoAdListener listener;
    private boolean loaded;

    public AdUnionVideo(Activity activity, final String placementId, final OnAuVideoAdListener listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (AdUnionSDK.fills(placementId)) {
                    loaded = true;
                    listener.onVideoAdLoaded();
                } else {
                    listener.onVideoAdFailed(AdUnionSDK.noFill(placementId));
                }
            }
        });
    }

    public void show() {
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onVideoAdFailed("video " + placementId + " is not loaded");
                    return;
                }
                AdUnionSDK.screen(activity, "4399 video " + placementId, new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoAdComplete();
                        listener.onVideoAdClosed();
                    }
                });
                listener.onVideoAdShow();
            }
        });
    }
}
