/*
 * Converts milliseconds to clock text by truncation, so a position is never rounded up.
 */
package unnamed;

import java.util.Locale;

/**
 * Playback positions as the screens' time text shows them.
 */
public final class TimeFormatter {

    /**
     * A position in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        // For 3,725,000 ms: that is 3725 s, so hours is 1 and minutes is 62 % 60 = 2, giving
        // 1:02:05. For 59,999 ms the result is 0:59.
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
