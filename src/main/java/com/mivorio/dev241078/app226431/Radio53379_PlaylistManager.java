/*
 * Loads a playlist from a file, expands the loaded playlist with entries from string-array
 * resources, or saves a playlist to a file, with the Intent's action choosing the path in
 * onHandleIntent. Results go out as local broadcasts (LOADED, NOT_LOADED, EXPANDED, SAVED or
 * ERROR) that carry the status name, the file name or the playlist id. The playlist a LOAD
 * produces is kept in a static field, so an EXPAND or SAVE needs a successful LOAD or a
 * setLoadedPlaylist call first. Each status change made through setStatus is also written to
 * private SharedPreferences, which the static helpers read back for callers that have no service
 * instance. A CANCEL intent is acted on in onStartCommand on the main thread, apart from the
 * worker thread that runs the other actions.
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

public class Radio53379_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand compare incoming actions with equals, so an action must be
     * exactly this prefix plus its suffix to be handled.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Puts a max age of 0 in the intent; loadPlaylist checks age only when maxAgeMillis > 0, so
     * loads started through this intent never end in STALE.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio53379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String ACTION_EXPAND =  getActionPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =  getActionPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE =  getActionPrefix() + "action.SAVE";

    /**
     * Volatile because the worker thread running onHandleIntent and the main thread running
     * onStartCommand and onDestroy both use this field and the fields below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save and the expander of the latest expand, so that
     * CANCEL or onDestroy can stop them while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building
     * the expander.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes reach it through setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio53379_PlaylistManager() {
        super("Radio53379_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored under STATUS; valueOf needs the stored string to be a
     * PlaylistStatus constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call by any
     * instance, not this object's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save's loader, so it is not marked; only a
        // pending or running load loader is cancelled, while the expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // 86400000 ms (one day) is used only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and the ERROR broadcast
                // has no FILENAME extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel that arrives during the load wins over its result: even a playlist that
                // loaded is dropped and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before sendBroadcast, so the new playlist is
                        // already in place when receivers get PLAYLIST_LOADED.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the playlist left by a previous LOAD or setLoadedPlaylist;
                // without one it reports ERROR_EXPANDING with neither a file name nor an id.
                Playlist loadedPlaylist = Radio53379_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = loadedPlaylist.id;
                // Each id must name a string-array resource, because getStringArray is called on
                // all four and throws Resources.NotFoundException for an id that names none,
                // including the default 0.
                final int shoutcastListId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
                final int shoutcastNamesId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savePlaylistId = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING true and a name other than ""; a null name
                // passes this test but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(savePlaylistId) &&
                        intent.getBooleanExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else {
                    Playlist loadedShoutcastPlaylist = loadedPlaylist;
                    if (loadedShoutcastPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and title and
                            // copies its description, author, image URL and link; the FILES,
                            // TITLES, DESCRIPTIONS and TRACK_TYPES arrays are passed to expand in
                            // that order.
                            expander = new Playlist.PlaylistExpander(loadedShoutcastPlaylist.id, loadedShoutcastPlaylist.title);
                            if (expander != null) {
                                String[] shoutcastUrls = res.getStringArray(shoutcastListId);
                                String[] txMap = res.getStringArray(shoutcastNamesId);
                                String[] txDescriptions = res.getStringArray(descriptionsId);
                                String[] txTrackTypes = res.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = loadedShoutcastPlaylist.description;
                                currentExpander.author = loadedShoutcastPlaylist.author;
                                currentExpander.imageUrl = loadedShoutcastPlaylist.imageUrl;
                                currentExpander.link = loadedShoutcastPlaylist.link;
                                playlist = currentExpander.expand(shoutcastUrls, txMap, txDescriptions, txTrackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during expand makes the expander report cancelled, so the result is
                // dropped and CANCELLED_EXPANDING is reported with the pre-expansion playlist's
                // id.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist. The
                        // static field is replaced by the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio53379_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // This saves the expanded playlist, not the one from LOAD, and the SAVED
                        // or ERROR broadcast follows EXPANDED, replacing the status EXPANDED with
                        // SAVING and then SAVED.
                        if (save) {
                            savePlaylist(playlist, savePlaylistId);
                        }
                        return;
                    }
                    // Reached when getResources returned null or expand(...).build() produced
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is shared at this moment; when none is,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a CANCEL reaches the
        // loader or expander that the worker is using right now instead of waiting its turn.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field, and the expander through
                    // cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super after stopSelf, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Replacing the loader field first lets a CANCEL or onDestroy reach this load while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from when loading began, not
                // from when it finished.
                final long decisionTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null; onHandleIntent's cancel check then reports it.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Worked case: maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // decisionTime give an age of 90000000 > 86400000, so STALE and null; a
                    // timestamp later than decisionTime gives a negative age and is also STALE.
                    long ageInMillis = decisionTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a fresh load before onHandleIntent's cancel check
                    // runs.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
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
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader held in the loader field, which is why onDestroy
     * leaves the loader alone while SAVING. A null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an ERROR broadcast, while success returns
     * early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name, so each caller sets the failure status first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, unlike apply, so getStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These let other classes set or read the shared playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio53379_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
