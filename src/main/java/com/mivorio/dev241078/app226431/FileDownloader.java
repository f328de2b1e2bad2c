/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving a remote
 * address to a local file and reporting each stage through local broadcasts. onHandleIntent reads
 * the request extras, and downloadFile holds a Wi-Fi lock while HttpUtils writes the body.
 * ProgressListener turns progress callbacks into PROGRESS broadcasts. Cancel intents arrive
 * through onStartCommand on the main thread and set the volatile cancelled flags that the worker
 * thread reads. Each broadcast carries the requesting intent's extras plus the source address.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.HttpUtils;

public class FileDownloader extends IntentService {
    /**
     * Sending this action with EXTRA_FROM_URI cancels the matching running download; a null
     * address cancels whatever is current.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.FileDownloader.action.CANCEL";
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev241078.app226431.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev241078.app226431.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev241078.app226431.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226431.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev241078.app226431.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev241078.app226431.extra.OVERWRITE";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev241078.app226431.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev241078.app226431.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev241078.app226431.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev241078.app226431.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Request time used to ignore cancel intents sent before the current request; 0 means unset
     * and turns the check off.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev241078.app226431.extra.TIMESTAMP";

    /**
     * Bridges HttpUtils download callbacks to PROGRESS broadcasts; its cancelled flag is set from
     * the main thread by onStartCommand or onDestroy.
     */
    final class ProgressListener implements HttpUtils.DownloadListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB.
        @Override
        public final int getProgressStep() {
            // Example: a 100 MB total gives 5 MB steps, while 10 MB gives 0.5 MB, raised to 2 MB;
            // before setTotalBytes is called totalBytes is 0, so the step is 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long loadedSize) {
            // No PROGRESS broadcast is sent once cancelled; the flag is returned so the download
            // code can learn of the cancel.
            if(!cancelled)
                broadcastProgress(fromUri, loadedSize, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long contentLength) {
            totalBytes = contentLength;
        }
    }

    LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;
    private volatile long requestTimestamp;

    /**
     * Kept in a field so cancel handling on the main thread can reach the listener of the running
     * download.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or already present, or null on missing arguments or an I/O failure,
     * which is also broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if(fromUri == null || toPath == null)
            return null;
        File targetFile = new File(toPath);
        if(targetFile.isDirectory()) {
            // A directory target takes its file name from the remote address, which throws if no name
            // can be guessed.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.error_could_not_guess_filename));
            }
            targetFile = new File(targetFile, fileName);
        }
        // An existing file is kept untouched and returned without any network access;
        // onHandleIntent then reports it as downloaded.
        if(!overwrite && targetFile.exists())
            return targetFile;
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A lock that cannot be acquired is only logged; the download goes on
                        // without it.
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, targetFile.getAbsolutePath(), originalIntent);
                // The listener gets its own copy of the request intent; the field is replaced for
                // each request.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpUtils.download(connection, targetFile, progressListener);
                }
                return targetFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including the error return and exceptions not caught here.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras go in first so the service's own extras put afterwards replace any with
        // the same key.
        if(originalIntent != null && originalIntent.getExtras() != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread; every
        // intent, cancel or not, is still passed on to super.
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download is ignored.
                boolean timestampValid = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // Example: with the running request stamped 500, a cancel for the same address
                // stamped 400 is ignored, while one stamped 600 or 0 applies; an empty address
                // never matches.
                if(targetUri == null || (targetUri.length() > 0 && targetUri.equals(currentUri) && timestampValid)) {
                    this.cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    // Asks the service to stop; onDestroy then sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled so its listener stops sending progress once the
        // service goes away.
        this.cancelled = true;
        if(progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing addresses are reported as ERROR without touching the network.
        if(currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_remote_or_local_path), intent);
            return;
        }
        File targetFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success so a download interrupted by a cancel reports CANCELLED, not
        // DOWNLOADED.
        if(cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }
        // A null result was already reported by downloadFile as ERROR, so nothing more is sent
        // here.
        if(targetFile != null)
            broadcastDownloaded(currentUri, targetFile.getAbsolutePath(), intent);
    }
}
