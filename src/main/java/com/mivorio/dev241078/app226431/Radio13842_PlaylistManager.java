/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread in response to
 * action intents, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences named by TAG, so the
 * static helpers such as readStatus and isLoading can check progress from any ContextWrapper. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE read, so a load or a setCurrentPlaylist call must come first. Cancel requests arrive
 * through onStartCommand on the main thread and set flags that the worker checks after a load or
 * an expand returns.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Radio13842_PlaylistManager extends IntentService {
    private static final String TAG = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager";

	/**
	 * Request actions are prefixed with TAG to keep them distinct from other intents.
	 * ACTION_CANCEL is acted on in onStartCommand, not in the worker queue.
	 */
	public static final String ACTION_LOAD = ""+TAG+".action.LOAD",
			ACTION_SAVE = ""+TAG+".action.SAVE",
			ACTION_EXPAND = ""+TAG+".action.EXPAND",
			ACTION_CANCEL = ""+TAG+".action.CANCEL";

	/**
	 * Broadcast actions use the same TAG prefix as the request actions. They are private, so
	 * outside code can match them only through getPrefix.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ""+TAG+".broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = ""+TAG+".broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = ""+TAG+".broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED = ""+TAG+".broadcast.PLAYLIST_SAVED",
			ACTION_ERROR = ""+TAG+".broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
			EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key of the persisted status entry inside the SharedPreferences file named TAG.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The field is static, so the playlist outlives this service instance between jobs.
	 * ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Every action and broadcast action string in this class starts with this value, so a receiver
	 * can match all of them by prefix.
	 */
	public static String getPrefix() {
		return TAG+".";
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio13842_PlaylistManager() {
		super("Radio13842_PlaylistManager");
	}
	
	/**
	 * Sets max age to 0, which loadPlaylist treats as accepting a playlist of any age. Without
	 * this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio13842_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Radio13842_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio13842_PlaylistManager.currentPlaylist = currentPlaylist;
	}	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored constant
	 * name back through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defaultStatus;

		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultStatus.name()));
		}
		
		return result;
	}
	
	/**
	 * Uses commit rather than apply, so the value is written before this returns and a readStatus
	 * from another component right afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException, and each case
	 * except cancel leaves its own status. On success it sets FRESH and passes the playlist to
	 * AudioService before returning it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Age is measured from the moment just before loading to the loader's timestamp.
				// Example: with a max age of 86,400,000 ms (one day) and a timestamp two days old,
				// ageMillis is 172,800,000, which exceeds the limit, so the result is STALE.
				long ageMillis = loadTime - loader.timestamp;
				
				// A max age of 0 or less accepts a playlist of any age
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in the error branch.
	 * On an IOException the status stays SAVING until the final check sets ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean result = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					result = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast an intent so the UI knows it can do things
					// with the filename
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * EXTRA_STATUS takes the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcaster is ready for every job.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled by
		// setting its state directly, and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() ||
						expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra present, a playlist older than DateUtils.DAY_IN_MILLIS (86,400,000
				// ms) is rejected as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// This check runs after loadPlaylist returns, so a cancel that arrives during
					// the load discards even a successful result and reports CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status extra holds STALE, NOT_FOUND, ERROR_LOADING or the earlier
						// LOADING value, which lets receivers tell why no playlist arrived.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(broadcast);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// An expand needs an already loaded playlist. Without one it ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				final Playlist oldPlaylist = currentPlaylist; 
				
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					Playlist playlist = null;

					// Missing ids default to 0, which is not a valid resource id, so all four
					// array resources must be supplied. The arrays are read as parallel lists.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty output filename turns saving off. A null one still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(outputFilename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Resources resources;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null &&
							(resources = getResources()) != null) {
						// The expanded playlist keeps the old playlist's id, title, author,
						// description, image URL and link, and takes its tracks from the four
						// arrays.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesRes),
									titles = resources.getStringArray(titlesRes),
									descriptions = resources.getStringArray(descriptionsRes),
									trackTypes = resources.getStringArray(trackTypesRes);
							
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.link = oldPlaylist.link;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// A cancel during expand discards any built playlist and reports the old
					// playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    	        cancelled = true;
    	        
    			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null) expander.cancel();
    			
        		stopSelf();
    		}
    	}
		
        return super.onStartCommand(intent, flags, startId);
    }	
}
