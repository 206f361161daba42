package pt.solnotra.solnotra;

import com.google.android.gms.ads.AdListener;

/**
 * Keeps one interstitial ready by requesting the next as soon as the current one closes.
 */
class InterstitialAdListener extends AdListener {

    final SendMessageFragment fragment;

    InterstitialAdListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onAdClosed() {
        // Preload next ad for the next time the user clicks Send
        fragment.loadAd();
    }

}
