/*
 * Runs playlist jobs on the IntentService worker thread. A load intent reads a playlist file and
 * checks its age, an expand intent builds a full playlist from the held compact one plus four
 * string-array resources, and a save intent writes the held playlist to a file. Each step records
 * its PlaylistStatus in the volatile field and in a private SharedPreferences file, so the static
 * is* helpers can read progress from any ContextWrapper. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist links the steps:
 * load and expand store into it, and expand and save read from it, so expand and save need an
 * earlier load or a setCurrentPlaylist call.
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

public class Radio53359_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by the four action strings; getActionPrefix returns it so callers can match
	 * this service's actions.
	 */
	private static final String ACTION_BASE_PLAYLIST_MANAGER = "com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE_PLAYLIST_MANAGER + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE_PLAYLIST_MANAGER + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE_PLAYLIST_MANAGER + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE_PLAYLIST_MANAGER + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_BASE_PLAYLIST_MANAGER = "com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_PLAYLIST_MANAGER + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_PLAYLIST_MANAGER + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_PLAYLIST_MANAGER + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_PLAYLIST_MANAGER + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = BROADCAST_BASE_PLAYLIST_MANAGER + "ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev241078.app226431.Radio53359.PlaylistManager";  // shared preferences file
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a load intent has no max-age
	 * extra; createLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by setStatus on the worker thread and read on the main thread in onDestroy; volatile
	 * so that thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are kept in fields rather than locals so onStartCommand and onDestroy,
	 * on the main thread, can reach the job the worker thread is running and cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a cancel intent; load checks it after its work and expand checks it before, and
     * either way the job then ends in an ERROR broadcast instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and a later expand or save intent
     * still finds it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcast = null;

    public Radio53359_PlaylistManager() {
		super("Radio53359_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE_PLAYLIST_MANAGER;
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio53359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * These checks read the persisted status, not the live field, so they work from other
	 * components while the service runs or after it has stopped; a status left over from an
	 * earlier run still counts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise the stored name goes back through
	 * valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read the status saved in SharedPreferences
    	SharedPreferences stateSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (stateSettings != null && stateSettings.contains(SP_KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(stateSettings.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once the service has a Context, because every broadcast below is sent through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, so a loader created by
		// savePlaylist keeps running; a load job is stopped by writing CANCELLED into its state.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as the intent arrives, before it reaches the worker queue, so a
    	// cancel can reach the job onHandleIntent is running now; super still queues the cancel
    	// intent, but no branch there matches it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
        	// Stopping the service leads to onDestroy, which cancels any loader or expander still
        	// pending or running.
        	stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so readers see LOADING even for a request that
				// fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; the 0 put by
				// createLoadIntent disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// A result broadcast goes out only if nothing cancelled the load; any cancel
					// flag turns the outcome into CANCELLED_LOADING with an ERROR broadcast, even
					// when a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// send resulting playlist (or not) to listener
						if (playlist != null) {
							if (playlist != null) {
								// broadcast the loaded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the one that later expand and save
								// intents work on; only its id travels in the broadcast.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, STALE, NOT_FOUND or
							// ERROR_LOADING, so a receiver can tell an old file from a missing or
							// broken one.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// A null or empty filename counts as a load error without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist held from an earlier load or setCurrentPlaylist; with
				// none, the job ends at ERROR_EXPANDING with an error broadcast that has no
				// filename or id.
				final Playlist compactPlaylist = currentPlaylist;
				if (compactPlaylist != null) {
					String expandedPlaylistId = compactPlaylist.id;
					// The four array resource ids must come in the intent; a missing extra gives
					// 0, which getStringArray rejects with Resources.NotFoundException.
					int compactFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int compactTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int compactDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int compactTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the filename is not empty and the extra is true; a
					// null filename passes this test, but savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel that came in before this point ends the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a cancel on the main thread
							// can stop it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(compactFilesResId);
								String[] titles = resources.getStringArray(compactTitlesResId);
								String[] descriptions = resources.getStringArray(compactDescriptionsResId);
								String[] trackTypes = resources.getStringArray(compactTrackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = compactPlaylist.description;
								expander.author = compactPlaylist.author;
								expander.imageUrl = compactPlaylist.imageUrl;
								expander.copyright = compactPlaylist.copyright;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled during the run throws away any result and reports
					// CANCELLED_EXPANDING; otherwise a null playlist means expanding failed.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed here, not the compact one.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// broadcast the expanded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the compact one, so a later save
								// or expand uses it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Runs in the same worker call, so the status moves from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING, and a SAVED or
								// ERROR broadcast follows the EXPANDED one.
								savePlaylist(playlist, expandedPlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held; with none, or with no filename, the status
				// becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Needs a playlist and a non-empty filename; a missing input or an IOException from the write
	 * falls through to ERROR_SAVING and an ERROR broadcast with the filename, while success
	 * returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field; onDestroy leaves it running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// save locally
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				localBroadcast.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Sends the status field as it is at send time, plus the filename and id when given, so
	 * callers call setStatus first.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only if it loaded and is fresh enough; otherwise returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader returns null and leaves the
	 * status at LOADING; a failed loader returns null with status ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long nowTimestamp = System.currentTimeMillis();  // before loading the playlist
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Age is measured from the time read before loading, so the load's own
					// duration is not counted; with the loader's timestamp at 1,000 and now at
					// 61,000 the age is 60,000 ms.
					final long downloadAgeMillisecs = nowTimestamp - playlistLoader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less accepts any age, and
					// otherwise the age must lie in 0..maxAge; a future timestamp gives a negative
					// age and counts as STALE, as does an age of 90,000,000 against the one-day
					// default.
					if (maxAgeMillisecs <= 0 || downloadAgeMillisecs >= 0 && downloadAgeMillisecs <= maxAgeMillisecs) {
						final Playlist playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					// Only a failed load that was not cancelled counts as an error; a cancelled
					// one leaves the status at LOADING, and onHandleIntent then records
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
    			// Caught before IOException, its supertype, so a missing file is reported as
    			// NOT_FOUND and not as a read error.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
    			// FileNotFoundException already handled
				ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Sets the field first, then writes the name with a synchronous commit, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences stateSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static accessors that let other components read the playlist this service last loaded or
	 * expanded, or set one in advance for an expand or save intent.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio53359_PlaylistManager.currentPlaylist = playlist;
	}
	
}
