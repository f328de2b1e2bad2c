/*
 * Runs playlist loading, expanding and saving one queued intent at a time on an IntentService
 * worker thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static getters can read the last state
 * without a reference to the service. A loaded or expanded playlist becomes the static current
 * playlist. Later expand and save intents work on it, so a load normally comes first. Cancel
 * intents act at once in onStartCommand on the main thread, through volatile flags and the live
 * loader or expander that the worker checks.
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
 * An {@link IntentService} subclass for managing a playlist.
 */
public class Radio53380_PlaylistManager extends IntentService {
    /**
     * IntentService uses this name for its worker thread, on which onHandleIntent runs.
     */
    public Radio53380_PlaylistManager() {
        super("Radio53380_PlaylistManager");
    }

    /**
     * Obtained in onCreate, so it is set before any intent reaches onHandleIntent; its broadcasts
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError, the not-loaded
     * broadcast and onDestroy read this field rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /*
    In case we have to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Like playlistLoader, it is replaced on the worker thread and read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and nothing in this class clears it, so every later check in the
     * same service instance sees true.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. Load and expand replace it; expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status last committed by setStatus from the same preferences file, yielding
     * UNKNOWN when the STATUS key is absent.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String filename = "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf needs an exact enum constant name, which setStatus writes via name(); any
            // other stored string would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each predicate reads the stored status once. For example, a stored EXPANDING satisfies all
     * three, while LOADING satisfies only this one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the volatile field first, then persists the constant's name under STATUS so
     * getStatus in other components sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final String filename = "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(filename, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    //region system/activity methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy on the worker, so a
        // cancel takes effect at once instead of waiting in the queue behind the work it targets.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, and the expander
                    // through cancel(). The worker sees both through their isCancelled checks.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader doing the save is left alone; otherwise a pending or
        // running load is marked cancelled. A pending or running expansion is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    //endregion

    //region actions
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.";
    }
    /**
     * Actions and broadcasts share this prefix; for example, ACTION_LOAD_PLAYLIST is the prefix
     * followed by "action.LOAD".
     */
    static final String ACTION_PREFIX = getActionPrefix();
    static final String ACTION_CANCEL_LOADING_OR_EXPANDING = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras
    static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders must use these
     * constants.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    //endregion

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so this intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Radio53380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and is
     * fresh enough. Other paths return null with status STALE, ERROR_LOADING or NOT_FOUND; on
     * cancellation the status stays LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file doesn't
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Only a positive max age enables the check. With a max age of 86,400,000 and
                    // a timestamp 90,000,000 ms before now, the age exceeds it and the result is
                    // STALE. A timestamp later than now gives a negative age and is also stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides whether to broadcast it or report a cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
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

    /**
     * Requires a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it
     * sets ERROR_SAVING and broadcasts an error carrying the filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the shared field, where onDestroy, seeing status SAVING, leaves it
                // unmarked.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        } else {
            failed = true;
        }
        // broadcastError reads the status field, so ERROR_SAVING is set first for the broadcast to
        // carry it.
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the name of the current status field, so callers must set the status first. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so load, expand and save never overlap
        // within this service.
        boolean failed = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports it while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 1000 * 60 * 60 * 24 = 86,400,000 ms,
                // one day; createLoadIntent sets 0 instead.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                failed = filename == null || "".equals(filename);
                Playlist playlist = null;
                if (!failed) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation wins over a result. Even if loadPlaylist returned a playlist
                    // and set FRESH, the status becomes CANCELLED_LOADING and an error goes out,
                    // though AudioService was already told of the playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Radio53380_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Null result without cancellation: the status left by loadPlaylist, such
                        // as STALE or NOT_FOUND, goes out with the filename.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached only for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expands the static current playlist, which an earlier load or expansion must
                // have set.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array resource IDs must be supplied. A missing extra gives 0, which
                    // names no resource, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, so with the save extra set it
                    // reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistFields = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the folder, title, type and extra of the
                                // current playlist; the built result takes its place below.
                                playlistExpander.path = playlist.folder;
                                playlistExpander.title = playlist.title;
                                playlistExpander.type = playlist.type;
                                playlistExpander.extra = playlist.extra;
                                playlistFields = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result even if one was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistFields != null) {
                            // Store playlist for playback
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before listeners get the
                            // broadcast and before any save starts.
                            AudioService.onPlaylistExpanded(playlistFields);
                            if (playlistFields != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced here, so a following save intent stores the expanded
                                // version.
                                Radio53380_PlaylistManager.setCurrentPlaylist(playlistFields);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistFields.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // Saving follows the EXPANDED broadcast and moves the status on to
                            // SAVING, then to SAVED or ERROR_SAVING, each with its own broadcast.
                            if (save) {
                                savePlaylist(playlistFields, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist: the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
