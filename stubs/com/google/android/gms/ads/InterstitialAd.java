/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members this app
 * calls, working on their own with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. With no ad server, a load fills only when the test's own call says so
 * ({@link #fill} or {@link #failToLoad}); {@link #show} opens a loaded ad, and {@link #close}
 * (the caller's call, standing for the user) closes it.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AdRequest pendingRequest;
    private boolean loaded;
    private boolean showing;

    /**
     * The context is ignored in this stub, whereas the SDK's InterstitialAd keeps it to load and
     * show the ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        pendingRequest = request;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Opens a loaded ad; an ad is shown once. Does nothing when no ad is loaded. */
    public void show() {
        if (!loaded || showing) {
            return;
        }
        loaded = false;
        showing = true;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    /** The test's call: the waiting load is filled with an ad. */
    public void fill() {
        if (pendingRequest == null) {
            throw new IllegalStateException("no load is waiting");
        }
        pendingRequest = null;
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /** The test's call: the waiting load fails with the error code. */
    public void failToLoad(int errorCode) {
        if (pendingRequest == null) {
            throw new IllegalStateException("no load is waiting");
        }
        pendingRequest = null;
        if (adListener != null) {
            adListener.onAdFailedToLoad(errorCode);
        }
    }

    /** The caller's call, standing for the user: the open ad is closed. */
    public void close() {
        if (!showing) {
            return;
        }
        showing = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
