/*
 * Stateless static helpers. Theme lookups go through the context's current theme, and the colour
 * helpers do plain integer arithmetic on each channel of ARGB ints.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.mivorio.dev241078.app226431.R;

/**
 * Values read from the current theme, and the colours the screens derive from them.
 */
public final class ThemeAttributes {

    /**
     * True when the theme sets a column width for grids.
     */
    public static boolean useColumnWidth(Context context) {
        return getColumnWidth(context) > 0;
    }

    /**
     * The theme's column width in pixels, or 0 when it sets none.
     */
    public static int getColumnWidth(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a chain of references is followed to its final value;
        // false means the theme leaves the attribute unset.
        if (!context.getTheme().resolveAttribute(R.attr.columnWidth, value, true)) {
            return 0;
        }
        // Converts dp or sp units through the display metrics and truncates the result; for
        // example, 120dp at density 2.0 gives 240.
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it or sets
     * a plain value.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colour of a colour resource (for a colour list, its default colour).
     */
    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Black or white, whichever reads better on the given colour.
     */
    public static int getContrastColor(int color) {
        // A weighted luma that ignores alpha. Pure red gives 76245/1000 = 76, so the result is
        // white; yellow gives (76245 + 149685)/1000 = 225, so the result is black.
        int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luma >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The two colours mixed half and half, channel by channel.
     */
    public static int blend(int color, int other) {
        // Each channel is averaged with integer division, which rounds down: opaque black and
        // opaque white give 0xFF7F7F7F.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
                (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2,
                (Color.blue(color) + Color.blue(other)) / 2);
    }
}
