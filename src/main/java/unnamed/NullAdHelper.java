/*
 * Banner helper that does nothing: it adds and loads no banner, reports itself unavailable and
 * gives network id 0.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdHelper extends BannerHelperBase {
    @Override
    protected final boolean addBannerView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup viewGroup, int i) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getAdNetworkId() {
        // Zero, unlike real helpers that return an AdNetworkIds constant.
        return 0;
    }
}
