package com.mob4399.adunion.listener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): reward video events.
 */
public interface OnAuVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String msg);

    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdComplete();
}
