/*
 * Runs playlist work as queued intents on one background worker thread: it loads a playlist file,
 * expands the current playlist from string-array resources, and saves it. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other threads can poll
 * it through getStoredStatus and the is... helpers. Each outcome goes out as a local broadcast
 * named by one of the BROADCAST_ constants. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * before them. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * running loader and expander without waiting in the queue.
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

public class Radio13802_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.mivorio.dev241078.app226431";
	
	/**
	 * Preferences file in which setStatus writes the STATUS_KEY entry that getStoredStatus reads
	 * back.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Radio13802.PlaylistManager";

	/**
	 * Action and broadcast names share this prefix, and getActionPrefix exposes it so receivers
	 * can match on it.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio13802.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys are built from PACKAGE_NAME plus ".PlaylistManager.extra.", so unlike actions and
	 * broadcasts they do not start with ACTION_PREFIX.
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long value; zero or less turns off the staleness check in loadPlaylist, and when the extra
	 * is absent onHandleIntent uses one day (86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value setStatus wrote to preferences, and is the status name the broadcasts
	 * carry.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after loading and before expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio13802_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Radio13802_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio13802_PlaylistManager.ACTION_LOAD, null, context,
        		Radio13802_PlaylistManager.class);
        i.putExtra(Radio13802_PlaylistManager.EXTRA_FILENAME, filename);
        // ask the manager to load the playlist without checking its age
		i.putExtra(Radio13802_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// might be out of date if called from a different thread than the
	// one running this service; just be glad we are not doing locking
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when there are no preferences or no status has been written yet;
		// otherwise valueOf parses the stored enum name.
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	// might be out of date if called from a different thread than the
	// one running this service
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	// might be out of date if called from a different thread than the
	// one running this service
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStoredStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	// might be out of date if called from a different thread than the
	// one running this service
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStoredStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any running work; a playlist being saved is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// This method runs synchronously on the thread spawned by the intent service
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;			// ignore empty intent
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so pollers see the request as soon
			// as the worker picks it up.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get parameters; the maximum age defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				
			// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
			// that carries no filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND, ERROR_LOADING or
			// CANCELLED_LOADING).
			Playlist newPlaylist = loadPlaylist(filename, maxAge);

			// Cancellation can come from the CANCEL flag, the loader, or an expander left over
			// from an earlier EXPAND, and any of them turns the result into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||  
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null playlist covers stale, missing and unreadable files; the NOT_LOADED broadcast
			// carries the status so receivers can tell these apart.
			if (newPlaylist != null) {
				broadcastPlaylistLoaded(filename, newPlaylist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist a previous load or expansion stored; without one it
			// fails with ERROR_EXPANDING.
			Playlist basicPlaylist = Radio13802_PlaylistManager.getCurrentPlaylist();
			if (basicPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			// Kept because the expanded playlist replaces the current one, and error and expanded
			// broadcasts report the old id.
			String oldPlaylistId = basicPlaylist.id;
			// Each array id must be supplied; a missing extra gives 0, and
			// Resources.getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving whatever the extra says; a null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(filename) &&
					intent.getBooleanExtra(Radio13802_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the basic playlist's id and title, and the lines
					// below copy its other metadata.
					expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(typesResId);
						
						expander.author = basicPlaylist.author;
						expander.description = basicPlaylist.description;
						expander.imageUrl = basicPlaylist.imageUrl;
						expander.link = basicPlaylist.link;
						// The four arrays are passed as parallel lists of files, titles,
						// descriptions and track types, and build produces the new playlist.
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives during expand is caught here, after the work, and reported
			// with the old playlist id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (newPlaylist != null) {
				// EXPANDED is stored before AudioService is notified and the broadcast is sent; a
				// following save then moves the status on to SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				// let the audio service know the playlist has been expanded
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					broadcastPlaylistExpanded(oldPlaylistId, newPlaylist, filename);
				}
				if (saveAfterExpansion) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist basicPlaylist = Radio13802_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(basicPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled by onStartCommand
		}
	}
	
	// This method runs synchronously on the thread spawned by the intent service
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// the playlist is stale when a positive maximum age is given
				// and its age is negative or beyond that maximum
				long age = now - loader.timestamp;
				boolean stale = (maxAge > 0) && (age < 0 || age > maxAge);
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about fresh loads, not stale or failed ones.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// This method runs synchronously on the thread spawned by the intent service
	private void savePlaylist(Playlist basicPlaylist, String filename) {
		if (basicPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it, and it replaces the loader field, so
			// onStartCommand would flag this save loader on a CANCEL.
			loader = new Playlist.PlaylistLoader(basicPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent i = new Intent();
		i.setAction(Radio13802_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The stored status tells receivers which step failed or was cancelled; filename and
		// playlist id are added only when known.
		i.putExtra(Radio13802_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Radio13802_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (oldPlaylistId != null) {
			i.putExtra(Radio13802_PlaylistManager.EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		Intent i = new Intent();
		i.setAction(Radio13802_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist is stored before sending, so receivers calling getCurrentPlaylist already
		// see the new one.
		Radio13802_PlaylistManager.setCurrentPlaylist(newPlaylist);
		i.putExtra(Radio13802_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio13802_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(Radio13802_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(Radio13802_PlaylistManager.EXTRA_STATUS, status.name());
		i.putExtra(Radio13802_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(String oldPlaylistId, Playlist newPlaylist, String filename) {
		Intent i = new Intent();
		i.setAction(Radio13802_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// As in broadcastPlaylistLoaded, currentPlaylist is replaced before receivers run; the
		// filename parameter is not put into this broadcast.
		Radio13802_PlaylistManager.setCurrentPlaylist(newPlaylist);
		i.putExtra(Radio13802_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Radio13802_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(Radio13802_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the new status is in preferences before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio13802_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it reaches work the
				// worker thread is already doing.
				cancelled = true;
				// interrupt loading immediately
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel expansion as well
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again; super still queues the CANCEL
				// intent, whose branch in onHandleIntent does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
