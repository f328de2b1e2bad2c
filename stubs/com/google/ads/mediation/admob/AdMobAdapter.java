/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members this app
 * calls, working on their own with no network.
 */
package com.google.ads.mediation.admob;

/**
 * The AdMob network's adapter: an ad request's extras for AdMob are keyed by this class.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
