/*
 * Asks for a single redraw of a view at the next animation frame, so that window insets just
 * applied to it are drawn.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Helpers for views that draw over the system-window insets.
 */
public final class InsetsUtils {
    /**
     * Redraws the view on the next frame, so that the insets it was just given show.
     */
    public static void applyInsets(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
