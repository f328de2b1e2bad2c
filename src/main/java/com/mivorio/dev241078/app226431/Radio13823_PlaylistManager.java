/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with
 * BROADCAST_PREFIX. Every stage change goes through setStatus, which stores the status in a
 * volatile field and also commits it to SharedPreferences, so the static getStatus helpers can
 * read it without a service instance. The playlist that was last loaded or expanded is kept in the
 * static currentPlaylist, and EXPAND and SAVE work on whatever is there. Cancellation arrives
 * through onStartCommand on the main thread and sets flags that onHandleIntent checks after the
 * loader or expander returns.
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
 * An {@link IntentService} subclass for handling asynchronous loading, saving,
 * and expanding of Playlists.
 */

public class Radio13823_PlaylistManager extends IntentService 
{


  // ===========================================================
  // Constants
  // ===========================================================

  private static final String ACTION_LOAD           = getPackagePrefix() + 
                                                        "action.LOAD";
  private static final String ACTION_EXPAND         = getPackagePrefix() + 
                                                        "action.EXPAND";
  private static final String ACTION_SAVE           = getPackagePrefix() + 
                                                        "action.SAVE";
  /**
   * ACTION_CANCEL is acted on in onStartCommand as soon as the intent arrives, so when the worker
   * later receives it, onHandleIntent treats it as a no-op.
   */
  private static final String ACTION_CANCEL         = getPackagePrefix() + 
                                                        "action.CANCEL";

  /** Receivers of {@link Intent}s sent by this class can check
   * the {@link Intent}'s action to match one of the following values.
   * <ul>
   * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
   * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
   * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
   * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
   * <li>{@link #BROADCAST_ERROR}</li>
   * </ul>
   */
  public static final String BROADCAST_PREFIX       = getPackagePrefix() + 
                                                        "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED = 
                                                        BROADCAST_PREFIX + 
                                                        "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
                                                        BROADCAST_PREFIX + 
                                                        "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED = 
                                                        BROADCAST_PREFIX + 
                                                        "PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = 
                                                        BROADCAST_PREFIX + 
                                                        "PLAYLIST_EXPANDED";

  public static final String BROADCAST_ERROR        = BROADCAST_PREFIX + 
                                                        "ERROR";

  /**
   * Extra keys use a fixed literal instead of getPackagePrefix(), so changing that method renames
   * the actions and broadcasts but not the extra keys.
   */
  public static final String EXTRA_PREFIX           = 
                                                      "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME         = 
                                                      EXTRA_PREFIX + 
                                                        "FILENAME";
  public static final String EXTRA_FILES_RES_ID     = 
                                                      EXTRA_PREFIX + 
                                                        "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID    = 
                                                      EXTRA_PREFIX + 
                                                        "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID  = 
                                                      EXTRA_PREFIX + 
                                                        "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID   = 
                                                      EXTRA_PREFIX + 
                                                        "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = 
                                                      EXTRA_PREFIX + 
                                                        "SAVE_AFTER_EXPANDING";

  /**
   * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
   * onHandleIntent uses 24 hours.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS      = 
                                                      EXTRA_PREFIX + 
                                                        "MAX_AGE_MILLISECS";

  public static final String  EXTRA_STATUS          = EXTRA_PREFIX + "STATUS";
  public static final String  EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + 
                                                        "PLAYLIST_ID";

  /**
   * Private preferences file in which setStatus stores the status name under STATUS_KEY; getStatus
   * reads it back from any ContextWrapper.
   */
  public static final String PREFS_NAME             = 
                                                      "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager";

  public static final String STATUS_KEY             = "STATUS";

  // ===========================================================
  // Fields
  // ===========================================================

  private volatile  PlaylistStatus    status          = PlaylistStatus.UNKNOWN;
  /**
   * Used for both loading and saving, since loadPlaylist and savePlaylist each replace it. It is
   * volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * thread sets it.
   */
  private volatile  Playlist.PlaylistLoader    loader;
  /**
   * Replaced on each EXPAND request; onStartCommand may cancel it from the main thread while
   * expand is still running.
   */
  private volatile  Playlist.PlaylistExpander  expander;
  /**
   * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled by
   * the same service instance ends as cancelled.
   */
  private volatile  boolean           cancelled;
  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist             currentPlaylist;
  /**
   * Assigned in onCreate; every broadcast in this class needs it.
   */
  private LocalBroadcastManager            broadcastManager;
  
  // ===========================================================
  // Constructors
  // ===========================================================

  public Radio13823_PlaylistManager() {
    // The name passed to IntentService names its worker thread.
    super("Radio13823_PlaylistManager");
  }

	/**
	 * Constructs an {@link Intent} to start the Radio13823_PlaylistManager  to load a playlist
	 * from a file or the web.
	 *
	 * @return an {@link Intent} which can be used to start the Radio13823_PlaylistManager 
	 * to handle loading a playlist
	 */
	  
	static Intent createLoadIntent(final Context context,
			final String filenameOrUrl) 
	{
		Intent intent = null;
  
		// Explicit intent aimed at this service, with ACTION_LOAD and no data URI.
		intent = new Intent(ACTION_LOAD, null, context, Radio13823_PlaylistManager.class);			
	
		intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
		// Passing 0 turns off the staleness check; without this extra, onHandleIntent would apply
		// its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	  
		return intent;
	} // create load intent
  

  // ===========================================================
  // Methods (static)
  // ===========================================================

  public static String getPackagePrefix() {
    // Static field initializers call this method to build the action and broadcast names, so it
    // must return a constant and depend on no instance state.
    return "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when the preferences are unavailable or no status has ever been stored.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) 
  {
    PlaylistStatus result       = PlaylistStatus.UNKNOWN;
    SharedPreferences  settings    = null;
    String strStatus               = null;
    PlaylistStatus status       = PlaylistStatus.UNKNOWN;
    
    settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if ((settings != null) && (settings.contains(STATUS_KEY)))
    {
      strStatus = settings.getString(STATUS_KEY, status.name());
      // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not the
      // name of a current constant.
      result = PlaylistStatus.valueOf(strStatus);
    }
    
    return result;
  } // getStatus
  
  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the stored status, not the live field, so the result reflects the last setStatus call
   * even after the service has stopped.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);

    return (currentStatus == PlaylistStatus.LOADING) || 
            (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);

    return (currentStatus == PlaylistStatus.SAVING) || 
            (currentStatus == PlaylistStatus.EXPANDING);
  }

  // ===========================================================
  // Methods
  // ===========================================================  

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is currently saving is left alone; only a running or pending load is marked
    // cancelled, by setting its state field directly.
    if((status != PlaylistStatus.SAVING) && (loader != null))
    {
      if(loader.isRunning() || loader.isPending())
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String  action = null;

    if (intent != null) 
    {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        setStatus(PlaylistStatus.LOADING);
        String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always supplies 0 here, so the 24-hour default applies only to intents
        // built elsewhere.
        long age  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
               86400000L); // 24 hours

        // A null or empty name fails at once; when the name is null, broadcastError leaves out the
        // filename extra.
        if((filenameOrUrl == null) || ("".equals(filenameOrUrl))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filenameOrUrl, null);
        } 
        else {
          // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) before
          // returning.
          Playlist loadedPlaylist = loadPlaylist(filenameOrUrl, age);
          // Checked after the load returns. If the service flag, the loader or an expander left
          // over from an earlier request is cancelled, the result is reported as CANCELLED_LOADING
          // even when a playlist was loaded.
          if((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
              ((expander == null) || (!expander.isCancelled()))) 
          {
            if(loadedPlaylist != null) {
              // currentPlaylist is replaced only on a successful, uncancelled load.
              currentPlaylist = loadedPlaylist;
              Intent broadcastIntent = null;
              if(loadedPlaylist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);            
                broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              }
              if(broadcastIntent != null) broadcastManager.sendBroadcast(broadcastIntent);
            } // if loaded OK
            else {
              // The status extra carries the reason loadPlaylist recorded, for example STALE or
              // NOT_FOUND.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
              broadcastManager.sendBroadcast(broadcastIntent);
            } // if load failed
          }
          else { // cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filenameOrUrl, null);
          } // if cancelled
        }
      } // if load
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean didExpand = false;
        String playlistID = null;
        String filenameOrUrl = null;
        boolean saveAfterExpanding = false;
        
        // Get extras
        Playlist playlistToExpand = currentPlaylist;
        // If nothing has been loaded, the request ends at once with ERROR_EXPANDING and an error
        // broadcast with no filename or playlist ID.
        if(playlistToExpand != null) {
          playlistID = playlistToExpand.id;
          // All four resource IDs must be supplied. A missing one stays 0, getStringArray then
          // throws Resources.NotFoundException, and nothing here catches it.
          int filesID = 
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesID = 
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsID = 
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesID = 
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filenameOrUrl = 
                intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving, but a null filename does not: savePlaylist then
          // rejects it and reports ERROR_SAVING.
          saveAfterExpanding = !"".equals(filenameOrUrl) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  
          Resources r = null;
          Playlist expandedPlaylist = null;
          // This check covers only a cancel that arrived before expansion starts; a cancel during
          // expansion is caught by the expander check further down.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if(playlistToExpand != null) {
            r = getResources();
            if(r != null) {
              // The source playlist's description, link, author and image URL are copied onto the
              // expander before expand runs, so the built playlist keeps them.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                                                            playlistToExpand.title);
              if(expander != null) {
                String[] files = r.getStringArray(filesID);
                String[] titles = r.getStringArray(titlesID);
                String[] descriptions = r.getStringArray(descriptionsID);
                String[] trackTypes = r.getStringArray(trackTypesID);
                expander.description = playlistToExpand.description;
                expander.link = playlistToExpand.link;
                expander.author = playlistToExpand.author;
                expander.imageUrl = playlistToExpand.imageUrl;
                // Expands the four resource arrays, which are expected to line up index by index.
                // didExpand becomes true only when build returns a playlist.
                expandedPlaylist = expander.expand(files, titles, descriptions, 
                    trackTypes).build();
                if(expandedPlaylist != null)
                  didExpand = true;    
              } // if expander
            } // if resources
          }
          
          // When getResources returned null, expander can still be null here; didExpand is then
          // false, so the request ends as ERROR_EXPANDING.
          if((expander == null) || (!expander.isCancelled()))
          { // Not cancelled
            if(didExpand) {
            // The status becomes EXPANDED before AudioService is notified and before the broadcast
            // is sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = null;
            if(expandedPlaylist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);            
              // Storing the result here means a save or expand that follows works on the expanded
              // playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                          expandedPlaylist.id);
            }
            if(broadcastIntent != null) broadcastManager.sendBroadcast(broadcastIntent);
            // Saves the playlist just stored; the status then moves through SAVING to SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding)
              savePlaylist(currentPlaylist, filenameOrUrl);
          } // if expanded
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          } // if playlist null
          } // if !cancelled
          else { 
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // Playlist null  
      } // if expand
      else if (ACTION_SAVE.equals(action)) 
      {
        setStatus(PlaylistStatus.SAVING);
        String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
        // If currentPlaylist or the filename is null, or the filename is empty, savePlaylist ends
        // with ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, filenameOrUrl);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.

      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect at
    // once instead of waiting behind queued work.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if(loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if(expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed to the superclass, which queues it, and onHandleIntent
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads the playlist from the file or the web,
   * depending on the filenameOrUrl. 
   * @param filenameOrUrl the name of the file that the playlist should be 
   * loaded from, or an URL pointing to a playlist file.
   * @param maxPlaylistAge if this is > 0 and the loader's timestamp is more
   * than maxPlaylistAge milliseconds before now, or later than now, the
   * playlist is considered stale, and we return null.
   * @return the playlist, or null on error, cancellation or a stale playlist.
   */
  private Playlist loadPlaylist(String filenameOrUrl, long maxPlaylistAge) 
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if(loader == null)
      return(playlist);
    try {
      // The time is taken before loading, so the time spent loading does not count toward the
      // playlist's age.
      long now = System.currentTimeMillis();
      loader.load(this, filenameOrUrl);
      // A cancelled load returns null without changing the status and leaves the caller to report
      // CANCELLED_LOADING; only a failed load sets ERROR_LOADING here.
      if(loader.isCancelled() || loader.isFailed()) {
        if(loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return(playlist);  // cancelled or failed
      }
      // Example: now = 1,000,000 and timestamp = 900,000 give age = 100,000, which is fresh
      // against 86,400,000 but stale against 50,000. A timestamp later than now makes the age
      // negative, which also counts as stale.
      long age = (now - loader.timestamp);

      if((maxPlaylistAge > 0) &&  // > 0 means caller wants age validated
    		  (((age < 0) || (age > maxPlaylistAge)))) {
        setStatus(PlaylistStatus.STALE);
        playlist = null;
        return(playlist);
      }

      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is notified here, before onHandleIntent runs its cancellation check.
      AudioService.onPlaylistLoaded(playlist);
    } // try
    catch (FileNotFoundException e) 
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    } 
    catch (IOException e) 
    {
     e.printStackTrace();
     setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return(playlist);
  } // loadPlaylist

  private void savePlaylist(final Playlist playlist, 
                            final String filename) {
    boolean saved = false;

    if((playlist != null) && 
       (filename != null) && 
       (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one that wraps the playlist being saved; onDestroy skips it
      // while the status is SAVING, but a CANCEL intent still marks it cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
        return;
      try {
        loader.save(this, filename);
        // saved becomes true only after save returns without throwing.
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } 
      catch (IOException e) 
      {
       e.printStackTrace();
      } 
    }
    // Every failure path, whether bad arguments or an IOException, ends with ERROR_SAVING and an
    // error broadcast.
    if(!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  } // savePlaylist

  /** 
   * Broadcasts error.
   * @param filename - The name of the file the user was working with,
   * if any.
   * @param playlistID - The ID of the playlist the user was working with,
   * if any.
   */
  private void broadcastError(String filename, String playlistID) 
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);            
    // The status extra carries the current status, so each caller sets the status before calling
    // this method.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if(playlistID != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(broadcastIntent);
  } // broadcastError

  private void setStatus(final PlaylistStatus newStatus)
  {
    SharedPreferences  settings = null;
    SharedPreferences.Editor             editor   = null;

    // The field is updated first, so code in this service sees the new value even if the
    // preferences write does not happen.
    status = newStatus;

    settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) 
    {
      editor = settings.edit();

      if(editor != null)
      {
         editor.putString(STATUS_KEY, newStatus.name());
         // commit writes to disk synchronously, so getStatus callers see the new value once
         // setStatus returns. This method is reached only from onHandleIntent, so the blocking
         // write happens on the worker thread.
         editor.commit();
      }
    }
  } // setStatus

  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }

  /**
   * Whatever is set here becomes the input for the next EXPAND or SAVE request.
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

}
