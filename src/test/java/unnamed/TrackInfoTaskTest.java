/*
 * Runs the track-info tasks under Robolectric: a TrackInfoLoadTask against a live StreamHost, a
 * closed port and a plain web page, and an AssetDownloadTask against a descriptor whose metadata
 * the shadow retriever supplies. Every case goes through run and then reads the listener's calls
 * in order. The cases also fix how each listener type is told of a failure: a plain callback gets
 * an error and then the shared empty result, an HtmlTaskListener also gets the task, and a
 * Callback gets onInfoFailed instead of the empty result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev241078.app226431.HtmlTaskListener;
import com.mivorio.dev241078.app226431.host.StreamHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What a listener heard: results, and errors as "url code". */
    static class Heard implements TrackInfoLoadTask.PlaylistCallback {
        /**
         * Keeps calls in arrival order, so a test can check both what came and in which sequence.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onTrackInfoLoaded(LoadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    /**
     * execute starts the task, and get waits up to 20 seconds for the background work, throwing on
     * a timeout or on a failure there. idle then runs what waits on the main looper, so callbacks
     * delivered there have happened before the assertions.
     */
    private static <P> void run(TrackInfoTask<P> task, P param) throws Exception {
        task.execute(param);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoComesFromTheHostsStatusPage() throws Exception {
        StreamHost host = new StreamHost(0);
        host.setSongTitle("Artist - Song & Co");
        host.start();
        // StreamHost treats every path except /7.html as a stream mount, so this URL streams, and
        // the task has to get its info from the same host's status page.
        String stream = "http://127.0.0.1:" + host.getPort() + "/radio13800";
        // The host counts this connection before it sends headers, so while the connection stays
        // open the status page reports 1 current, 1 peak and 1 unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream in = listener.getInputStream()) {
            in.read(new byte[4096]);
            Heard heard = new Heard();
            run(new TrackInfoLoadTask(heard), stream);
            LoadResult r = (LoadResult) heard.calls.get(0);
            assertEquals(1, heard.calls.size());
            // The host writes & as &amp; on its page, so this title matches only if the task
            // decodes the entity.
            assertEquals("Artist - Song & Co", r.getSongTitle());
            // This is 1 because the host has a title set.
            assertEquals(1, r.streamStatus);
            assertEquals(1, r.currentListeners);
            assertEquals(1, r.peakListeners);
            assertEquals(StreamHost.MAX_LISTENERS, r.maxListeners);
            assertEquals(1, r.uniqueListeners);
            assertEquals(StreamHost.BITRATE, r.bitrate);
        } finally {
            listener.disconnect();
            host.stop();
        }
    }

    @Test
    public void hostThatAnswersNothingGivesErrorThenEmptyResult() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once most likely leaves a port with nothing
        // listening, so the task's request is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + port + "/live";
        Heard heard = new Heard();
        run(new TrackInfoLoadTask(heard), stream);
        assertEquals(stream + " " + TrackInfoTask.ERROR_NO_ANSWER, heard.calls.get(0));
        // The empty result is one shared instance, and it comes after the error.
        assertSame(LoadResult.empty(), heard.calls.get(1));
        // An HtmlTaskListener is told which task answered, to drop answers of replaced tasks.
        final List<Object> told = new ArrayList<>();
        TrackInfoLoadTask task = new TrackInfoLoadTask((HtmlTaskListener) (t, result) -> {
            told.add(t);
            told.add(result);
        });
        run(task, stream);
        assertSame(task, told.get(0));
        assertSame(LoadResult.empty(), told.get(1));
    }

    @Test
    public void pageThatIsNotAStatusPageFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A 200 reply whose body holds no comma-separated figures, so the host answers but not
            // with status info.
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        final List<String> failed = new ArrayList<>();
        final List<LoadResult> loaded = new ArrayList<>();
        try {
            Heard heard = new Heard();
            run(new TrackInfoLoadTask(heard), stream);
            assertEquals(stream + " " + TrackInfoTask.ERROR_NOT_INFO, heard.calls.get(0));
            assertSame(LoadResult.empty(), heard.calls.get(1));
            // A Callback hears the failure in place of the empty result.
            run(new TrackInfoLoadTask(new TrackInfoTask.Callback() {
                @Override
                public void onTrackInfoLoaded(LoadResult result) {
                    loaded.add(result);
                }

                @Override
                public void onInfoFailed(String url) {
                    failed.add(url);
                }
            }), stream);
            assertEquals(1, failed.size());
            assertEquals(stream, failed.get(0));
            // onTrackInfoLoaded is not called at all, not even with an empty result.
            assertEquals(0, loaded.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetInfoComesFromItsDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever gives metadata only for a matching data source, so the source is
        // built from the same descriptor, offset 0 and full length that the asset holds.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        Heard heard = new Heard();
        run(new AssetDownloadTask(heard), asset);
        LoadResult r = (LoadResult) heard.calls.get(0);
        // Artist and title are joined with " - ", the same form the host's song title uses.
        assertEquals("Artist - Song", r.getSongTitle());
        // The retriever's 96000 becomes 96, so the bitrate is given in kbit/s, like the host's.
        assertEquals(96, r.bitrate);
        file.delete();
    }
}
