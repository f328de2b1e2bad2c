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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread. A
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a job already running.
 */
public class Radio13801_PlaylistManager extends IntentService {

	/**
	 * Holds the last status of the PlaylistManager, the value is also stored
	 * in the shared preferences.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used by the service to load a playlist from 'disk' and to persist a
	 * playlist to 'disk'
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;

	/**
	 * Used by the service to expand a playlist from the string array
	 * resources
	 */
	volatile private Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel action arrives, checked before a load or an expand
	 * result is broadcast.
	 */
	volatile private boolean cancelRequested;

	/**
	 * Sends the service's broadcast messages back to the main application.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The last Playlist that was loaded or expanded by the service.
	 */
	private static Playlist lastPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.LOAD",
				null, context, Radio13801_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of zero turns the staleness check in loadPlaylist off, so a load started here
		// accepts a saved playlist of any age.
		final long maxAge = 0;
		intent.putExtra(
				"com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		return intent;

	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.";
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Read the status stored in the preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String filename = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager";

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				filename, Context.MODE_PRIVATE);
		// Reads back what setStatus writes. valueOf throws if the stored name no longer matches a
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The static field outlives the service instance, so callers can read it after the service has
	 * stopped.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		Radio13801_PlaylistManager.lastPlaylist = playlist;
	}


	public static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";

	// Playlist expansion extras
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name passed here is given to the worker thread.
	 */
	public Radio13801_PlaylistManager() {
		super("Radio13801_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Check that the this is not an in-progress save operation
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio13801_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Send the cancel straight to the service
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every action, CANCEL included, is still queued to onHandleIntent. CANCEL does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000. It applies only when the intent carries no
				// max age extra.
				final long DEFAULT_MAX_AGE = 86400000; // Max age = 24hrs (ms)
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Service may have been cancelled while we were loading the playlist
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled()))
					{
						// Cancelled, set the status and report it as an error,
						// nothing is saved
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// cancelRequested is never reset, so after one cancel every later LOAD on
						// this instance reports CANCELLED_LOADING.
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Only override lastPlaylist if the new data was
							// successfully loaded
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(Radio13801_PlaylistManager.ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Ensure that we're talking about the latest and
								// greatest loaded playlist
								lastPlaylist = playlist;
								// Setup some extras so we know which file or
								// playlist has been loaded
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// Playlist wasn't loaded for some reason, broadcast a message
							// to update the client's status. Include the last
							// filename we tried loading.
							Intent i = new Intent();
							i.setAction(Radio13801_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status was set by loadPlaylist, e.g. STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand
				Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					// Keep a reference to the last playlist's id so that we can
					// send it if the expander fails
					String lastPlaylistId = sourcePlaylist.id;
					// A zero resource id is not a valid resource, so getStringArray would throw if
					// an extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						// Cancelled, set the status and report it as an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create a new playlist expander
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (playlistExpander != null) {
								// Read the string arrays for the files, titles,
								// descriptions and track types
								String[] fileUrls = resources
										.getStringArray(filesResId);
								String[] fileTitles = resources
										.getStringArray(titlesResId);
								String[] fileDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] fileTrackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.title = sourcePlaylist.title;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.genre = sourcePlaylist.genre;
								// Now expand the tracks into a new playlist
								playlist = playlistExpander.expand(fileUrls,
										fileTitles, fileDescriptions, fileTrackTypes).build();
							}
						}
					}

					// Service may have been cancelled while we were expanding the playlist
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed, not the source one.
							AudioService.onPlaylistExpanded(playlist);
							// Only override lastPlaylist if the new data was
							// successfully loaded
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(Radio13801_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Ensure that we're talking about the latest and
								// greatest loaded playlist
								lastPlaylist = playlist;
								// Setup some extras so we know which
								// playlist has been expanded
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Runs only after the EXPANDED broadcast, so clients hear of the
								// expansion before the save result.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, lastPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds now. When it is null this ends in
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
		}
	}

	/**
	 * Saves the playlist to disk
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Saving may take some time, flag the status before starting
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// Looks like we saved ok
				setStatus(PlaylistStatus.SAVED);
				// Broadcast saved message so that clients know that they
				// can load in the new playlist
				Intent i = new Intent();
				i.setAction(Radio13801_PlaylistManager.ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current status is always included. The filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Radio13801_PlaylistManager.ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);

	}

	/**
	 * Loads the playlist from disk
	 * 
	 * @return Playlist, or null if it was not loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check the age of the loaded playlist
					long age = now - playlistLoader.timestamp;
					// A negative age means a timestamp ahead of the clock, and it is treated as
					// stale. With maxAge 86400000, a file 90000000 ms old is stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Looks like we loaded ok
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Updates the status field and the preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String filename = "com.mivorio.dev241078.app226431.Radio13801.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Helper method for easy status access
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method for easy status access
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method for easy status access
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
}
