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
 * An {@link IntentService} subclass for handling asynchronous load, expand and save requests.
 */
public class Radio13841_PlaylistManager extends IntentService {

    // Prefix for the names of the actions and broadcasts used by this service and its clients.
    public static String getPrefix() {
        // Every action and broadcast name is built from this prefix, so changing it changes each
        // string that clients must match. The extras use a separate fixed prefix and are not
        // affected.
        return "com.mivorio.dev241078.app226431.Radio13841.PlaylistManager.";
    }

    // Define the actions supported by this service for use by clients
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * ACTION_CANCEL is acted on in onStartCommand, on the main thread, so it can stop work that is
     * already running in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Define any extras that will be used with intents
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";

    // Define the broadcast actions sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * The status is kept in SharedPreferences under this name so the static query methods can read
     * it from any context without a service instance.
     */
    private static final String STATUS_PREFERENCE_NAME = "com.mivorio.dev241078.app226431.Radio13841.PlaylistManager";
    private static final String STATUS_FIELD_NAME = "STATUS";

    /**
     * This is static so the playlist outlives this service instance, which stops once its queue
     * drains. getPlaylist and setPlaylist read and write it without an instance.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Radio13841_PlaylistManager() {
        super("Radio13841_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in
     * the given file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio13841_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. If the extra is missing,
        // onHandleIntent uses a 24 hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads an existing download playlist. If a maximum age is specified, the serialized
     * playlist file must not be that old.
     *
     * @param filename   A string containing the name of a file where the serialized
     *                   download playlist will be loaded from (if it exists).
     * @param maxAgeMillis A long composed of the maximum age in milliseconds that a serialized
     *                   playlist is allowed to be to still be honored. If the stored playlist is older
     *                   than this age, it will be ignored.
     * @return Returns a Playlist object containing download information if a playlist
     * was loaded successfully. If no playlist is loaded or it fails for any reason,
     * such as a not-found or I/O error, null will be returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the read was cancelled, no status is set here; a failed read sets
                // ERROR_LOADING. Either way the method returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the playlist is stale. A negative age, meaning a timestamp in
                    // the future, is also stale. With maxAgeMillis 0, any age is accepted.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with STALE as the status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notfound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioerror) {
                ioerror.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Store the status of the playlist so it can be accessed.
     *
     * @param status   An {@link PlaylistStatus} value reflecting the current
     *                 processing status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so other components that call getStoredStatus see the new
        // value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_FIELD_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieve the status of the playlist from storage.
     *
     * @param context  A reference to an existing {@link ContextWrapper} such
     *                 as an Activity or Service.
     * @return Returns an {@link PlaylistStatus} value reflecting the
     * current processing status of the playlist.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_FIELD_NAME)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the currently active playlist, if any.
     *
     * @return Returns a reference to the current Playlist object. If none
     * has been set or an existing one cleared, a value of null will be
     * returned.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist  A Playlist object reference representing a valid
     *                  download playlist to be set as the current one for the
     *                  app.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns whether the PlaylistManager is busy loading or expanding the download playlist.
     *
     * @param context  A reference to an existing {@link ContextWrapper} such
     *                 as an Activity or Service.
     * @return Returns a boolean value reflecting whether or not the
     * PlaylistManager is currently busy with loading or expanding
     * the download playlist, as read from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the persisted status, so it can report a state left behind by an earlier
        // instance of the service.
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is busy expanding the download playlist.
     *
     * @param context  A reference to an existing {@link ContextWrapper} such
     *                 as an Activity or Service.
     * @return Returns a boolean value reflecting whether or not the
     * PlaylistManager is currently busy with expanding
     * the download playlist, as read from the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is busy saving or expanding the download
     * playlist.
     *
     * @param context  A reference to an existing {@link ContextWrapper} such
     *                 as an Activity or Service.
     * @return Returns a boolean value reflecting whether or not the
     * PlaylistManager is currently busy with saving or expanding
     * the download playlist, as read from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves existing download playlist to the specified file.
     *
     * @param playlist  A reference to the Playlist object that is to be serialized
     *                 and stored in the named file.
     * @param filename A string containing the name of a file where the serialized
     *                 download playlist is to be written.
     * @see Playlist.PlaylistLoader
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // This return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioerror) {
                ioerror.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the only reason a receiver gets, so setStatus must always be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged as cancelled, so the file write is left to finish.
        if (status != PlaylistStatus.SAVING  &&  loader != null) {
            if (loader.isPending()  ||  loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending()  ||  expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // The cancel intent is still queued afterwards and reaches onHandleIntent, where it
            // does nothing. The cancelled flag stays set for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method contains the main logic for the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result is used, so a playlist loaded just
                    // before a cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||
                            (expander != null  &&  expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        handlePlaylistLoaded(playlist, filename);
                    } else {
                        Intent intentStatus = new Intent();
                        intentStatus.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                        intentStatus.putExtra(EXTRA_STATUS, status.name());
                        intentStatus.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentStatus);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // This is a snapshot of the static field. currentPlaylist is only replaced once
                // expansion succeeds.
                Playlist sourcePlaylist = currentPlaylist;
                playlist = sourcePlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Resources res = getResources();
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist == null ? null : playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null  &&  res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.title = playlist.title;
                            expander.genre = playlist.genre;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.expand(files, titles, descrs, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is tested before success, so a cancelled expansion is never
                    // reported as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentStatus = new Intent();
                            intentStatus.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before the broadcast, so receivers that
                            // call getPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentStatus);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and it sets ERROR_SAVING if
                // currentPlaylist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void handlePlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intentStatus = new Intent();
            intentStatus.setAction(BROADCAST_PLAYLIST_LOADED);
            intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting, so receivers reading getPlaylist get the
            // one just loaded.
            currentPlaylist = playlist;
            intentStatus.putExtra(EXTRA_FILENAME, filename);
            intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intentStatus);
        }
    }
}
