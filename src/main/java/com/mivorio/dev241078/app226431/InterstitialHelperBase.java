/*
 * Every ad network helper fills in this template. The final load and show methods combine
 * isAvailable, initializeInterstitial, isInterstitialReady and showInterstitial, so a subclass
 * supplies only those steps. The pause-for-ad state is static and shared by all helpers. Once
 * broadcaster is set, registerPauseReceiver adds one receiver, which stores the item named by the
 * first PAUSED state broadcast that comes while waitingForPause is true.
 */
package com.mivorio.dev241078.app226431;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;


/**
 * An interstitial ad network: loads its ad and shows it through {@link #load} and {@link #show}.
 * While an ad shows, the radio is paused: the helper asks AudioService to pause and keeps the
 * item the PAUSED broadcast names in these static fields, to resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** The ad networks' ids (0 is the null banner helper's). */
    protected static final class AdNetworkIds {
        public static final int ADMOB = 1;

        private AdNetworkIds() {
        }
    }

    protected static LocalBroadcastManager broadcaster;
    /** The context that asked the audio service to pause, until the ad closes. */
    protected static Context audioContext;
    protected static boolean audioServiceExists;
    protected static boolean waitingForPause;
    /** The item the audio service paused for the ad, to resume on close. */
    protected static AudioItem pausedAudioItem;

    private static BroadcastReceiver pauseReceiver;

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isAvailable();

    protected abstract int getAdNetworkId();

    protected abstract boolean isInterstitialReady();

    protected abstract void releaseInterstitial();

    protected abstract void destroyInterstitial();

    /** Starts loading an ad; false when the network can't serve one. */
    public final boolean load(Activity activity) {
        // Short-circuits, so initializeInterstitial is never called for a network that is not
        // available.
        return isAvailable() && initializeInterstitial(activity);
    }

    /** Shows the loaded ad; false when none is loaded. */
    public final boolean show(Activity activity) {
        // Each check gates the next, so showInterstitial runs only for an available network with
        // an ad ready.
        return isAvailable() && isInterstitialReady() && showInterstitial(activity);
    }

    /** Told by the network that the ad did not load. */
    protected void onInterstitialFailedToLoad() {
    }

    /** Told by the network that the shown ad was closed. */
    protected void onInterstitialClosed() {
    }

    /** Listens for the audio service's PAUSED state to learn which item it paused. */
    protected static void registerPauseReceiver() {
        // Does nothing until broadcaster is set, or once a receiver is registered, so repeated
        // calls register one receiver.
        if (broadcaster == null || pauseReceiver != null) {
            return;
        }
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other states, and PAUSED broadcasts that come while nothing is waiting, are
                // ignored; clearing the flag below means only the first match is taken.
                if (waitingForPause && AudioService.PlaybackState.Paused.name().equals(
                        intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                    waitingForPause = false;
                }
            }
        };
        broadcaster.registerReceiver(pauseReceiver, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
    }

    protected static void unregisterPauseReceiver() {
        if (broadcaster != null && pauseReceiver != null) {
            broadcaster.unregisterReceiver(pauseReceiver);
        }
        // Cleared even when nothing was unregistered, so the next registerPauseReceiver builds a
        // new receiver.
        pauseReceiver = null;
    }
}
