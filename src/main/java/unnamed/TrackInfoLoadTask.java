/*
 * Derives the status-page URL from the stream URL and fetches it with a browser user agent. It
 * reads the page as text in the declared charset, capped near 16 KB, and picks the comma-separated
 * figures out with a regex. An HTTP error returns null with error set; a page that does not match,
 * or a thrown exception, is left for the base class to classify.
 */
package unnamed;

import com.mivorio.dev241078.app226431.HtmlTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's info from its host's SHOUTcast v1 status page, /7.html on the stream's host
 * and port: {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle</body></html>}. Executed with the stream's URL.
 */
public class TrackInfoLoadTask extends TrackInfoTask<String> {

    /** A listener that is also told why a lookup failed, before the empty result. */
    public interface PlaylistCallback extends TrackInfoTask.Listener {
        /** The stream's URL and one of the ERROR_ codes. */
        void onError(String url, int code);
    }

    /**
     * Applied both to connecting and to each read, in milliseconds.
     */
    static final int TIMEOUT_MS = 10000;
    /** A status page is a line; a host that streams audio at /7.html is cut off here. */
    private static final int MAX_PAGE_BYTES = 16384;

    /**
     * The lazy title group plus \s* drops trailing whitespace. DOTALL lets the title span lines,
     * and case-insensitive matching accepts <BODY>.
     */
    private static final Pattern STATUS_PAGE = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public TrackInfoLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public TrackInfoLoadTask(HtmlTaskListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast v1 sends the page only to browsers, and the stream to other clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Reading the response code sends the request; any status other than 200 ends the
            // lookup with ERROR_HTTP_STATUS.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            Matcher m = STATUS_PAGE.matcher(readText(connection));
            if (!m.find()) {
                // A page that does not match leaves error at 0, so the base class reports
                // ERROR_NOT_INFO.
                return null;
            }
            // Group 1 is the current listener count and group 2 the stream status, so they swap
            // places in this call. A figure too large for an int throws and ends as
            // ERROR_NO_ANSWER.
            return new LoadResult(unescape(m.group(7)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)));
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(HttpURLConnection connection) throws Exception {
        String type = connection.getContentType();
        String charset = "UTF-8";
        if (type != null && type.toLowerCase().contains("charset=")) {
            // For text/html; charset=ISO-8859-1 this yields ISO-8859-1; without a charset the text
            // is decoded as UTF-8.
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // The cap is checked before each read, so up to 4095 bytes past it can still be kept.
            for (int n; out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // An unknown charset name throws here, and the base class reports that as ERROR_NO_ANSWER.
        return out.toString(charset);
    }

    /** The page escapes the title as HTML text. */
    private static String unescape(String text) {
        // &amp; is replaced last, so &amp;lt; becomes the literal text &lt; rather than <.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
