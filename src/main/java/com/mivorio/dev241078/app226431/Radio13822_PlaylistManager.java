/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to local receivers as a broadcast carrying a status name and a file name or
 * playlist id. LOAD reads a playlist file and keeps it only if it is new enough. EXPAND rebuilds
 * that kept playlist from four string-array resources and can then save it. SAVE writes the kept
 * playlist to a file. The kept playlist lives in a static field, so EXPAND and SAVE depend on an
 * earlier successful LOAD, even one done by an earlier instance of the service. Each status change
 * is written both to a field and to a private preferences file, so the static query helpers can
 * read the last status without a running instance. CANCEL is acted on as soon as it is started, on
 * the main thread, rather than waiting in the worker queue.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Radio13822_PlaylistManager extends IntentService {

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions. Of these, only LOAD has a builder in this class (buildLoadIntent).
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent, LOAD
     * uses 24 h (86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    /**
     * Holds the PlaylistStatus constant name in the PLAYLIST_MANAGER_PREFS file, and is rewritten
     * on every setStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager";

    /**
     * Static, so a loaded or expanded playlist outlives the service instance and is visible to
     * getLoadedPlaylist callers and to later EXPAND and SAVE intents.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance. broadcastError copies whatever value it holds at
     * send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, it is never cleared for the life of this instance, so any LOAD or EXPAND
     * still queued behind it ends as cancelled.
     */
    private volatile boolean cancelled;

    public static String getPrefix()
    {
        return "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status rather than the field, so any context can query the
     * state left by the most recent setStatus.
     */
    static boolean isExpanding (ContextWrapper context)
    {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences (PLAYLIST_MANAGER_PREFS,
                MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains (KEY_STATUS)) {
                status = PlaylistStatus.valueOf (sharedPreferences.getString (KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The max age of 0L disables the freshness check, so any readable file counts as FRESH. The
     * caller must still start the service with this intent.
     */
    static Intent buildLoadIntent (Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio13822_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio13822_PlaylistManager()
    {
        super("Radio13822_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so broadcaster is set before
        // onHandleIntent or broadcastError can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, which lets
            // CANCEL reach a load or expand already running on the worker thread. The intent is
            // still passed to super, and reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its own method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the loader belongs to a save in progress and is left alone.
        // Otherwise a pending or running loader is marked cancelled before teardown.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending () || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {

                setStatus (PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra (EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                Playlist loadedPlaylist = null;
                // A null or empty name ends the request with ERROR_LOADING. The error broadcast
                // carries no file name when it is null.
                if (fileName != null && !"".equals (fileName)) {
                    loadedPlaylist = loadPlaylist (fileName, maxAgeMilliseconds);
                }
                else {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (fileName, null);
                    return;
                }

                // Cancellation is checked only after loading finishes. A fresh playlist may
                // therefore already have gone to AudioService.onPlaylistLoaded inside loadPlaylist
                // even when this branch then reports CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store for later use
                        setLoadedPlaylist (loadedPlaylist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        // The static playlist is stored before this broadcast is sent, so a
                        // receiver can call getLoadedPlaylist and get it.
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status that loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals (action)) {

                setStatus (PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist kept by an earlier LOAD or EXPAND. Without one,
                // it ends with ERROR_EXPANDING and no playlist id.
                Playlist playlist = getLoadedPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four ids must be supplied. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeSizesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String fileName = intent.getStringExtra (EXTRA_FILENAME);
                    // A null name passes this test, because "".equals(null) is false. A requested
                    // save then reaches savePlaylist with null and ends as ERROR_SAVING.
                    if (!"".equals (fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // This catches a CANCEL that arrived before expansion began, and skips
                    // building the expander.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the kept playlist's id, title and metadata, then
                            // builds a new playlist from the four arrays in the order files,
                            // titles, descriptions, track types.
                            expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray (filesResId);
                                String[] titles = res.getStringArray (titlesResId);
                                String[] descriptions = res.getStringArray (descriptionsResId);
                                String[] trackTypes = res.getStringArray (trackTypeSizesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.expand (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after expand because cancel() can be called from the main
                    // thread while it runs. A playlist built by a cancelled expander is discarded.
                    if (expander != null && expander.isCancelled ()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before the broadcast, and before
                        // it replaces the static playlist.
                        setStatus (PlaylistStatus.EXPANDED);

                        // The listener is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // store for later
                            setLoadedPlaylist (expandedPlaylist);
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast. It
                        // overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist (expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals (action)) {

                setStatus (PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is currently kept. If none is kept, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Radio13822_PlaylistManager.getLoadedPlaylist();
                String fileName = intent.getStringExtra (EXTRA_FILENAME);
                savePlaylist (playlist, fileName);
            }
            else if (ACTION_CANCEL.equals (action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * plus an error broadcast. Only success returns early. The loader is kept in the field with
     * status SAVING, so onDestroy leaves this save running.
     */
    private void savePlaylist (Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals (fileName)) {

            setStatus (PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus (PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (fileName, null);
    }

    /**
     * The status extra comes from the field, so every caller sets the final status before calling
     * this.
     */
    private void broadcastError (String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra (EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast (intent);
    }

    /**
     * Returns null unless the file loads uncancelled, without failure, and is fresh. Example:
     * start 1,000,000 and timestamp 900,000 give a difference of 100,000, which is within
     * 86,400,000, so the result is FRESH. Because && binds tighter than ||, a max age of 0 or less
     * accepts any timestamp, but otherwise a timestamp later than the start (negative difference)
     * is STALE.
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // do not need to check whether the file exists, as load
                // will throw a FileNotFoundException

                long startTime = System.currentTimeMillis();
                loader.load (this, fileName);

                // A cancelled load sets no new status here, so status stays LOADING and
                // onHandleIntent reports it through its cancellation branch.
                if (!loader.isCancelled () && !loader.isFailed ()) {

                    // loading was not cancelled
                    long loadTime = loader.timestamp;

                    long timeDifference = startTime - loadTime;

                    if (maxAgeMilliseconds <= 0 || timeDifference <= maxAgeMilliseconds
                            && timeDifference >= 0) {
                        // new enough to use
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);

                        // Only a fresh playlist is passed to AudioService. A stale one is dropped.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else {
                        setStatus (PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed ()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = Radio13822_PlaylistManager.this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString (KEY_STATUS, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }
}
