/*
 * An immutable bundle of one source's track info. Every field is final and is set once by the
 * constructor, whose argument order (title, status, current, peak, max, unique, bitrate) differs
 * from the page's field order.
 */
package unnamed;

/**
 * What a track-info task found: the song title and the figures of a SHOUTcast v1 status page
 * (/7.html: currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners,
 * bitrate, songtitle). {@link #empty()} is the one shared result for "nothing found"; callers
 * compare against it by reference.
 */
public final class LoadResult {

    /**
     * Failure is detected by identity with this instance, so a new LoadResult that holds the same
     * empty title and zeros is not treated as empty.
     */
    private static final LoadResult EMPTY = new LoadResult("", 0, 0, 0, 0, 0, 0);

    /** Nonzero while the host has a source on air. */
    public final int streamStatus;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public LoadResult(String songTitle, int streamStatus, int currentListeners, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate) {
        // A null title is stored as the empty string, so the getter never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /** The shared result for a failed or skipped lookup. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the source has no title. */
    public String getSongTitle() {
        return songTitle;
    }
}
