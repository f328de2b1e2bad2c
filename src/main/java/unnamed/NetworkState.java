/*
 * Answers two yes/no questions from static state. The storage state is read fresh on every call,
 * while the connectivity check needs the context kept by init and answers false until init has
 * run.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the audio cache may do now: read its files (the storage is mounted) and start downloads
 * (a network is connected). The app's screens call {@link #init} when they are created.
 */
public final class NetworkState {
    private static Context appContext;

    /**
     * Keeps the application context that the network check asks.
     */
    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so a screen passed in is not
        // held after it is gone.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the shared storage that holds the cached files is mounted, for reading at least.
     */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, since this check is only about reading files that
        // already exist.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when a network is connected, so a queued download may start; false before
     * {@link #init}.
     */
    public static boolean isDownloadAllowed() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager and the active network info may each be null, for instance with no network,
        // and either case yields false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
