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
 * An {@link IntentService} subclass for handling asynchronous playlist manager
 * tasks in a service on a separate handler thread.
 */
public class Radio13812_PlaylistManager extends IntentService {
	
	// The playlist that was loaded
	private static Playlist loadedPlaylist;
	
	// Used for processing the result of the LOAD request
	private volatile Playlist.PlaylistLoader playlistLoader;    // Track loading task
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcaster = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to
     * give a name to the IntentService's worker thread.
     */
    public Radio13812_PlaylistManager() {
        // The worker thread takes this name; onHandleIntent runs one intent at a time on that
        // thread, in arrival order.
        super("Radio13812_PlaylistManager");
    }
    
    // Getter for the action prefix string
    public static String getActionPrefix() {
        // Every action and broadcast constant is built from this prefix, so changing it changes
        // all of them. onHandleIntent compares against literal copies of the action strings, which
        // must be kept equal to it.
        return "com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.";
    }
    
    // Getter for the status
    @SuppressWarnings("unused")
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Read the stored status from SharedPreferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager", Context.MODE_PRIVATE);
        
        // UNKNOWN is returned when nothing has been stored yet, so callers never get null.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant. Renaming an enum constant breaks reads of a status written before the
            // rename.
            returnValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }
    
    // Getter for the loaded playlist
    static Playlist getLoadedPlaylist() {
        // Static, so the playlist outlives any one service instance and is shared with every
        // caller in the process.
        return loadedPlaylist;
    }
    
    // Setter for the loaded playlist
    @SuppressWarnings("unused")
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Replaces the playlist that EXPAND and SAVE act on next.
        Radio13812_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    // Returns true if the status is EXPANDING
    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the instance field, so it also works when no service is
        // running.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    // Returns true if the status is LOADING or EXPANDING
    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Both checks read the same snapshot, so the status cannot change between the two
        // comparisons.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    // Returns true if the status is SAVING or EXPANDING
    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	// Creates an intent to load a specific file; a max age of 0 accepts the stored copy whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent only to this service, not to whatever else
        // handles the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio13812_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	// Action constants
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Sent as a start command. It is acted on in onStartCommand, on the main thread, so it can
	 * interrupt work already running on the worker thread.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Broadcast intent actions
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extra parameters
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Called when the service is created
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get an instance of the LocalBroadcastManager
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    // Called when the service is being destroyed
    @Override
    public void onDestroy() {
        // If we were loading a playlist, stop doing so
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            // Loader and expander fields stay set after their work finishes, so the checks here
            // and in onStartCommand may act on a finished task.
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                // Skipped while saving, so that destroying the service does not mark a save in
                // progress as cancelled.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // If we were expanding a playlist, stop doing so
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        
        // Continue with any inherited functionality
        super.onDestroy();
    }
    
    // Called when a new intent is received
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for the CANCEL action
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // User wants to cancel whatever is in progress, so
                // set the cancelled flag and call stopSelf()
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf lets the service stop once queued work ends; intents already queued may
                // still reach onHandleIntent.
                stopSelf();
            }
        }
        // Continue with any inherited functionality
        return super.onStartCommand(intent, flags, startId);
    }

    // Called by the IntentService when it receives an intent to process
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if we got an intent
        if (intent == null) {
            // We didn't, so we return without doing anything
            return;
        }
        
        // Check the action from the intent
        String action = intent.getAction();
        if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a 24 hour limit, that is 86,400,000 ms. An extra of 0 or less
            // disables the age check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);   // Default to 24 hours
            // The status is set before the check, so even a rejected request leaves ERROR_LOADING
            // persisted instead of LOADING.
            if (filename == null || "".equals(filename)) {
                // We can't handle a null or empty filename
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist expectedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // If the service has become disabled, bail out
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                // Set the status to reflect the cancelled action
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (expectedPlaylist != null) {
                if (expectedPlaylist != null) {
                    // Let the listeners know that the playlist has been loaded
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new one.
                    Radio13812_PlaylistManager.loadedPlaylist = expectedPlaylist;
                    response.putExtra(EXTRA_FILENAME, filename);
                    response.putExtra(EXTRA_PLAYLIST_ID, expectedPlaylist.id);
                    this.localBroadcaster.sendBroadcast(response);
                }
            } else {
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                response.putExtra(EXTRA_STATUS, this.status.name());
                response.putExtra(EXTRA_FILENAME, filename);
                this.localBroadcaster.sendBroadcast(response);
            }
        } else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.EXPAND".equals(action)) {
            // Set status to prepare for work
            this.setStatus(PlaylistStatus.EXPANDING);
            
            // Get the information to use for expanding the tracks in the playlist
            Playlist expectedPlaylist = Radio13812_PlaylistManager.loadedPlaylist;
            // EXPAND only works on the playlist a previous LOAD or setLoadedPlaylist left in
            // memory.
            if (expectedPlaylist == null) {
                // There is no loaded playlist to expand
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is kept here so that error broadcasts still name the playlist that expansion
            // started from.
            String originalPlaylistId = expectedPlaylist.id;
            Playlist expandedPlaylist = null;
            // A missing extra gives resource id 0. getStringArray on id 0 throws
            // Resources.NotFoundException, which nothing here catches.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Check pre-conditions to get started
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }
            // If the service has become disabled, report the cancellation
            if (this.cancelled) {
                // Only the status and broadcast are set here. Execution then continues to the
                // checks below and may broadcast again.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, expectedPlaylist.id);
                return;
            } else if (expectedPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Get the files, titles, descriptions, and track types for expansion processing
                    this.playlistExpander = new Playlist.PlaylistExpander(expectedPlaylist.id, expectedPlaylist.title);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander begins from the loaded playlist's current tracks, and
                        // expand adds the resource arrays to them.
                        this.playlistExpander.trackFiles = expectedPlaylist.trackFiles;
                        this.playlistExpander.trackTitles = expectedPlaylist.trackTitles;
                        this.playlistExpander.trackDescriptions = expectedPlaylist.trackDescriptions;
                        this.playlistExpander.trackTypes = expectedPlaylist.trackTypes;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Check to see if expanding was cancelled
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                // Expanding was cancelled, so set our state to reflect that
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, originalPlaylistId);
                return;
            }
            // Expanding was successful
            if (expandedPlaylist != null) {
                // Post a broadcast message to notify observers that the original loaded playlist has been expanded
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                    // works on the expanded result.
                    Radio13812_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.localBroadcaster.sendBroadcast(response);
                }
                if (saveAfterExpanding) {
                    // The save runs on this same worker thread and sets its own SAVING and SAVED
                    // or ERROR status.
                    this.savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            // The expanding did not succeed
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, originalPlaylistId);
        } else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is in memory now. A null playlist or filename is reported as
            // ERROR_SAVING.
            this.savePlaylist(Radio13812_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.CANCEL".equals(action)) {
            // This is handled in onStartCommand -- nothing to do here
        }
    }
    
    // Loads the playlist from internal storage, unless it is older than the given max age
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist returnValue = null;
        // The field is replaced for every load. Cancellation in onStartCommand or onDestroy
        // reaches only the most recent loader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
				// Get the timestamp in millis for "now" for determining how old the data currently on internal storage is
				long nowMillis = System.currentTimeMillis();
				
                // Load the file from internal storage, if available
                this.playlistLoader.load(this, filename);
            
                // Stop processing if something failed to load
                if (this.playlistLoader.isFailed() || this.playlistLoader.isCancelled()) {
                    // Returns null, marking a failed load as ERROR_LOADING. The caller then reports the
                    // playlist as not loaded (CANCELLED_LOADING only for a cancelled loader).
                    if (this.playlistLoader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return returnValue;
                }
                
                // Check the age of the loaded playlist, if anything was loaded at all
                long ageInMillis = nowMillis - this.playlistLoader.timestamp;
                // A negative age means the file time is in the future and is treated as stale. For
                // example, with a 24 hour limit, a file written 25 hours ago is STALE and one
                // written 1 hour ago is FRESH.
                if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    // The stored playlist is older than the specified max age
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                returnValue = this.playlistLoader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only for a fresh load, before the caller sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(returnValue);
            } catch (FileNotFoundException e) {
                // Playlist does not exist in internal storage
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return returnValue;
    }
    
    // Writes the playlist to internal storage
    private void savePlaylist(Playlist expectedPlaylist, String filename) {
        // Check to ensure we have the expected playlist and filename
        if (expectedPlaylist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        // Store the fact that we are saving this playlist
        this.setStatus(PlaylistStatus.SAVING);

        // Start the save process
        this.playlistLoader = new Playlist.PlaylistLoader(expectedPlaylist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            // SAVED is set only after save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);

            // Notify those registered for the broadcast notification that the saving is done
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.localBroadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
	// Sets the status of the Playlist Manager
	private void setStatus(PlaylistStatus status) {
		// Store the new status
		this.status = status;
		
		// Persist the status in shared preferences
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the calling thread, so a getStatus made
				// afterwards in any component sees the new value.
				editor.commit();
				
			}
		}
	}
    
    // Broadcast the fact that there was an error
    private void broadcastError(String filename, String originalPlaylistId) {
        // Notify those registered for the broadcast notification about the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so receivers get the cause of the error.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }
}
