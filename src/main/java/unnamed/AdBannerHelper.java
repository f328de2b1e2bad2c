/*
 * One static flag is shared by every screen: after any load fills a banner, later loadBanner calls
 * return false without asking the network until reset clears the flag.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' banner: loaded once into the screen's ad layout by the app's banner network, and
 * again after {@link #reset}. No ad network is set up, so the network is {@link NullAdHelper}
 * and no banner shows.
 */
public final class AdBannerHelper {
    private static final BannerHelperBase network = new NullAdHelper();
    private static boolean loaded;

    /**
     * Loads a banner into the layout unless one was loaded since the last reset. True when the
     * network filled it.
     */
    public static boolean loadBanner(Activity activity, ViewGroup layout) {
        if (loaded) {
            return false;
        }
        // Only a filled banner sets the flag, so a load that fails is tried again on the next
        // call.
        loaded = network.loadBanner(activity, layout, 0);
        return loaded;
    }

    /**
     * Lets the next loadBanner load again (a screen calls it when it comes back).
     */
    public static void reset() {
        loaded = false;
    }

    /**
     * Whether the user agreed to personalized ads. No consent is asked in this app, so none is given.
     */
    public static boolean hasPersonalizedAdsConsent() {
        return false;
    }
}
