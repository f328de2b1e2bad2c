/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts. Each status change is also written to a private
 * SharedPreferences file, so other components can poll progress through the static readers. The
 * last loaded or expanded playlist is kept in a static field that later EXPAND and SAVE intents
 * work on, so those need a prior successful LOAD or a call to setLastPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, which sets flags that the worker checks after loading and
 * before expanding.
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

public class Radio13840_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names; the extras use the separate EXTRA_PREFIX, which
	 * lacks the "Radio13840." part.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app226431.Radio13840.PlaylistManager.";

	// broadcasts
	// Broadcast to report status change
	public static final String BROADCAST_PREFIX = "broadcast.";
	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name current when sent, and carry
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are non-null.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// actions
	// Load playlist with filename in EXTRA_FILENAME; EXTRA_MAX_AGE is
	// optional, if missing use default age (24 hours); 0 disables the age check
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Expand m_lastPlaylist from the resource arrays in EXTRA_FILES_RES_ID,
	// EXTRA_TITLES_RES_ID, EXTRA_DESCR_RES_ID and EXTRA_TRACK_TYPES_RES_ID;
	// if EXTRA_SAVE_AFTER_EXPANDING is set, playlist will be saved to
	// EXTRA_FILENAME after expanding
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Save m_lastPlaylist if it exists to file in EXTRA_FILENAME
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Cancel running work; handled in onStartCommand
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// extras
	public static final String EXTRA_PREFIX = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";

	// status name reported with error broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// filename to load/save playlist
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// id of the playlist
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// resource id for files array
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	// resource id for titles array
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	// resource id for descriptions array
	public static final String EXTRA_DESCR_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	// resource id for track types array
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// maximum age of the saved playlist in milliseconds
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// if true, playlist is saved after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// shared prefs
	private static final String PREFS_FILE = "com.mivorio.dev241078.app226431.Radio13840.PlaylistManager";
	// names for the preference keys
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives single intents and service instances within the process; a successful
	 * LOAD, a successful EXPAND and setLastPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist m_lastPlaylist;
	private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L; // 24 hours

	/**
	 * The volatile fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	private volatile boolean m_isCancelled;
	private LocalBroadcastManager m_broadcastManager;

	public Radio13840_PlaylistManager() {
		super("Radio13840_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio13840_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file is not
	 * too old; otherwise it returns null and leaves the reason in m_status (STALE, ERROR_LOADING
	 * or NOT_FOUND), or leaves LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// request and not from after a slow load.
				long currentTime = System.currentTimeMillis();
				m_loader.load(this, filename);
				if (!m_loader.isCancelled() && !m_loader.isFailed()) {
					// check age of the saved playlist
					boolean older = false;
					if (maxAge > 0L) {
						// With the default max age of 86,400,000 ms, a file stamped 25 hours ago
						// has an age of 90,000,000 and is STALE; a timestamp in the future gives a
						// negative age and is also STALE.
						long playlistAge = currentTime - m_loader.timestamp;
						if (playlistAge < 0L || playlistAge > maxAge) {
							older = true;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!older) {
						playlist = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (m_loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Returns UNKNOWN when no status was ever stored; valueOf throws
			// IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLastPlaylist(Playlist playlist) {
		m_lastPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. Bad input or an IOException sets ERROR_SAVING and sends an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final int SAVED = 1;
		int performed = SAVED;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A save-mode loader replaces m_loader, so a CANCEL during the save marks this loader;
			// onDestroy leaves it alone while status is SAVING.
			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader != null) {
				try {
					m_loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);

					m_broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					performed = 0;
					e.printStackTrace();
				}
			}
		} else {
			performed = 0;
		}
		if (performed != SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads m_status for EXTRA_STATUS, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		m_broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, and every broadcast path depends on it.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left as it is while a save is in progress; in any other status, a pending
		// or running loader is marked CANCELLED.
		if (m_status != PlaylistStatus.SAVING) {
			if (m_loader != null && (m_loader.isPending() || m_loader.isRunning())) {
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (m_expander != null) {
			if (m_expander.isPending() || m_expander.isRunning()) {
				m_expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and picks the branch from the intent
	 * action; unknown actions do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours; 0 or a negative value skips the age check,
				// because loadPlaylist checks only when maxAge > 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// a playlist was read.
				if (m_isCancelled || (m_loader != null && m_loader.isCancelled()) || (m_expander != null && m_expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The last playlist is replaced only by a load that succeeded and was
							// not cancelled.
							m_lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							m_broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, m_status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						m_broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last playlist, so without one it ends in ERROR_EXPANDING
				// with neither filename nor id.
				Playlist playlist = m_lastPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlist_id = playlist.id;
					// Each of the four ids must name a string-array resource; a missing extra
					// gives 0, which Resources.getStringArray rejects with NotFoundException.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCR_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (m_isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// A new expander for each request, kept in the field so CANCEL and
								// onDestroy can stop it; it takes the source playlist's metadata.
								m_expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (m_expander != null) {
									final String[] files = res.getStringArray(files_res_id);
									final String[] titles = res.getStringArray(titles_res_id);
									final String[] descriptions = res.getStringArray(descriptions_res_id);
									final String[] track_types = res.getStringArray(track_types_res_id);
									m_expander.author = playlist.author;
									m_expander.imageUrl = playlist.imageUrl;
									m_expander.description = playlist.description;
									m_expander.link = playlist.link;
									expandedPlaylist = m_expander.expand(files, titles, descriptions, track_types).build();
								}
							}
						}
					}
					// A cancel of the expander takes priority over any result it built.
					if (m_expander != null && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist becomes the last one, so later SAVE and EXPAND
							// intents use it.
							m_lastPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							m_broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, and its SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist was loaded, savePlaylist gets null and reports ERROR_SAVING.
				savePlaylist(m_lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The intent is still passed to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				m_isCancelled = true;
				if (m_loader != null) {
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (m_expander != null) {
					m_expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and commits synchronously, so a readStatus call from another component
	 * sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				// persist value immediately
				ed.commit();
			}
		}
	}

	static Playlist getLastPlaylist() {
		return m_lastPlaylist;
	}

	/**
	 * The static checks read the stored status, not m_status, so they work without a service
	 * instance; they return the last status written, which stays stored after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
