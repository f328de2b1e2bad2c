/*
 * Subclasses supply only load. doInBackground wraps it so that every failure, whether null or an
 * exception, becomes the shared empty result with error set, and onPostExecute routes the result
 * to whichever listener the constructor was given. The error and source fields are written on the
 * background thread and read in onPostExecute on the main thread.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.mivorio.dev241078.app226431.HtmlTaskListener;

/**
 * The common type of the track-info tasks ({@link TrackInfoLoadTask}, {@link HtmlLoadTask},
 * {@link AssetDownloadTask}): reads one source's info in the background and hands a
 * {@link LoadResult} to its listener on the main thread, {@link LoadResult#empty()} when the
 * source gave none. A cancelled task hands on nothing but {@link Listener#onCancelled()}.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    /** The source did not answer or could not be read. */
    public static final int ERROR_NO_ANSWER = -1;
    /** The host answered with an HTTP error status. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The answer held no info of the kind asked for. */
    public static final int ERROR_NOT_INFO = -3;

    /** Hears the result; a failure comes as {@link LoadResult#empty()}. */
    public interface Listener {
        void onTrackInfoLoaded(LoadResult result);

        default void onCancelled() {
        }
    }

    /** Hears the result, or instead of the empty result, the failure with the source's URL. */
    public interface Callback extends Listener {
        void onInfoFailed(String url);
    }

    /**
     * Exactly one of these two is non-null, fixed by which constructor ran.
     */
    private final Listener listener;
    private final HtmlTaskListener taskListener;
    /** The source as text (its URL), for failure reports. */
    protected String source;
    /** 0, or one of the ERROR_ codes once the task failed. */
    protected int error;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.taskListener = null;
    }

    protected TrackInfoTask(HtmlTaskListener listener) {
        this.listener = null;
        this.taskListener = listener;
    }

    /**
     * Reads the info of one source; null (with {@link #error} set, else ERROR_NOT_INFO is
     * taken) when it gave none.
     */
    protected abstract LoadResult load(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final LoadResult doInBackground(P... params) {
        // Only the first parameter is used; with none, load receives null and source stays null.
        P param = params.length > 0 ? params[0] : null;
        source = param != null ? param.toString() : null;
        try {
            LoadResult result = load(param);
            if (result != null) {
                return result;
            }
            if (error == 0) {
                error = ERROR_NOT_INFO;
            }
        } catch (Exception e) {
            // Any exception, checked or unchecked, replaces an error code that load set before
            // throwing.
            error = ERROR_NO_ANSWER;
        }
        return LoadResult.empty();
    }

    /**
     * A media file's info from the retriever it was opened in: "artist - title" as the song
     * title (as a stream host gives it) and the bitrate; null when it has neither.
     */
    static LoadResult readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return null;
        }
        // Artist Band and title Song give Band - Song. A title without an artist is kept alone,
        // and with no title but a bitrate the song title is empty.
        String songTitle = title == null ? "" : artist == null ? title : artist + " - " + title;
        // The retriever reports bits per second, so 128000 becomes 128 kbit/s, with any remainder
        // truncated.
        int kbps = bitrate == null ? 0 : Integer.parseInt(bitrate.trim()) / 1000;
        return new LoadResult(songTitle, 0, 0, 0, 0, 0, kbps);
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // An HtmlTaskListener gets only the task and the result, with no separate failure
        // callback.
        if (taskListener != null) {
            taskListener.onHtmlLoaded(this, result);
            return;
        }
        if (error != 0) {
            // A Callback gets onInfoFailed in place of the result, so it never sees the empty
            // result.
            if (listener instanceof Callback) {
                ((Callback) listener).onInfoFailed(source);
                return;
            }
            // A PlaylistCallback gets onError first and then the empty result as well.
            if (listener instanceof TrackInfoLoadTask.PlaylistCallback) {
                ((TrackInfoLoadTask.PlaylistCallback) listener).onError(source, error);
            }
        }
        listener.onTrackInfoLoaded(result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel; an HtmlTaskListener hears
     * nothing.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
