package unnamed;

import android.content.Context;
import android.util.TypedValue;

import com.mivorio.dev241078.app226431.R;

/**
 * Values read from the current theme.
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
        if (!context.getTheme().resolveAttribute(R.attr.columnWidth, value, true)) {
            return 0;
        }
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }
}
