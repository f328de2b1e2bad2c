/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so other components can check progress
 * through readStatus and the isBusy helpers. A loaded or expanded playlist becomes the static
 * currentPlaylist, and later EXPAND and SAVE requests read it, so they depend on an earlier load
 * or a setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the main thread.
 * It sets the cancelled flag and cancels the loader or expander that onHandleIntent is working
 * with.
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
 * An {@link IntentService} subclass for
 * managing playlists asynchronously.
 */
public class Radio13810_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. It is volatile because onDestroy runs on the main thread
     * and reads what the worker thread wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save request; onStartCommand and onDestroy cancel it from the main
     * thread by assigning its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per EXPAND request and kept afterwards, so a cancelled expander from an earlier
     * request still counts in the LOAD cancellation check.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent and never reset here, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so it must be set
     * before onHandleIntent runs.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Our prefix for inter-component actions and broadcasts.
     */
    public static String getPrefix() {
        return "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.";
    }

    /**
     * Action for loading a playlist file.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.LOAD";

    /**
     * Action for saving a playlist file to a location.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.SAVE";

    /**
     * Action for expanding the current playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.EXPAND";

    /**
     * Action for cancelling expand or load action in progress.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action for errors.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast action for completed playlist loads.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action for completed playlist load failures.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for completed playlist saves.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action for completed playlist expansion.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra for specifying the filename of the playlist.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";

    /**
     * Extra for specifying the playlist id.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra for specifying the resource id for the files of the playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra for specifying the resource id for the titles of the playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra for specifying the resource id for the descriptions of the playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for specifying the resource id for the track types of the playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for specifying the maximum age of a loaded playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra for holding the status of the playlist.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";

    /**
     * Extra for specifying if the playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Shared preferences file that persists the status across components; the value under STATUS
     * is the enum constant's name().
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Constructor.
     */
    public Radio13810_PlaylistManager() {
        super("Radio13810_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist file.
     * @param context A non-null context object
     * @param filename The filename of the playlist file
     * @return An intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service; max age 0 fails the maxAgeMillis > 0 test in
        // loadPlaylist, so playlists loaded this way are never rejected as stale, unlike the
        // one-day default used when the extra is absent.
        final Intent result = new Intent(ACTION_LOAD, null,
                                          context, Radio13810_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough, setting FRESH;
     * otherwise it returns null after setting ERROR_LOADING, STALE or NOT_FOUND, which
     * onHandleIntent forwards in the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();

        if (null != this.loader) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled()
                        || this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also treated as stale.
                final long ageMillis = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0
                    && (ageMillis < 0
                        || ageMillis > maxAgeMillis)) {
                    // Bail out early when the playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(result);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; setStatus stores name(), which valueOf
     * maps back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs
            && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast before any loader is created.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (null == playlist
            || null == filename
            || "".equals(filename)) {
            // Don't even pretend that we can save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader that replaces this.loader; because status is
            // SAVING, onDestroy leaves this loader alone so the save can finish.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null != this.loader) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field first, then persists the name with commit(), which writes
     * synchronously on the worker thread so readers see the new state once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (null != edit) {
                edit.putString(PREFS_STATUS_KEY, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a pointer to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the pointer to the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand request can end with a save.
     */
    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
              || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load unless we're saving
        if (PlaylistStatus.SAVING != this.status
            && null != this.loader
            && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (null != this.expander
            && (this.expander.isPending()
                || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each action below ends in either a success broadcast or an error broadcast, except
        // CANCEL, which does nothing here.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isBusyLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist from the file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // By default, a playlist older than a day is stale
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (null == filename
                    || "".equals(filename)) {
                    // We can't do anything, bail out early
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Attempt to load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load discards even a successfully loaded playlist and replaces FRESH with
                    // CANCELLED_LOADING.
                    if (this.cancelled
                        || (null != this.loader
                            && this.loader.isCancelled())
                        || (null != this.expander
                             && this.expander.isCancelled())) {
                        // Bail out early when the user has
                        // cancelled our operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_STATUS, this.status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent1);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first; otherwise the outer else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist from resources
                final Playlist playlist = null != currentPlaylist
                    ? currentPlaylist
                    : null;

                if (null != playlist) {
                    final String playlistId = null != playlist
                        ? playlist.id
                        : null;
                    // Callers must supply all four array ids; a missing one defaults to 0, which
                    // is not a valid resource id, so getStringArray would throw.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving is requested,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // A cancel that arrived before expansion started is reported without ever
                    // creating an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        // Expand that puppy!
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The new expander copies the id, title and metadata of the current
                            // playlist, and builds the track list from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != this.expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.link = playlist.link;
                                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even when a playlist was built; the result is
                    // then discarded with CANCELLED_EXPANDING.
                    if (null == this.expander
                        || !this.expander.isCancelled()) {
                        if (null != newPlaylist) {
                            // Success!
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (null != newPlaylist) {
                                final Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(intent1);
                            }

                            // The save runs after currentPlaylist is replaced, and its SAVING and
                            // SAVED statuses overwrite EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the file
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The playlist saved is whatever currentPlaylist holds at this point, which may be
                // null and then ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy with an earlier request.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel what ever we're doing & quit when ready
                this.cancelled = true;

                if (null != this.loader) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != this.expander) {
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation; the CANCEL intent is still passed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
