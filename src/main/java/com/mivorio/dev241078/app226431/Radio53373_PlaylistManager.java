/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action strings built from getIntentPrefix(), and reports each outcome as a local
 * broadcast. Every step records its PlaylistStatus in two places: the volatile status field and
 * the "STATUS" key in private shared preferences. Because of the second copy, the static
 * readStatus helpers can check progress from any ContextWrapper without binding to the service.
 * The loaded or expanded playlist sits in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and EXPAND and SAVE work on whatever that field holds, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, so it
 * can flag and stop work the worker thread is already doing.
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
 * Service that loads, expands and saves the current Playlist in the background and reports
 * the outcome through local broadcasts.
 */
public class Radio53373_PlaylistManager extends IntentService {
    /**
     * Loader of the current LOAD, or of the latest save, since savePlaylist replaces it.
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker may be
     * using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest EXPAND request, replaced each time and cancelled from onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag which will be set to "true" if a request to Cancel any running Load or Expand
     * task has been received.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so it outlives any one service instance. A successful load or expand sets it, as
     * does setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate; every result and error broadcast is sent through it, so only receivers
     * registered with the same LocalBroadcastManager see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The internal run state of this service, mirrored under the key "STATUS" in this
     * service's shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService takes the name of its worker thread from this constructor.
     */
    public Radio53373_PlaylistManager() {
        super("Radio53373_PlaylistManager");
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build the same concatenation.
     */
    public static String getIntentPrefix() {
        return "com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.";
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist treats as no age limit. An intent without this
     * extra gets the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent();
        intent.setAction(getIntentPrefix() + "action.LOAD");
        intent.setClass(context, Radio53373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any component. The last
     * value written stays until the next setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when there are no preferences or no key. Otherwise it maps the stored enum
     * name back with valueOf, which throws IllegalArgumentException for text that is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.mivorio.dev241078.app226431.Radio53373.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown a pending or running loader is marked cancelled unless a save is in progress, so
     * the save is left to finish. An active expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time and dispatches on the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getIntentPrefix() + "action.LOAD").equals(action)) {
                // LOAD: status becomes LOADING, loadPlaylist then moves it to FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, and the outcome is broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent carry 0 here; senders that omit the extra get a
                // limit of one day (86400000 ms).
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result: even a playlist that loaded
                    // is discarded and reported as CANCELLED_LOADING.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The broadcast carries the status set by loadPlaylist, such as STALE
                            // or NOT_FOUND, so receivers can tell why no playlist came back.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getIntentPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come in extras. It then publishes the result and, if asked,
                // saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio53373_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id with no matching resource.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this check and is
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and title and
                                // is given its author, image URL, description and link before
                                // expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    // expanded stays null when getResources returns null, which
                                    // leads to ERROR_EXPANDING below.
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion throws the result away and reports
                    // CANCELLED_EXPANDING with the id taken before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            // On success the order is: set EXPANDED, notify AudioService, replace
                            // the static playlist, broadcast, then save. The save moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getIntentPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whichever playlist is current when the worker handles the request,
                // not the one current when it was sent.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it. That is why CANCEL
     * can reach a request the worker thread is still handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getIntentPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to destroy the service, which runs onDestroy and cancels the
                // loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finished without cancellation or failure and is recent
     * enough. Every other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maximum of 0 or less accepts any age; otherwise the timestamp must not lie
                    // in the future and must be at most maxAgeMillisecs old. Example: a timestamp
                    // 90000000 ms before now, against the 86400000 default, gives STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Only success returns early, after broadcasting
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so CANCEL and onDestroy now see this saving loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change updates the field and commits to preferences synchronously, so readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev241078.app226431.Radio53373.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name. Filename and playlist id are added only
     * when non-null, so receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getIntentPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
