/*
 * Stand-in for the ad service's interstitial (the real service can't be had here). It never
 * has an ad to show: isLoaded() stays false, so show() is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here, where the library returns true once loadAd has fetched an ad; the
     * listener given above is never called.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
