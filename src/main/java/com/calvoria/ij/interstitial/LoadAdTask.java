/*
 * Runnable that calls loadAd on its owner, used for the delayed load.
 */
package com.calvoria.ij.interstitial;

final class LoadAdTask implements Runnable {
    final InterstitialTTAd owner;

    LoadAdTask(InterstitialTTAd owner) {
        this.owner = owner;
    }

    public void run() {
        owner.loadAd();
    }
}
