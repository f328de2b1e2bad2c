/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers, and error broadcasts carry it. A
 * successful load or expansion replaces the static currentPlaylist, which EXPAND and SAVE then use
 * as input, so a LOAD or setCurrentPlaylist must come first. CANCEL takes effect on the main
 * thread in onStartCommand, which flags the instance and cancels the loader or expander the worker
 * may be running.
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

public class Radio53374_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings all start with the value getActionPrefix returns, while the
     * EXTRA_ keys below use a different prefix that lacks the Radio53374 segment.
     */
    static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day instead.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLISTMANAGER = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the same
     * process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing resets this flag, so once a CANCEL arrives, every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio53374_PlaylistManager() {
        super("Radio53374_PlaylistManager");
    }

    /**
     * Max age 0L means the loaded file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio53374_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or IO error; status is set on every
     * path except cancel, which the caller detects itself.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent in load does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Despite its name, lastModified holds the age. With maxAgeMilliSecs 86,400,000 and a
            // timestamp 90,000,000 ms before now, the age exceeds the limit and STALE is set; a
            // timestamp in the future gives a negative age and is also STALE.
            long lastModified = now - loader.timestamp;
            if (maxAgeMilliSecs > 0 && (lastModified < 0 || lastModified > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Matches the leading part of the ACTION_ and BROADCAST_ strings, so receivers can filter on
     * it; the EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists. If nothing is stored, the result is UNKNOWN; a stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets callers supply the input for EXPAND and SAVE without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise an
     * IOException from save ends as ERROR_SAVING with an error broadcast, and success ends as
     * SAVED with a PLAYLIST_SAVED broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        boolean unSaved = false;

        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is set before the save starts, so onDestroy leaves this loader running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds this saving loader, which is what onStartCommand marks as
        // cancelled if a CANCEL arrives mid-save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFileName);
        } catch (IOException e) {
            unSaved = true;
            e.printStackTrace();
        }
        if (unSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast carries whatever status is current, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String playListFileName, String playListId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playListFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playListFileName);
        }
        if (playListId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loaders are cancelled only while loading; during SAVING they are left to finish writing.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        boolean saveAfterExpanding = false;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
            // always sends 0 instead.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            playlist = null;

            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
            // Besides the flag, the loader's and expander's own cancel states are checked; the
            // expander may be one left from an earlier EXPAND on this instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only on a successful load, so failures keep the
                    // previous playlist.
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, playlistFileName);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
                return;
            }
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            result.addCategory("android.intent.category.DEFAULT");
            // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(result);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // snapshot of the current playlist, used for the whole expansion
            Playlist source = currentPlaylist;
            // With no source there is neither a file name nor an id to report, so the error
            // broadcast carries only the status.
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;

            // A missing extra yields 0, which names no resource, so getStringArray below would
            // throw Resources.NotFoundException; all four IDs must be supplied.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int decriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name passes this check because "".equals(null) is false; savePlaylist then
            // rejects it and reports ERROR_SAVING after the expansion has already succeeded.
            if (!("".equals(playlistFileName)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            } else {
                saveAfterExpanding = false;
            }
            playlist = null;

            // A CANCEL that arrived before this point stops the work before any expansion starts.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    String baseUrl = source.title;
                    // The expander is stored in the field before expand runs, so onStartCommand or
                    // onDestroy can cancel it mid-expansion.
                    expander = new Playlist.PlaylistExpander(source.id, baseUrl);
                    if (expander != null) {
                        // The four arrays are passed to expand in this order: files, titles,
                        // descriptions, track types.
                        String[] trackFiles = resources.getStringArray(filesResID);
                        String[] trackTitles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(decriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        expander.title = source.title;
                        expander.author = source.author;
                        expander.description = source.description;
                        expander.imageUrl = source.imageUrl;

                        playlist = expander.expand(trackFiles, trackTitles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancellation during expand wins even if a playlist was built, and currentPlaylist
            // is left unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Runs before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
                // When saving follows, the status moves EXPANDED, then SAVING, then SAVED or
                // ERROR_SAVING, and PLAYLIST_EXPANDED is sent before the save result.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, playlistFileName);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist is current, savePlaylist reports ERROR_SAVING and broadcasts an
            // error.
            savePlaylist(currentPlaylist, playlistFileName);
            return;
        }

        // The cancel work was already done in onStartCommand; the queued copy of the intent just
        // ends here.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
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
}
