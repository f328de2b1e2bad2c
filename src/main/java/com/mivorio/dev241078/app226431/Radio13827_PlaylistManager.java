/*
 * Runs playlist loading, expansion from resource string arrays, and saving on the IntentService
 * worker thread, one queued intent at a time. Each step records its progress as a PlaylistStatus
 * in the status field and in a private SharedPreferences file, so the static getStatus-based
 * helpers can read it from any context. Results go out as local broadcasts that carry a filename,
 * a playlist id or a status name. A loaded or expanded playlist becomes the static current
 * playlist, which later EXPAND and SAVE intents use as their input. Cancel intents skip the queue
 * in onStartCommand and flag the running loader or expander.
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

public class Radio13827_PlaylistManager extends IntentService {
    /**
     * Action strings built on this prefix; getActionPrefix exposes it so other code can match
     * these actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions are sent only through the LocalBroadcastManager, so they reach receivers
     * in this process only.
     */
    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
    private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =  EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =  EXTRA_PREFIX + "STATUS";

    /**
     * Private preferences file whose STATUS key holds PlaylistStatus.name() values written by
     * setStatus and read back by getStatus.
     */
    private static final String PREFS_FILE = "com.mivorio.dev241078.app226431.Radio13827.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance within the process and is shared by every
     * intent handled.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio13827_PlaylistManager() {
        super("Radio13827_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylist skip the staleness check. Without this
     * extra, onHandleIntent would use 86400000 ms (one day).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i;
        i = new Intent(ACTION_LOAD,null,context,Radio13827_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME,filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return i;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load and sets the matching status for
     * each case except cancellation. That case leaves LOADING in place for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel the load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is sampled before load, so the time spent loading is not counted in the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageProposedPlaylist = currentTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before
                    // currentTime, the age of 90000000 exceeds the limit, so the status is STALE
                    // and null is returned. A timestamp later than currentTime gives a negative
                    // age, which is also stale. A maxAge of 0 or less skips both tests.
                    if (maxAgeMillisecs > 0 && (ageProposedPlaylist < 0 || ageProposedPlaylist > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. valueOf needs the stored text to be an enum
     * constant name, which setStatus guarantees by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctContext) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                ps = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws, the
     * status ends as ERROR_SAVING and an error broadcast is sent. The loader field is replaced
     * with one that wraps the playlist being saved.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = false;

        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // PLAYLIST_SAVED is sent only when save returned without throwing.
                if (success) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * The error broadcast carries the current status name, so receivers can tell which step
     * failed. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent brIntent = new Intent();
        brIntent.setAction(BCAST_ERROR);
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            brIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            brIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcaster.sendBroadcast(brIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call from another context sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctContext) {
        return getStatus(ctContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both of these helpers read the persisted status, not the field, so they work without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctContext) {
        PlaylistStatus status = getStatus(ctContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctContext) {
        PlaylistStatus status = getStatus(ctContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this instance, so it has to be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so the loader used for a save in
        // progress is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see a load
                // start even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename,maxAgeMillisecs);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander all
                    // end the load as CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null ) {
                                Intent brIntent = new Intent();
                                brIntent.setAction(BCAST_PLAYLIST_LOADED);
                                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful load; the
                                // other outcomes keep the previous one.
                                currentPlaylist = newPlaylist;
                                brIntent.putExtra(EXTRA_FILENAME, filename);
                                brIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(brIntent);
                            }
                        } else {
                            // NOT_LOADED carries the status, so receivers can tell STALE,
                            // NOT_FOUND and ERROR_LOADING apart.
                            Intent brIntent = new Intent();
                            brIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            brIntent.putExtra(EXTRA_STATUS,status.name());
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(brIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local snapshot so that a setCurrentPlaylist call during the expansion
                // does not change its input.
                final Playlist startingPlaylist = currentPlaylist;
                if (startingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    Playlist newPlaylist = null;
                    final String startingPlaylistId = startingPlaylist.id;
                    // Each resource ID defaults to 0 when the extra is absent.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    boolean success = false;

                    // Returns before any expander is created, so nothing is built or broadcast
                    // except the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,startingPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and title, and the remaining metadata is
                            // copied across below so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(startingPlaylist.id,startingPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.description = startingPlaylist.description;
                                expander.author = startingPlaylist.author;
                                expander.imageUrl = startingPlaylist.imageUrl;
                                expander.link = startingPlaylist.link;
                                // The four arrays come from the intent's resource IDs and are
                                // passed together to expand before build produces the new
                                // playlist.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expand wins over any result, so a built playlist is
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,startingPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            success=true;
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, and the current playlist
                            // is replaced before receivers get the new id.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null ) {
                                Intent brIntent = new Intent();
                                brIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                brIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(brIntent);
                            }
                        }
                        if (success) {
                            // Saving happens only after a successful expansion, and the save
                            // status then overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist,filename);
                            }
                        } else {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,startingPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and gives ERROR_SAVING when there is no current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so it can act while
     * another intent is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            // handled here rather than in the work queue so a running job is stopped at once
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running loader
                // and expander.
                stopSelf();
            }
        }
        // The super call queues the intent, so a cancel intent also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent,flags,startID);
    }

}
