/*
 * Runs playlist load, expand and save work on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * both the volatile field and private SharedPreferences, so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from other components without binding. The static
 * currentPlaylist is the shared state between actions: LOAD sets it, EXPAND reads it and replaces
 * it with the expanded playlist, and SAVE writes it out, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread,
 * setting flags that the worker checks around loading and expanding.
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

public class Radio13813_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives this service instance, which stops once its queue is empty; EXPAND and
     * SAVE both read it.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio13813_PlaylistManager() {
        super("Radio13813_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file however old it is, whereas a LOAD intent
     * without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.LOAD", null, context, Radio13813_PlaylistManager.class);
        result.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null when the read is cancelled, fails, finds no file or finds a stale playlist;
     * each of these except a bare cancel records its own status first.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is sampled before the read, so the time spent reading is not added to
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, file);
                // A bare cancel records no status here; onHandleIntent sees the cancelled loader
                // and sets CANCELLED_LOADING itself.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: a timestamp one hour old with maxAge 86400000 gives age 3600000, which
                // is accepted; a timestamp in the future gives a negative age, which counts as
                // stale.
                long age = now - this.loader.timestamp;
                // A max age of zero or less accepts a playlist of any age
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio side is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }
        return result;
    }

    /**
     * Prefix shared by every action and broadcast string this service uses, for code that builds
     * those names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus, so callers can check progress from another thread
     * or after this service is gone; UNKNOWN when nothing was stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS")) {
            return result;
        }
        String status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast; success sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a loader wrapping the playlist; it replaces this.loader, and
            // onDestroy skips cancelling it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name, so callers set the error status before calling; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status goes both to the field and to private preferences; commit writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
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

    /**
     * Only the latest stored step counts: once LOADING has moved on to FRESH, this returns false.
     */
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
        // Created before any intent is handled, since every broadcast below goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked CANCELLED
        // through its state field.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true while the read runs.
            setStatus(PlaylistStatus.LOADING);
            String fileName = workIntent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Without the max-age extra the limit is one day, 86400000 ms.
            Playlist playlist = loadPlaylist(fileName, workIntent.getLongExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
            // Cancellation wins over the result: a CANCEL arriving after a successful read still
            // yields CANCELLED_LOADING and no PLAYLIST_LOADED.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", fileName);
                localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(localIntent);
            } else {
                // The status loadPlaylist left behind (NOT_FOUND, STALE or ERROR_LOADING) tells
                // receivers why no playlist came back.
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", this.status.name());
                localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(localIntent);
            }
        } else if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Without a current playlist the action ends in ERROR_EXPANDING with no playlist id.
            Playlist playlist2 = currentPlaylist;
            String playlistId = null;
            Playlist expanded = null;
            if (playlist2 != null) {
                playlistId = playlist2.id;
                // Each extra is a string-array resource id; a missing one defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = workIntent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = workIntent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = workIntent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = workIntent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName2 = workIntent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName2) && workIntent.getBooleanExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived before this point stops the work before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and is
                        // given its author, link, description and image URL before the four arrays
                        // are expanded.
                        this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = playlist2.author;
                            playlistExpander.link = playlist2.link;
                            playlistExpander.description = playlist2.description;
                            playlistExpander.imageUrl = playlist2.imageUrl;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled during expand counts as cancelled even if build returned a
                // playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio side receives the expanded playlist, as does the static field.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on success, so a failed or cancelled
                        // expansion leaves the earlier playlist in place.
                        currentPlaylist = expanded;
                        localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(localIntent);
                    }
                    // The save runs inside this same worker call, so PLAYLIST_SAVED or the save
                    // error follows PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName2);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; if it is null the result is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a CANCEL takes effect at once instead of waiting in the queue behind the work it
        // should stop.
        if (intent != null && "com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks, and
            // intents still queued are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
