/*
 * Stand-in for the ad service's AdRequest (the real service can't be had here). Only the
 * members the app calls; the stand-in views never fill a request.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static final class Builder {
        /**
         * The device id is ignored here, where the library marks that device to get test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
