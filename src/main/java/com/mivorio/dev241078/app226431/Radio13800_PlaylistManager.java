/*
 * Runs Radio13800's playlist work on the IntentService's single worker thread, one request at a
 * time in arrival order. A LOAD reads a saved file through PlaylistLoader and rejects it when it
 * is older than the request's max age. An EXPAND rebuilds tracks from four string array resources
 * with PlaylistExpander, keeps the header of the static pending playlist, and may save the result.
 * A SAVE writes the pending playlist. Each step stores its status before broadcasting, and results
 * travel back through the static pending playlist rather than in the intent.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * Radio13800's playlist manager: an IntentService that LOADs the station's saved playlist file,
 * EXPANDs the playlist from the station's four string arrays, SAVEs it, and CANCELs a running load
 * or expand, answering each by a local broadcast. Its status is kept in shared preferences, so the
 * screen can ask for it without binding. Written in the shape of the other stations' managers.
 */
public class Radio13800_PlaylistManager extends IntentService {
    private static final String TAG = "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager";

    /**
     * Every action and broadcast name here starts with getPrefix(), so a receiver can tell this
     * manager's intents apart by that prefix.
     */
    public static final String ACTION_LOAD = TAG + ".action.LOAD";
    public static final String ACTION_SAVE = TAG + ".action.SAVE";
    public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    public static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = TAG + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * The playlist handed between the screen and this service: the screen sets it before a SAVE
     * (the playlist to write) or an EXPAND (the playlist whose header the expansion keeps), and
     * reads it after PLAYLIST_LOADED or PLAYLIST_EXPANDED. Static, so it outlives the service,
     * which stops when its queue is empty.
     */
    private static Playlist pendingPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared. Every later LOAD or EXPAND handled
     * by the same instance is therefore reported as cancelled, while a new instance starts with
     * false.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio13800_PlaylistManager() {
        super("Radio13800_PlaylistManager");
    }

    /** The start of this manager's action and broadcast names. */
    public static String getPrefix() {
        return TAG + ".";
    }

    /**
     * A LOAD of the named file that accepts a file of any age (max age 0); a request without the
     * max age extra treats files older than one day as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio13800_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which compares only a positive max age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getPendingPlaylist() {
        return pendingPlaylist;
    }

    static void setPendingPlaylist(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    /**
     * The status the last request left; UNKNOWN when none is stored. A stored name that is no
     * longer a PlaylistStatus makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The contains check means a first run reports UNKNOWN without parsing anything.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file is named after TAG, so this manager's status is kept apart from
        // other files.
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit is synchronous, so a status read right after sees the new value.
                editor.commit();
            }
        }
    }

    /** Loading or expanding: a playlist is on its way to the screen by broadcast. */
    static boolean isRunning(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Expanding: the screen shows its refresh spinner. */
    static boolean isBusy(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving, or expanding (an expand is followed by its save): the playlist file is being
     * written, so the screen need not save it again.
     */
    static boolean isSaved(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist of the named file, or null when it is missing (NOT_FOUND), older than
     * maxAgeMillis or dated in the future (STALE; a max age of 0 or less accepts any age),
     * unreadable (ERROR_LOADING), or the load was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before reading, so the time spent on the read does not add to the
            // file's age.
            long loadTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A JSON failure inside load does not throw, so it shows up here as FAILED and becomes
            // ERROR_LOADING. A cancel returns null without touching the status, and onHandleIntent
            // replaces the status afterwards.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With a max age of one day (86,400,000 ms), a file saved 90,000,000 ms before
            // loadTime is STALE. A timestamp 5,000 ms after loadTime gives an ageMillis of -5,000,
            // which is also STALE.
            long ageMillis = loadTime - loader.timestamp;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service has the playlist before the screen hears of it.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty filename or a failed write give ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so that onDestroy and CANCEL see the one doing the
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                result = true;
                // SAVED is stored before the broadcast goes out, so a receiver that calls
                // getStatus sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid input and after a failed write, whose exception was only
        // printed.
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** An error broadcast carrying the status name, which tells which step stopped. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field rather than a parameter, so every caller sets the status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread, since the CANCEL intent itself would wait behind
            // the running request in the queue.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service no matter what is queued, and
            // onDestroy then flags any loader or expander that is still active.
            stopSelf();
        }
        // The CANCEL intent still reaches the base class and later onHandleIntent, which has no
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a screen polling isRunning sees
            // the request as under way at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A request without the extra treats files older than one day as stale.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel during the load wins over its result.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                if (playlist != null) {
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    // The playlist itself goes through the static field; the broadcast carries
                    // only its id and the filename.
                    pendingPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                } else {
                    // STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist left it.
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                }
                broadcaster.sendBroadcast(broadcast);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a screen that replaces pendingPlaylist during the expand does not
            // change the header used here.
            final Playlist oldPlaylist = pendingPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            // A missing resource id stays 0, which getStringArray rejects with an exception.
            final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty output filename turns saving off; a null one fails in savePlaylist.
            final boolean saveAfterExpanding = !"".equals(outputFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Resources resources = getResources();
            // A cancel that arrived before this request started ends it before any resource is
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            if (resources != null) {
                // Only id, title, author, description, imageUrl and link carry over from the old
                // playlist. The rest take the expander's defaults: repeat OFF, sequential order,
                // and a folder equal to the id.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                expander.author = oldPlaylist.author;
                expander.description = oldPlaylist.description;
                expander.imageUrl = oldPlaylist.imageUrl;
                expander.link = oldPlaylist.link;
                playlist = expander.expand(resources.getStringArray(filesRes),
                        resources.getStringArray(titlesRes),
                        resources.getStringArray(descriptionsRes),
                        resources.getStringArray(trackTypesRes)).build();
            }
            // build returns a playlist even after a cancel, so this check decides whether that
            // playlist is used.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // As with loading, the audio service gets the expanded playlist before the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                pendingPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
                // After the EXPANDED broadcast, so the screen hears of the list first.
                if (saveAfterExpanding) {
                    // savePlaylist replaces EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
                    savePlaylist(playlist, outputFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If the screen did not set it, pendingPlaylist is whatever the last load or expand
            // left. A null playlist ends in ERROR_SAVING.
            savePlaylist(pendingPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // CANCEL is handled in onStartCommand.
    }
}
