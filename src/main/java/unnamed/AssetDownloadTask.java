/*
 * Supplies TrackInfoTask's load step for assets. The retriever is given the descriptor's file,
 * offset and length, so only the asset's own bytes within the packed file are read.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.mivorio.dev241078.app226431.HtmlTaskListener;

/**
 * Reads the info of an asset media file from its {@link AssetFileDescriptor} (its title, artist
 * and bitrate, through the platform's metadata retriever), then closes the descriptor.
 */
public class AssetDownloadTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetDownloadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public AssetDownloadTask(HtmlTaskListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readMetadata(retriever);
        } finally {
            // Both are released in finally whatever readMetadata returns or throws, so the task
            // owns the descriptor and callers must not reuse it.
            retriever.release();
            asset.close();
        }
    }
}
