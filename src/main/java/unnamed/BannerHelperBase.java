/*
 * Only loadBanner is public; the availability check, network id and view insertion are protected
 * hooks for subclasses.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network: whether it can serve, and how it loads and adds its banner view.
 */
public abstract class BannerHelperBase {
    protected abstract boolean addBannerView(Activity activity, View view);

    /**
     * AdBannerHelper always passes 0 as the int.
     */
    public abstract boolean loadBanner(Activity activity, ViewGroup viewGroup, int i);

    protected abstract boolean isAvailable();

    protected abstract int getAdNetworkId();
}
