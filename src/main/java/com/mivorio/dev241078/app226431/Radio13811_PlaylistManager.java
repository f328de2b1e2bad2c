/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. All action and broadcast names start with
 * getActionPrefix(), and onHandleIntent sends each request to loadPlaylist, the inline expansion
 * step or savePlaylist. Each step records a PlaylistStatus through setStatus, which keeps it both
 * in a volatile field and in private shared preferences that the static query methods read. The
 * current playlist lives in a static field: a successful load or expansion sets it, and expand and
 * save read it. A cancel intent is caught in onStartCommand on the main thread, so it can stop
 * work the worker thread is still doing.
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

public class Radio13811_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service. Because expand and save read it, they need an
	 * earlier load, an expansion or a call to setCurrentPlaylist.
	 */
	private static Playlist playlist;
	private LocalBroadcastManager lbm;
	/**
	 * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared here. Once it is set, every
	 * later load on this instance is reported as cancelled, and every later expand stops before it
	 * starts.
	 */
	private volatile boolean cancelled;
	
	public Radio13811_PlaylistManager() {
		// The simple class name becomes the name of the IntentService worker thread.
		super(Radio13811_PlaylistManager.class.getSimpleName());
	} 

	private static final String ACTION_LOAD 
	= buildName("action.LOAD");
	private static final String EXTRA_FILENAME 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECS 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before it widens to
	 * long; it is used only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	static Intent createLoadIntent(Context context, 
	String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, 
		null, context, 
		Radio13811_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so these intents accept a
		// saved playlist of any age and the default above never applies to them.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
		0L);
		return(loadIntent);
	}

	private static final String BROADCAST_ERROR 
	= buildName("broadcast.ERROR");

	private static final String BROADCAST_PLAYLIST_LOADED = 
	buildName("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	buildName("broadcast.PLAYLIST_NOT_LOADED");	
	private static final String EXTRA_STATUS 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_SAVE 
	= buildName("action.SAVE");

	private static final String BROADCAST_PLAYLIST_SAVED = 
	buildName("broadcast.PLAYLIST_SAVED");

	private static final String ACTION_EXPAND 
	= buildName("action.EXPAND");
	private static final String EXTRA_FILES_RES_ID 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";		

	private static final String EXTRA_SAVE_AFTER_EXPANDING 
	= "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED 
	= buildName("broadcast.PLAYLIST_EXPANDED");

	private static final String ACTION_CANCEL 
	= buildName("action.CANCEL");

	/**
	 * Returns the playlist only when loading succeeds and the file is not stale, otherwise null.
	 * Every outcome except cancellation sets a status, and a fresh playlist is handed to
	 * AudioService before it is returned.
	 */
	private Playlist loadPlaylist(String filename, 
	long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Stored in the field before loading so that onStartCommand or onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, so time spent reading the file does
				// not count toward staleness.
				long loadStartTime = 
				System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null; a failed open sets ERROR_LOADING, and a
				// cancelled one is reported by onHandleIntent.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(loadedPlaylist);
				}
				// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before the load
				// started, age is 90,000,000 and the playlist is STALE. A stamp later than the
				// load start gives a negative age, which is also STALE.
				long age = loadStartTime - 
				loader.timestamp;
				if ((maxAgeMillisecs > 0) && 
				((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					loadedPlaylist = null;
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to keep NOT_FOUND distinct from ERROR_LOADING.
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				loadedPlaylist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(loadedPlaylist);
	}

	// Action and broadcast names share the action prefix.
	private static String buildName(String suffix) {
		return(getActionPrefix() + suffix);
	}

	/**
	 * onStartCommand compares against a literal copy of this prefix plus action.CANCEL, so a
	 * change here must be repeated there.
	 */
	public static String getActionPrefix() {
		return("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.");
	}

	private static final String PRIVATE_PREFS = 
	"com.mivorio.dev241078.app226431.Radio13811.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Reads the persisted status, so any component can query it without a reference to the
	 * service; it returns UNKNOWN when nothing is stored. The stored text goes back through
	 * valueOf, so it must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.
		getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS, 
			PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return(result);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio13811_PlaylistManager.playlist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException sets ERROR_SAVING and sends the error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist p, 
	String playlistFilename) {
		if ((p == null) || (playlistFilename == null) ||
		"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field; onDestroy does not cancel the loader while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_SAVED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(EXTRA_FILENAME, 
				playlistFilename);
				lbm.sendBroadcast(response);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	private void broadcastError(String playlistFilename, 
	String expandedPlaylistId) {
		// Carries the current status name, and adds the filename and playlist id only when they
		// are non-null.
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR); 
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			response.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (expandedPlaylistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, 
			expandedPlaylistId);
		}
		lbm.sendBroadcast(response);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is also persisted so that other components can query it.
		SharedPreferences prefs = getSharedPreferences(
		PRIVATE_PREFS, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor prefsEditor = 
		prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(PREF_STATUS, 
			newStatus.name());
			// commit writes synchronously, so a getStatus call made right after this one sees the
			// new value.
			prefsEditor.commit();
		}
	}

	static Playlist getCurrentPlaylist() { return(playlist); }

	static boolean isExpanding(ContextWrapper wrapper) {
		return(getStatus(wrapper) == 
		PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || 
		(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || 
		(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome is reported through this manager, and onCreate runs before any intent is
		// handled.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we're saving, don't allow cancelling, but
		// if we're loading, just cancel the load process.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || 
			loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled in any state, including SAVING.
		if ((expander != null) && (expander.isRunning() || 
		expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is missing; intents from
				// createLoadIntent carry 0.
				long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 
				DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename is treated as ERROR_LOADING without trying to load.
				if ((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, 
					maxAgeMillisecs);
					// only report the result if nothing was cancelled
					if (!cancelled && ((loader == null) || 
					!loader.isCancelled()) && 
					((expander == null) || 
					!expander.isCancelled())) {
						if (p != null) {
							// we loaded the playlist
							if (p != null) {
								Intent response = 
								new Intent();
								response.setAction(
								BROADCAST_PLAYLIST_LOADED);
								response.addCategory(
								Intent.CATEGORY_DEFAULT);
								playlist = p;
								response.putExtra(
								EXTRA_FILENAME, 
								filename);
								response.putExtra(
								EXTRA_PLAYLIST_ID, 
								p.id);
								lbm.sendBroadcast(response);
							}
						} else {
							Intent response = 
							new Intent();
							// The status extra tells receivers why the load failed: STALE,
							// NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(
							Intent.CATEGORY_DEFAULT);
							response.putExtra(
							EXTRA_STATUS, 
							status.name());
							response.putExtra(
							EXTRA_FILENAME, 
							filename);
							lbm.sendBroadcast(response);
						}
					} else {
						// Reached when the cancel flag is set or the loader or expander is
						// cancelled. A cancelled load is reported as CANCELLED_LOADING through the
						// error broadcast, not as NOT_LOADED.
						setStatus(PlaylistStatus.
						CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.
					ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the static current playlist, so without one it fails at once
				// with ERROR_EXPANDING.
				Playlist p = playlist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = p.id;
				// Each id defaults to 0 when absent. All four are read with getStringArray, so
				// each must name a string-array resource.
				int filesResId = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
				EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(
				EXTRA_FILENAME);
				// A null filename also passes the empty-string test; savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpand = ((!"".equals(playlistFilename)) 
				&& intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false)
				);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// Published in the field before expanding so that a cancel arriving
							// meanwhile can reach it. It is built from the current playlist's id
							// and title, and copies its author, link, description and image URL.
							expander = new Playlist.PlaylistExpander(
							p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(
								filesResId);
								String[] titles = res.getStringArray(
								titlesResId);
								String[] descriptions = res.getStringArray(
								descriptionsResId);
								String[] trackTypes = res.getStringArray(
								trackTypesResId);
								expander.author = 
								p.author;
								expander.link = 
								p.link;
								expander.description = 
								p.description;
								expander.imageUrl = 
								p.imageUrl;
								expandedPlaylist = 
								expander.expand(files, 
								titles, 
								descriptions, 
								trackTypes).
								build();
							}
						}
					}
				}
				// Cancellation takes precedence even if expand returned a playlist.
				if ((expander != null) && expander.isCancelled()) { 
					// we cancelled the expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; then the static playlist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent response = new Intent();
						response.setAction(
						BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(
						Intent.CATEGORY_DEFAULT);
						playlist = expandedPlaylist;
						response.putExtra(
						EXTRA_PLAYLIST_ID, 
						expandedPlaylist.id);
						lbm.sendBroadcast(response);
					}
					// The save runs inline on the same worker thread, so its SAVING and SAVED
					// statuses follow EXPANDED.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
				EXTRA_FILENAME);
				// Saves the static current playlist; if none has been set it is null, which ends
				// in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, 
	int startId) {
		if (intent != null) {
			if (("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.action.CANCEL".
			equals(intent.getAction()))) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the service to stop, after which onDestroy repeats the
				// cancellation.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, 
		startId));
	}
}
