/*
 * Works in two steps: the first reads the label's resource id from the application info, and the
 * second resolves that string id in the current locale.
 */
package unnamed;

import android.content.Context;

/**
 * The app's name as the screens show it in share texts: a screen asks once for the id of the
 * app's label, keeps it, and turns it into the name when it needs the text.
 */
public final class ThemeHelper {

    /**
     * The string resource id of the app's label (the manifest's android:label).
     */
    public static int getDefaultColor(Context context) {
        // labelRes is 0 when the manifest label is literal text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the label id {@link #getDefaultColor} gave.
     */
    public static String getAppName(Context context, int labelId) {
        return context.getString(labelId);
    }
}
