/*
 * Swaps a menu item's action view: showProgress inflates action_progress into the item, and
 * hideProgress clears the action view so the icon shows again.
 */
package unnamed;

import android.view.MenuItem;

import com.mivorio.dev241078.app226431.R;

/**
 * A spinner in place of a toolbar action's icon while the action's work runs.
 */
public final class ActionProgressHelper {

    public static void showProgress(MenuItem item) {
        item.setActionView(R.layout.action_progress);
    }

    public static void hideProgress(MenuItem item) {
        item.setActionView(null);
    }
}
