/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status kept both in a field and in
 * SharedPreferences, so other components can query progress with readStatus and the isXxx helpers.
 * The loaded or expanded playlist is kept in a static field that outlives each service instance,
 * so a later EXPAND or SAVE works on whatever the last successful load or expand produced, or on
 * what setCurrentPlaylist stored. A CANCEL request is seen in onStartCommand on the main thread
 * while work may be running, and it flags the loader and expander. onHandleIntent checks those
 * flags after the work returns and turns them into CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio53375_PlaylistManager extends IntentService {

    /**
     * This is the in-memory copy of the status. setStatus also writes it to preferences, but
     * readStatus reads only the preference copy. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * These are volatile because the worker thread assigns them in onHandleIntent while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so the playlist stays available after the IntentService stops itself when its queue
     * is empty.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX =
            "com.mivorio.dev241078.app226431.Radio53375.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.mivorio.dev241078.app226431.Radio53375.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0.
     * Without the extra, onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio53375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String BROADCAST_ACTION_PREFIX =
            "com.mivorio.dev241078.app226431.Radio53375.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Broadcasts an error, with an extra for the current status and,
     * optionally, a specific file or playlist ID involved in the error.
     * @param filename The file, if any, involved in the error.
     * @param playlistId The ID, if any, of the playlist involved in the error.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra is the current field value, so each caller sets the failure status
        // before calling this method.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public Radio53375_PlaylistManager() {
        super("Radio53375_PlaylistManager");
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a readStatus call made right after this returns
        // already sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. Because the value lives in a preferences file, it
     * can still be read after the service has been destroyed. Enum valueOf throws if the stored
     * name is not a constant of PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading here, and also as saving-or-expanding in the next helper.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error. On
     * cancel the status stays LOADING, and the caller checks for that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment the load started, not from when it finished.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before the start
                    // give an age of 90000000, which is more than the maximum, so the status
                    // becomes STALE and null is returned. A timestamp later than the start gives a
                    // negative age and is also STALE.
                    final long ageMillis =
                            startTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0L) {
                        if ((ageMillis < 0L) || (ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL during the save sets this saving
            // loader's state instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (saved) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                    filename);
            broadcaster.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // or expander while the worker is still busy with an earlier intent. The CANCEL intent
        // itself still goes to super and later reaches onHandleIntent as a no-op.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress is left to finish. A
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the extras are checked, so isLoading reports true for the
                // whole request, even one that fails at once because the filename is empty.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                long maxAgeMillis =
                        intent.getLongExtra(
                                "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // loadPlaylist leaves the status at LOADING when cancelled. This check
                    // replaces it with CANCELLED_LOADING. The check also uses the expander field,
                    // which can still hold the expander from an earlier EXPAND request.
                    if (cancelRequested ||
                        ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The playlist is stored as current before the broadcast goes out, so
                            // receivers can read it from getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The STATUS extra holds what loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which lets receivers tell these outcomes apart.
                        broadcastIntent.putExtra(
                                "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist. Without an earlier load or
                // setCurrentPlaylist, the request ends at once with ERROR_EXPANDING.
                Playlist base = getCurrentPlaylist();
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so that the cancel and failure broadcasts below can name the base
                // playlist.
                String resourcePlaylistId = base.id;
                final int filenamesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // A missing FILENAME gives null, and !"".equals(null) is true, so saveFile can be
                // true with a null filename. savePlaylist then ends with ERROR_SAVING.
                boolean saveFile = (!"".equals(filename))
                        && intent.getBooleanExtra(
                                "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(base.id,
                                base.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(
                                    filenamesResId);
                            String[] titles = resources.getStringArray(
                                    titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                            // These fields are copied from the base onto the expander, so the
                            // built playlist keeps the base's metadata next to the tracks taken
                            // from the four resource arrays.
                            expander.description = base.description;
                            expander.author = base.author;
                            expander.imageUrl = base.imageUrl;
                            expander.link = base.link;
                            Playlist.PlaylistExpander builder = expander
                                    .expand(filenames, titles, descriptions,
                                            trackTypes);
                            playlist = builder.build();
                        }
                    }
                }
                // Checked after the build, because a CANCEL from onStartCommand can arrive while
                // expand is running.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, resourcePlaylistId);
                    return;
                }
                // The order is: status EXPANDED, then AudioService, then the current playlist is
                // replaced and broadcast. Only after that does an optional save move the status to
                // SAVING, and then to SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the newly expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveFile) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, resourcePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
