/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, or saves it to a file, and reports each
 * outcome as a local broadcast. The playlist is held in a static field that every instance shares,
 * and the static getters read it. The status is kept both in a volatile field and in a private
 * SharedPreferences file, so other components can query it through the static isX methods. A
 * cancel request is handled in onStartCommand on the main thread, where it flags the loader and
 * expander and stops the service; the worker checks those flags after loading or expanding.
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

public class Radio13826_PlaylistManager extends IntentService {

    /* relay intent actions */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    /**
     * These action names are built from getPrefix(), like ACTION_LOAD above, so each is the prefix
     * followed by "action.", and only ACTION_LOAD has a factory method here.
     */
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /* relay broadcast names */
    public static final String PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR =
            getPrefix() + "broadcast.ERROR";

    /* extra keys */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The extra keys are literal strings and do not go through getPrefix(), so changing the prefix
     * leaves them unchanged.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a long in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist, and onHandleIntent uses 86400000 (one day) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* static instance holding the playlist */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the status written to preferences by setStatus, and broadcastError reads it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed to super is used by IntentService for its worker thread.
     */
    public Radio13826_PlaylistManager() {
        super("Radio13826_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist from a file
     *
     * @param context
     *            Context
     * @param filename
     *            filename from which to read the playlist
     * @return The prepared Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, and a max age of 0 disables the age check, so
        // the file is accepted however old it is instead of falling back to the one-day default.
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Radio13826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file
     *
     * @param filename
     *            filename from which to load the playlist
     * @param maxAgeMillis
     *            return null if age is less than 0 or greater than maxAgeMillis
     *            (only checked when maxAgeMillis is positive)
     * @return The playlist, or null if not found either through error or
     *         staleness (or if loading was cancelled)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A new loader replaces the field on each call, so that onStartCommand and onDestroy
        // cancel the load that is in progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before the load, so the age is measured from when the
                // request began, not from when reading finished.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing the status, which stays LOADING
                // until onHandleIntent sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // For example, a file stamped 5000 ms before startTime gives age 5000, which
                // passes a one-day limit of 86400000; a timestamp later than startTime gives a
                // negative age and is marked STALE.
                long age = startTime - playlistLoader.timestamp;

                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; the NOT_FOUND status then reaches listeners in the PLAYLIST_NOT_LOADED
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the prefix shared by the actions, broadcasts and preferences
     * of this service
     *
     * @return The prefix
     */
    public static String getPrefix() {
        // The prefix ends with a dot; the preferences file name is this prefix with that last
        // character removed.
        return "com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.";
    }

    /**
     * Returns status of playlist from shared preferences
     *
     * @param context
     *            Context
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one setStatus writes to; the stored value is a
        // PlaylistStatus name, which valueOf maps back to the constant.
        SharedPreferences prefs =
            context.getSharedPreferences(getPrefix().substring(0,
                                                               getPrefix().length() - 1),
                                         Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                       PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist
     *            the playlist
     */
    static void setPlaylist(Playlist playlist) {
        // Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on, without changing the
        // status or sending a broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file
     *
     * @param playlist
     *            playlist to save
     * @param fileName
     *            filename to which the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the loader field here lets onDestroy see it, but onDestroy leaves it
            // running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction(PLAYLIST_SAVED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(response);
                // Returning here keeps a successful save from also reaching the error broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Broadcast generic status that applies to ERROR_LOADING,
     * ERROR_EXPANDING, ERROR_SAVING, etc.
     *
     * @param filename
     *            filename, if related to loading or saving
     * @param playlistId
     *            playlist ID, if more than one playlist could be involved
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling this method, so the extra carries the
        // specific error or cancel status.
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sets status in memory and in shared preferences
     *
     * @param newStatus
     *            new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before preferences, so a broadcast sent right after this call
        // already carries the new status.
        status = newStatus;
        // also save to preferences so other components know the current status
        SharedPreferences prefs =
            getSharedPreferences(getPrefix().substring(0,
                                                       getPrefix().length() - 1),
                                 Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a getStatus call from another component after
                // this returns reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns playlist
     *
     * @return the playlist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if we're expanding
     *
     * @param context
     *            Context
     * @return true if we're expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads preferences rather than the instance field, so any component with a context
        // can call it, and it reports the last stored status even after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if we're either loading or expanding
     *
     * @param context
     *            Context
     * @return true if either loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if we're saving or expanding
     *
     * @param context
     *            Context
     * @return true if either saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any intent is handled, so broadcaster is always set
        // before onHandleIntent or broadcastError use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off mid-write, while a pending or
        // running expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent
     * )
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals causes the result to be discarded and
                    // reported as CANCELLED_LOADING, even if a playlist was loaded.
                    if (!cancelled &&
                        (playlistLoader == null ||
                         !playlistLoader.isCancelled()) &&
                        (playlistExpander == null ||
                         !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast playlist loaded
                                Intent response = new Intent();
                                response.setAction(PLAYLIST_LOADED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load;
                                // a failed load leaves the previous playlist in place.
                                currentPlaylist = playlist;
                                response.putExtra(EXTRA_FILENAME, filename);
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(response);
                            }
                        } else {
                            // Broadcast not found
                            Intent response = new Intent();
                            response.setAction(PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is whatever loadPlaylist set: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(response);
                        }
                    } else {
                        // Broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Broadcast error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last stored by a load, an earlier expansion or
                // setPlaylist.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource id extra gives 0, and that value is passed on to
                    // getStringArray.
                    int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off, but a null filename still allows it,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        ("".equals(filename) ? false
                         : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                  false));
                    // A cancel that arrives before expansion starts returns without building an
                    // expander.
                    if (cancelled) {
                        // Broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, 
                                       playlist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources res = getResources();
                        if ((playlist != null && res != null)) {
                            // The expander receives the id and title here, and the author, link,
                            // description and date of the current playlist below, so the rebuilt
                            // playlist keeps that metadata.
                            playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files =
                                    res.getStringArray(filesId);
                                String[] titles =
                                    res.getStringArray(titlesId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.description = playlist.description;
                                playlistExpander.date = playlist.date;
                                // The four arrays are passed in a fixed order (files, titles,
                                // descriptions, track types), and build() produces the expanded
                                // playlist.
                                playlist =
                                    playlistExpander.expand(files, titles,
                                                            descriptions,
                                                            trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancellation detected after expanding takes precedence over a built
                    // playlist, so the result is dropped and currentPlaylist is left as it was.
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                        // Broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, 
                                       playlistId);
                    } else if (playlist != null) {
                        // Broadcast playlist expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced by it below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after AudioService has been told
                            // about the expanded playlist.
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                        // The save uses the expanded playlist, and its success or failure is
                        // broadcast separately as PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, 
                                       playlistId);
                    }
                } else {
                    // Broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist = currentPlaylist;
                // SAVING is set even when the playlist or filename is invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // a save is running.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
