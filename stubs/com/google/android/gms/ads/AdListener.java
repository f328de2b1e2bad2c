/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members this app
 * calls, working on their own with no network.
 */
package com.google.android.gms.ads;

/**
 * Told what happens to an ad: loaded, failed to load, opened, closed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
