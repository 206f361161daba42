/*
 * Stand-in for the ad service's AdListener (the real service can't be had here).
 */
package com.google.android.gms.ads;

/**
 * Has only onAdClosed, where the library's AdListener also has callbacks such as onAdLoaded.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
