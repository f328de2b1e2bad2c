/*
 * Wraps a Google Mobile Ads interstitial for the base helper: initializeInterstitial builds the
 * ad, attaches a listener and starts a load, and showInterstitial displays it only once loaded.
 * Before showing, it asks AudioService to pause playback and records the activity, broadcaster and
 * wait flag in InterstitialHelperBase's static fields. The listener's close callback reads that
 * shared state to resume paused audio and then clears it. Load failure and closing both null the
 * ad, so initializeInterstitial must run again before the next show.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mivorio.dev241078.app226431.AudioService;
import com.mivorio.dev241078.app226431.InterstitialHelperBase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Ad unit id fixed by the constructor and applied to each newly built ad.
     */
    private String adUnitId;
    /**
     * Null until initialized, and again after a load failure, a close, release or destroy;
     * readiness checks depend on this.
     */
    InterstitialAd interstitialAd;

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        // A null activity yields false and leaves any previous ad untouched.
        if (activity == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("initializeInterstitial: AdMob unitID - ");
        sb.append(this.adUnitId);
        // Each call replaces the ad with a new one built on the application context rather than
        // the activity.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        InterstitialAd ad = this.interstitialAd;
        if (ad == null) {
            return false;
        }
        // Returning true means a load was requested, not that it finished; isInterstitialReady
        // reports completion.
        if (!ad.isLoaded()) {
            AdRequest request = AdMobInterstitialHelper.buildAdRequest();
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdFailedToLoad(int i) {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                    }
                    // Dropping the failed ad makes isInterstitialReady false until the next
                    // initialize.
                    AdMobInterstitialHelper.this.interstitialAd = null;
                    AdMobInterstitialHelper.this.onInterstitialFailedToLoad();
                }

                @Override
                public final void onAdClosed() {
                    AdMobInterstitialHelper.this.interstitialAd = null;
                    // Audio is only resumed when showInterstitial left a context and found the
                    // audio service.
                    if (InterstitialHelperBase.audioContext != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterPauseReceiver();
                        // A recorded paused item is sent back with PLAY_IF_PAUSED and then
                        // forgotten; with none, the pending wait for a pause is cancelled instead.
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY_IF_PAUSED", null, InterstitialHelperBase.audioContext, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                            InterstitialHelperBase.audioContext.startService(playIntent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.waitingForPause = false;
                        }
                    }
                    // Cleared on every close so no activity is held after the ad is gone.
                    InterstitialHelperBase.audioContext = null;
                    AdMobInterstitialHelper.this.onInterstitialClosed();
                }

                @Override
                public final void onAdLoaded() {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                    }
                }

                @Override
                public final void onAdOpened() {
                    if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                    }
                }
            });
            this.interstitialAd.loadAd(request);
        }
        return true;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("showInterstitial - AdMob unitID");
        sb.append(this.adUnitId);
        // Not yet initialized, failed, closed or still loading all return false without touching
        // audio state.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        // The shared state is set before show() so the close callback can find it.
        InterstitialHelperBase.broadcaster = LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.audioContext = activity;
        InterstitialHelperBase.registerPauseReceiver();
        InterstitialHelperBase.waitingForPause = true;
        // startService returns null when no service matched the intent, which marks the audio
        // service as absent.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev241078.app226431.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        StringBuilder sb2 = new StringBuilder();
        sb2.append("Audio service exists: ");
        sb2.append(InterstitialHelperBase.audioServiceExists);
        // Without a service the receiver and state are undone, but the ad is still shown.
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.audioContext = null;
            InterstitialHelperBase.waitingForPause = false;
            InterstitialHelperBase.unregisterPauseReceiver();
        }
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isAvailable() {
        // Always available; readiness is decided by isInterstitialReady.
        return true;
    }

    @Override
    protected final int getAdNetworkId() {
        return AdNetworkIds.ADMOB;
    }

    @Override
    protected final boolean isInterstitialReady() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final void releaseInterstitial() {
        // Only drops the reference; no SDK teardown is called.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void destroyInterstitial() {
        // Same as releaseInterstitial: the reference is dropped and nothing else.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    /**
     * The id is stored as given; no ad is created until initializeInterstitial.
     */
    public AdMobInterstitialHelper(String str) {
        this.adUnitId = str;
    }

    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        // A null builder or empty list returns the builder unchanged; otherwise each id is added
        // in list order.
        if (!(builder == null || list.isEmpty())) {
            for (int i = 0; i < list.size(); i++) {
                builder.addTestDevice(list.get(i));
            }
        }
        return builder;
    }

    /**
     * Each request carries the fixed test device ids, plus a non-personalized flag when consent is
     * missing.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
        if (!"".isEmpty()) {
            List arrayList = new ArrayList();
            builder = addTestDevices(builder, !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : arrayList);
        }
        // Without consent for personalized ads, request non-personalized ones
        if (!AdBannerHelper.hasPersonalizedAdsConsent()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            // The extras are attached for the AdMob adapter, so they apply to this network's
            // request.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }
}
