/*
 * openConnection returns an already connected GET request, which callers may check with
 * hasContentType and then pass to download. From then on, download owns the connection and always
 * disconnects it. Progress goes through DownloadListener in this order: the total first, then
 * onProgress each time at least one step of bytes has arrived since the last report, then a final
 * report.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for downloads: open a connection, look at its content type, and copy its body to
 * a file while reporting progress.
 */
public final class HttpUtils {
    /**
     * Follows a download: told the total size first, then the bytes loaded every progress step.
     */
    public interface DownloadListener {
        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long loadedSize);

        void setTotalBytes(long contentLength);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection with the given Accept header (when not null) and extra request
     * headers (when not null), and connects it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // The cast holds for http and https URLs; any other scheme throws ClassCastException here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within the same protocol, so an http to https
        // redirect is not followed.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        // Extra headers are set after Accept, so a map entry named Accept replaces it.
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        connection.connect();
        return connection;
    }

    /**
     * Whether the response's content type (its media type, without parameters) is one of the
     * given types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Parameters are cut at the first semicolon and the rest trimmed, so "audio/mpeg;
        // charset=x" compares as "audio/mpeg", ignoring case.
        int end = contentType.indexOf(';');
        String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String type : types)
            if (type.equalsIgnoreCase(mediaType))
                return true;
        return false;
    }

    /**
     * Copies the response body to the file. A status other than 2xx throws; a listener that asks
     * to stop ends the copy early, leaving the part already written.
     */
    public static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        try {
            // The status is checked before the file is opened, so a non-2xx response leaves the
            // target untouched.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            if (listener != null)
                listener.setTotalBytes(connection.getContentLengthLong());
            // A step below 1 is raised to 1. With no listener the step is Long.MAX_VALUE, so
            // loaded never reaches nextReport and the null listener is never called inside the
            // loop.
            long step = listener != null ? Math.max(1, listener.getProgressStep()) : Long.MAX_VALUE;
            long loaded = 0;
            long nextReport = step;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    if (loaded >= nextReport) {
                        // The next threshold counts from the bytes actually loaded. With step 1000
                        // and 16384-byte reads, reports come at 16384 and 32768, one per read, not
                        // a burst.
                        nextReport = loaded + step;
                        // Returning here still closes both streams and runs the finally; the
                        // partial file stays, and no final report is sent.
                        if (listener.onProgress(loaded))
                            return;
                    }
                }
            }
            // After a normal end the full count is reported once more, even if the loop just
            // reported it, and the return value is ignored.
            if (listener != null)
                listener.onProgress(loaded);
        } finally {
            // Runs on success, error status, exception and early stop alike.
            connection.disconnect();
        }
    }
}
