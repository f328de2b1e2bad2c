/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the intent's action, and reports every outcome through in-process local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through readStatus and the static is… helpers
 * without holding this service. A successful load or expand replaces the static CURRENT_PLAYLIST,
 * and expand and save then act on whatever that holds, so they depend on an earlier load or
 * setCurrentPlaylist. A cancel intent is caught in onStartCommand, before it is queued, and flags
 * the running loader or expander.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev241078.app226431.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226431.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226431.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Radio53377_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name, and handed out by getNamePrefix.
     */
    private static final String NAME_PREFIX = "com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev241078.app226431.Radio53377.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    private static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = NAME_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * The string ends in PLAYLIST_NOT_LOADED, not NOT_FOUND, and receivers must match the string
     * value.
     */
    private static final String BROADCAST_PLAYLIST_NOT_FOUND = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";

    // The playlist most recently loaded or expanded, shared with the rest of the app
    private static Playlist CURRENT_PLAYLIST = null;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is never cleared, so once set, every later load or expand in this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load and each save, and reached from the main thread by onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * broadcastError and the not-found broadcast send this value's name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
     * is accepted. An intent that lacks the extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    /**
     * Returns the playlist only when the load ends neither cancelled nor failed and is fresh
     * enough. Otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND.
     * After a cancel the status stays LOADING, and onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnValue = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge, so the result is STALE and null. A negative age, from a timestamp
                    // after now, is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        returnValue = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread before onHandleIntent updates
                        // CURRENT_PLAYLIST or broadcasts.
                        AudioService.onPlaylistLoaded(returnValue);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }


    public static String getNamePrefix() {
        return NAME_PREFIX;
    }


    /**
     * Returns UNKNOWN when no status has been written. Only setStatus writes the key, using
     * name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            returnValue = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return returnValue;
    }

    /**
     * Sets the playlist that a later expand or save acts on, without any load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        CURRENT_PLAYLIST = playlist;
    }


    public Radio53377_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio53377_PlaylistManager");
    }


    /**
     * Saves a playlist to a file.
     * @param playlist playlist to save
     * @param filename name of file to which the playlist will be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or an IOException. Each of
        // these ends in ERROR_SAVING and an error broadcast that carries the filename, which may
        // be null.
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Status is SAVING while this loader runs, which keeps onDestroy from cancelling it
            // partway through.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Notify caller the playlist was saved
                    Intent saveSuccessfulIntent = new Intent();
                    saveSuccessfulIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveSuccessfulIntent);

                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sends the current status name, so callers set the failure status first. The filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify caller that the operation failed
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    
    /**
     * commit writes synchronously, so a readStatus from elsewhere in the process sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return CURRENT_PLAYLIST;
    }    
    
    
    /**
     * These helpers read the stored value rather than the field, so they need no service instance
     * and still report the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so outcomes reach only receivers in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels the loader by setting its state directly, as onStartCommand does, and the expander
     * through cancel().
     */
    @Override
    public void onDestroy() {
        // If it's not safe to cancel the loader then don't
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. CANCEL and unknown actions do nothing
        // here.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty filename moves LOADING straight to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel seen by this instance, whether the flag, the loader or an
                    // expander left from an earlier expand, turns the result into
                    // CANCELLED_LOADING. A loaded playlist is then dropped without touching
                    // CURRENT_PLAYLIST, though AudioService.onPlaylistLoaded may already have
                    // received it.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Null covers stale, missing and failed loads. The status extra tells
                        // receivers which case it was.
                        if (playlist == null) {
                            // Notify caller the playlist wasn't loaded
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_FOUND);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        } 
                        else if (playlist != null) {
                            // Notify caller the playlist was loaded
                            Intent loadSuccessfulIntent = new Intent();
                            loadSuccessfulIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver calling getCurrentPlaylist already
                            // sees the new playlist.
                            CURRENT_PLAYLIST = playlist;
                            loadSuccessfulIntent.putExtra(EXTRA_FILENAME, filename);
                            loadSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadSuccessfulIntent);
                        }
                    }
                } 
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                String playlistId = null;
                // A local copy, so a setCurrentPlaylist call during the expand cannot change which
                // playlist is used.
                Playlist currentPlaylist = CURRENT_PLAYLIST;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // The resources ids for the structure that holds the information needed to expand a playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename that is not empty. A null filename passes
                    // this test because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it mid-expand. The playlist's metadata is
                            // copied onto it first.
                            playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.link = currentPlaylist.link;

                                PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
                                playlist = expander.build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING
                    // even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // The order is status EXPANDED, then AudioService, then CURRENT_PLAYLIST
                        // and the broadcast, then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist, the same one that CURRENT_PLAYLIST is then
                        // set to.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify caller that the playlist was expanded
                        if (playlist != null) {
                            Intent expandSuccessfulIntent = new Intent();
                            expandSuccessfulIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            CURRENT_PLAYLIST = playlist;
                            expandSuccessfulIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandSuccessfulIntent);
                        }

                        // Now that the playlist is expanded, save it if requested to do so by the app 
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returns null or the expander builds no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null CURRENT_PLAYLIST ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(CURRENT_PLAYLIST, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }        
    }


    /**
     * Runs on the main thread while the worker may be busy, which is how a cancel reaches work in
     * progress. The cancel intent is still passed to super and queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any operation that's in progress
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
