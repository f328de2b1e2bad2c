/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so the static getStatus, isLoading and isSaving helpers can read
 * progress from any component. Loading fills the static current playlist. Expanding builds a
 * larger playlist from that playlist and four string-array resources, and can then save it. Saving
 * writes the current playlist to a named file. Cancel requests are caught in onStartCommand,
 * before the queue, and flag the running loader or expander.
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

import com.mivorio.dev241078.app226431.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226431.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app226431.Playlist.PlaylistLoader.LoaderState;

import unnamed.PlaylistStatus;

public class Radio53357_PlaylistManager
        extends IntentService
{
    /**
     * Latest status on this instance. It is read by broadcastError, so setStatus must run before
     * any error broadcast. It is volatile because the worker thread writes it and onDestroy reads
     * it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND and SAVE work from whatever is stored here.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save. It is volatile so that onStartCommand and onDestroy on the
     * main thread can mark the loader the worker is using as cancelled.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread. The UNKNOWN status set here
     * is not persisted until setStatus is called.
     */
    public Radio53357_PlaylistManager()
    {
        super("Radio53357_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Loads file s and returns the playlist, or null. On null, status holds the reason: NOT_FOUND,
     * ERROR_LOADING, STALE, or LOADING still in place after a cancel. A max age l of 0 or less
     * skips the staleness check.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist;
        PlaylistStatus playliststatus;
        playlist = null;
        long l1;
        
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load, so a slow load does not count toward the
                // playlist's age.
                l1 = System.currentTimeMillis();
                
                playlistLoader.load(this, s);
                // A cancelled load returns without a status change, leaving LOADING in place.
                if (playlistLoader.isCancelled())
                    return playlist;
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // With a maximum age given, a playlist that is too old or dated in the future is stale
                else if (l > 0L && (l1 - playlistLoader.timestamp < 0L || l1 - playlistLoader.timestamp > l))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as a general load error.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // This is reached only after a caught exception, since every path in the try block
            // returns.
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix. The extra keys use
     * a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it works without a service instance. A missing key yields
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextwrapper.getSharedPreferences("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist. A null playlist, or a null or empty
     * filename, takes the error path without touching storage. So does an IOException.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                // On success, receivers get the file name in the FILENAME extra.
                intent.setAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // The status is set before broadcastError, because the broadcast copies the status field
        // into its STATUS extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Sends an ERROR broadcast carrying the current status. Null filename or id extras are
     * omitted, not sent as empty.
     */
    private void broadcastError(String filename, String id)
    {
        Intent pmIntent = new Intent();
        pmIntent.setAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.ERROR");
        pmIntent.addCategory("android.intent.category.DEFAULT");
        pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(pmIntent);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so static
     * readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING
                || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING also counts as saving here.
        return playliststatus == PlaylistStatus.SAVING
                || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.LOAD", null, context, Radio53357_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress save is left to finish. A pending or running load is cancelled, as is any
        // pending or running expansion.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
                if (playlistLoader.isPending()
                        || playlistLoader.isRunning())
                    playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. CANCEL reaches this method
     * too, but only onStartCommand acts on it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86400000 ms, which is 24
                // hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    // This local shadows the static field, hence the class-qualified assignment
                    // below.
                    Playlist currentPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (currentPlaylist != null)
                    {
                        if (currentPlaylist != null)
                        {
                            Intent pmIntent = new Intent();
                            pmIntent.setAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            pmIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is stored before the broadcast, so receivers
                            // calling getCurrentPlaylist get this playlist.
                            Radio53357_PlaylistManager.currentPlaylist = currentPlaylist;
                            pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                            pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                            broadcastManager.sendBroadcast(pmIntent);
                        }
                    }
                    else
                    {
                        // The STATUS extra carries the reason loadPlaylist recorded, such as
                        // NOT_FOUND or STALE.
                        Intent pmIntent = new Intent();
                        pmIntent.setAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        pmIntent.addCategory("android.intent.category.DEFAULT");
                        pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
                        pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(pmIntent);
                    }
                }
                else
                {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Each missing resource id defaults to 0. These ids go straight to
                    // getStringArray, so callers must supply all four.
                    int fileResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
                    // Only an empty name disables saving. For example, a null FILENAME with
                    // SAVE_AFTER_EXPANDING true still calls savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(fileName)
                            && intent.getBooleanExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expanded = null;
                    // A cancel flagged before this point stops the expansion before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so a cancel arriving during
                            // expand can reach this expander.
                            playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descs = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typeResId);
                                PlaylistExpander pe = playlistExpander;
                                pe.title = currentPlaylist.title;
                                pe.title = currentPlaylist.title;
                                pe.description = currentPlaylist.description;
                                pe.type = currentPlaylist.type;
                                expanded = pe.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as is the static field.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent pmIntent = new Intent();
                            pmIntent.setAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            pmIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one for later EXPAND and
                            // SAVE requests.
                            Radio53357_PlaylistManager.currentPlaylist = expanded;
                            pmIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(pmIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (shouldSave)
                        {
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing FILENAME makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME"));
            }
            else "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can act while the worker is
     * still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stops the service after flagging the work, which leads to onDestroy.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
