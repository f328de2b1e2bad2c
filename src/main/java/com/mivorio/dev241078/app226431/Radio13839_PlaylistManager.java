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

// Loads, expands and saves playlist data in the background
public class Radio13839_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.LOAD";	// Action strings
	public static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.CANCEL";
	public static final String PREF_FILE_NAME = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager";							// Name of saved shared preferences
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_LOADED";		// Broadcast strings
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";			// Intent extras strings
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
	private volatile Playlist.PlaylistLoader loader;												// PLS loader object
	private volatile Playlist.PlaylistExpander expander;									// Playlist expander object
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;							// Playlist manager status, records progress of loading/expanding/saving
	private volatile boolean cancelled;														// Set to true to abort loading/expanding process
	private LocalBroadcastManager broadcaster;													// Broadcaster used to send local messages
	private static Playlist sharedPlaylist;													// Playlist which is currently loaded and shared with other threads
	/**
	 * The maximum age of 0 makes the load accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {						// Create and return an intent which will tell the manager to load the playlist
		Intent ret = new Intent(ACTION_LOAD, null, context, Radio13839_PlaylistManager.class);	//   from the specified file
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	public static String getLogId() {														// Returns the prefix shared by the manager's names
		return "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.";
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper context) {							// Retrieves and returns the status most recently saved to shared
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;										//   preferences
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		// valueOf throws if the stored name is not a PlaylistStatus constant.
		if ((prefs != null) && (prefs.contains("STATUS"))) ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
	/**
	 * Reads persisted state, so this works from other components without a live service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 							// Returns true if the playlist manager is in the process of loading or
		boolean ret = false;																//   expanding a playlist
		PlaylistStatus status = getStoredStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ret = true;
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) { 									// Returns true if the playlist manager is in the process of expanding a playlist
		boolean ret = false;
		PlaylistStatus status = getStoredStatus(context);
		if (status == PlaylistStatus.EXPANDING) ret = true;
		return ret;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {							// Returns true if the playlist manager is in the process of saving or
		boolean ret = false;																//   expanding a playlist
		PlaylistStatus status = getStoredStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ret = true;
		return ret;
	}
	
	static Playlist getSharedPlaylist() {													// Returns the shared playlist object, or null if none
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {										// Sets the shared playlist object
		sharedPlaylist = playlist;
	}
	
	public Radio13839_PlaylistManager() { 													// Constructor
		super("Radio13839_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {						// On receiving a cancel command, tells the playlist loader/saver/expander 
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {				//   object to stop its work
    		cancelled = true;
    		// Setting the state directly is the only way this class cancels a loader; the expander
    		// has a cancel method.
    		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null) expander.cancel();
    		// The queued intents are still handled by onHandleIntent, which sees the cancelled
    		// flag.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {												
		// An in-progress save is allowed to finish; only a pending or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) &&											// If we're still loading when we get destroyed but not saving, then we should cancel
			(loader != null) &&  (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	//   loading
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel(); // If we're still expanding, then cancel expanding
		super.onDestroy();
	}
	
	@Override
	// This method is invoked on the worker thread with a request to process.  Each intent is queued
	//   and handled sequentially
	protected void onHandleIntent(Intent intent) {											// On receiving intents, determines the type and performs that action
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { 												// Loading a playlist...
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is one day (86400000 ms); createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked through three routes because onStartCommand runs on
					// the main thread and may have set any of them while this worker ran.
					if (!cancelled &&														// loadPlaylist() returns a null result when the file was
						((loader == null) || !loader.isCancelled()) &&						//   stale or missing or an error occurred.  A cancelled
						((expander == null) || !expander.isCancelled())) {					//   load is reported as an error instead of a
						if (playlist != null) {												//   "PlaylistNotLoaded" result
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getSharedPlaylist see the new one.
								sharedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Sends the status set by loadPlaylist (STALE or NOT_FOUND, for
							// example) so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) { 										// Expanding a playlist...
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setSharedPlaylist cannot swap the source
				// partway through expanding.
				Playlist source = sharedPlaylist;
				if (source != null) {
					// The id is kept apart from source so error broadcasts still carry it.
					String id = source.id;
					// Missing resource extras default to 0, which getStringArray would reject with
					// an exception.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING instead of writing.
					if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) save = true;
					Playlist playlist = null;
					// A cancel received before this intent is dequeued stops expansion before any
					// work starts; the flag is never reset in this class.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = source.author;
								expander.title = source.title;
								expander.genre = source.genre;
								expander.imageUrl = source.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expanding because a cancel from onStartCommand may arrive
					// during expand().
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {								// Broadcast a result
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// Saving happens only after the EXPANDED broadcast, so listeners see
							// the expanded playlist before SAVED or an error arrives.
							if (save) savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {										// Saving a playlist...
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or an empty filename ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {										// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 					// Loads a playlist from PLS file
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();													// Kept in a member variable so that it can be cancelled
		if (loader != null) {
			try {					
				long nowTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load falls through with a null result and leaves the status as
				// LOADING; a failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long diff = nowTime - loader.timestamp;
					// A zero or negative limit accepts any age; a modification time in the future
					// (diff below zero) counts as stale, as does one older than the limit.
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {	// Check age of the file and only go on if it's new enough
						setStatus(PlaylistStatus.STALE);
						ret = null;
					} else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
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
		return ret;
	}
	
	private void savePlaylist(Playlist playlist, String filename) { 						// Saves the specified playlist to a PLS file
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load, so a later cancel targets the save.
			loader = new Playlist.PlaylistLoader(playlist);										// Kept in a member variable so that it can be cancelled
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {										// Sets the playlist manager's status object and writes the new status to shared
		status = newStatus;																	//   preferences
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously so readers of getStoredStatus in other components
				// see the new value at once.
				editor.commit();
			}
		}
	}	
	
	private void broadcastError(String filename, String id) { 								// Broadcasts a playlist action error via the local broadcaster
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before calling, since it becomes the reason sent with the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(broadcast);
	}
	
}
