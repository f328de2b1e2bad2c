/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * read progress through the static helpers without a service instance. Results go out as local
 * broadcasts whose actions and extras use shared string prefixes. A successful load or expand
 * replaces the static currentPlaylist, which EXPAND and SAVE then take as input, so those actions
 * depend on an earlier LOAD or on setCurrentPlaylist. The loader and expander fields hold the job
 * in progress so that cancellation and onDestroy can stop it.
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

import unnamed.PlaylistStatus;

public class Radio53356_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it as their input,
     * and it is replaced only after a load or expand that was not cancelled.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; the same holds for cancelled, loader and status.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so every later intent handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts report it as the STATUS
     * extra, and onDestroy checks it before cancelling the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio53356_PlaylistManager()
    {
        super("Radio53356_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check runs only when
     * the limit is above 0, so any cached copy is accepted.
     */
    static Intent createLoadIntent(Context ownerContext, String playlistHttpUrl)
    {
        Intent loadIntent = new Intent(Radio53356_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, ownerContext, Radio53356_PlaylistManager.class);
        loadIntent.putExtra(getExtraPrefix() + "FILENAME", playlistHttpUrl);
        loadIntent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws, and in each case except
     * cancellation sets a status explaining why. The loader is kept in the field so a CANCEL can
     * reach it.
     */
    private Playlist loadPlaylist(String playlistHttpUrl, long maxCacheMillis)
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader == null)
        {
            return playlist;
        }

        try
        {
            // The age is measured against the time just before the load starts.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistHttpUrl);
            if (loader.isCancelled() || loader.isFailed())
            {
                // cancelled or failed, abort immediately
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            final long age = now - loader.timestamp;
            // With the default limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // the age exceeds the limit and the result is STALE; a timestamp later than now gives
            // a negative age and also counts as stale.
            if ((maxCacheMillis > 0) && ((age < 0) || (age > maxCacheMillis)))
            {
                // the cached playlist is too old
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist is read only after the cancel, failure and age checks pass, and
            // AudioService is told before the caller's own cancel check runs.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // playlist gets NOT_FOUND instead of the generic loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {

            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the prefix for playlist manager action ID's.
     */
    public static String getActionPrefix()
    {
        // Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL", and broadcasts add "broadcast.".
        return "com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.";
    }

    private static String getBroadcastPrefix()
    {
        return getActionPrefix() + "broadcast.";
    }

    private static String getExtraPrefix()
    {
        // The extra prefix lacks the Radio53356 segment that the action prefix has, so senders
        // must build extra keys with this helper and not with getActionPrefix.
        return "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
    }

    private static String getSharedPrefsName()
    {
        // Names the preferences file that holds the single "STATUS" key.
        return "com.mivorio.dev241078.app226431.Radio53356.PlaylistManager";
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(Radio53356_PlaylistManager.getSharedPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio53356_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty URL; otherwise it skips saving and goes straight
     * to ERROR_SAVING with an error broadcast. The loader field is replaced with one built around
     * the playlist to be written.
     */
    private void savePlaylist(Playlist playlist, String playlistHttpUrl)
    {
        boolean playlistSaved = false;
        if ((playlist != null) &&
                (playlistHttpUrl != null) && !"".equals(playlistHttpUrl))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, playlistHttpUrl);
                playlistSaved = true;
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistSavedIntent.putExtra(getExtraPrefix() + "FILENAME", playlistHttpUrl);
                broadcaster.sendBroadcast(playlistSavedIntent);
            }
            catch (IOException ex)
            {
                // An IOException leaves playlistSaved false, so the shared failure path below sets
                // ERROR_SAVING and broadcasts it.
                ex.printStackTrace();
                playlistSaved = false;
            }
        }

        if (!playlistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistHttpUrl, null);
        }
    }

    /**
     * The STATUS extra carries the current status name, and the URL and ID extras are added only
     * when non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String playlistUrl, String playlistId)
    {
        Intent playlistNotSavedIntent = new Intent();
        playlistNotSavedIntent.setAction(getBroadcastPrefix() + "ERROR");
        playlistNotSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotSavedIntent.putExtra(getExtraPrefix() + "STATUS", status.name());

        if (playlistUrl != null)
        {
            playlistNotSavedIntent.putExtra(getExtraPrefix() + "FILENAME", playlistUrl);
        }
        if (playlistId != null)
        {
            playlistNotSavedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(playlistNotSavedIntent);
    }

    /**
     * The field is updated first, then commit writes the preference synchronously, so a getStatus
     * call made right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they work from any context even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this LocalBroadcastManager, so only receivers in the same
        // app process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't interrupt a save in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistUrl = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // Defaults to one day only when the extra is absent; createLoadIntent always sets
                // 0.
                long maxCacheMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                if ((playlistUrl == null) || "".equals(playlistUrl))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistUrl, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(playlistUrl, maxCacheMillis);

                    // Don't continue if we've been cancelled
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Broadcast that the playlist content has been loaded
                            final Playlist loadedPlaylist = playlist;
                            if (loadedPlaylist != null)
                            {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;

                                playlistLoadedIntent.putExtra(getExtraPrefix() + "FILENAME", playlistUrl);
                                playlistLoadedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", loadedPlaylist.id);

                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            // Broadcast that the playlist content could not be loaded
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries the reason loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                            playlistNotLoadedIntent.putExtra(getExtraPrefix() + "FILENAME", playlistUrl);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistUrl, null);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the playlist. When the expansion is complete broadcast that the playlist
                //  has been loaded and expanded.
                Playlist playlist = null;
                boolean saveNeeded = false;
                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist stored.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = "";
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                    
                    Resources res = getResources();
                    // The four string-array resource IDs default to 0 when absent, and their
                    // arrays are passed to expand in this order.
                    int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // A null filename passes the empty-string check, so with SAVE_AFTER_EXPANDING
                    // set the save still runs, and savePlaylist then reports ERROR_SAVING.
                    saveNeeded = (!"".equals(playlistFilename) &&
                            intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before expansion began ends the intent here without
                    // creating an expander.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if ((sourcePlaylist != null) &&
                            (res != null))
                    {
                        expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeIds = res.getStringArray(trackTypesResId);

                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.title = sourcePlaylist.title;
                            expander.genre = sourcePlaylist.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypeIds).build();
                        }
                    }

                    // Don't continue if we've been cancelled
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service, the static field and the broadcast all get the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast that the playlist content has been loaded and expanded
                            final Playlist expandedPlaylist = playlist;
                            if (expandedPlaylist != null)
                            {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(playlistExpandedIntent);
                            }

                            // The save runs only after the PLAYLIST_EXPANDED broadcast, so
                            // receivers learn of the expansion first and of the save result
                            // afterwards.
                            if (saveNeeded)
                            {
                                savePlaylist(playlist, playlistFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a URL nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the CANCEL intent is still queued by super
        // and does nothing there.
        if ((intent != null) && (String.format("%saction.CANCEL", getActionPrefix()).equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                // The loader is cancelled by setting its state field directly, as in onDestroy.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
