package com.mob4399.adunion.listener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): interstitial events.
 */
public interface OnAuInterstitialAdListener {
    void onInterstitialLoaded();

    void onInterstitialLoadFailed(String msg);

    void onInterstitialClicked();

    void onInterstitialClosed();
}
