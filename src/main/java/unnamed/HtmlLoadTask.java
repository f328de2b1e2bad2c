/*
 * Works like the asset task but is keyed by a URL: load points the metadata retriever at it, hands
 * the retriever to readMetadata, and releases it whatever happens.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import com.mivorio.dev241078.app226431.HtmlTaskListener;

import java.util.HashMap;

/**
 * Reads the info of a media file at a URL that is not a stream (its title, artist and bitrate,
 * through the platform's metadata retriever). Executed with the file's URL.
 */
public class HtmlLoadTask extends TrackInfoTask<String> {

    public HtmlLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public HtmlLoadTask(HtmlTaskListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so no extra request headers go with a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            retriever.release();
        }
    }
}
