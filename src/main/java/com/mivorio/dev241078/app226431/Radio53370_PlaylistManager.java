/*
 * Runs playlist jobs (load a file, expand from string-array resources, save to a file, cancel) as
 * queued service intents, handled one at a time on a worker thread. Each job records its progress
 * through setStatus. setStatus keeps the status both in a field and in private shared preferences,
 * so the static getStatus and is* helpers can read it from other components. Results go out as
 * local broadcasts with a filename and playlist id. The playlist itself stays in the static
 * sharedPlaylist, which EXPAND and SAVE read, so a LOAD or setSharedPlaylist call must come first.
 * CANCEL is acted on in onStartCommand, on the main thread, before it is queued.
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

public class Radio53370_PlaylistManager extends IntentService {

	/**
	 * Holds the last playlist loaded, expanded or set from outside, and outlives any single
	 * service instance because it is static. While it is null, EXPAND ends in ERROR_EXPANDING and
	 * SAVE in ERROR_SAVING.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread. The loader field is used for saving as well as
	 * loading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Holds the status last passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio53370_PlaylistManager() {
		super("Radio53370_PlaylistManager");
	}


	/* package */ static Intent createLoadIntent(Context context, String filename)  {
		// Sets a max age of 0, which makes loadPlaylist skip the staleness check. An intent
		// without this extra falls back to 86400000 ms.
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.LOAD", null, context, Radio53370_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.";
	}

	/* package */ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the persisted status, so callers outside the running service see it too. Returns
		// UNKNOWN when nothing has been stored yet, and valueOf throws if the stored name is not a
		// PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}  
		
		return status;
	}

	/* package */ static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING path below. An IOException from save also ends up there.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// Only this path sends PLAYLIST_SAVED and returns early; every other path ends in
				// the error broadcast.
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistInfoBroadcastIntent = new Intent();    
				playlistInfoBroadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistInfoBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(playlistInfoBroadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/**
	 * Puts the current status name in the ERROR broadcast, so callers must call setStatus first
	 * for the right cause to be reported. The filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();    
		errorBroadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			errorBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		localBroadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * Keeps the field and the persisted STATUS entry in step. commit writes synchronously, so a
	 * getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/* package */static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/* package */static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/* package */static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/* package */static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running gets marked CANCELLED, except while SAVING, so an
		// ongoing save is left alone. A live expander is cancelled in any status.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.LOAD".equals(action)) {
			// loadPlaylist later replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
			// It leaves LOADING in place when the loader was cancelled.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// This check comes before the result is used, so a playlist read just as a CANCEL
				// arrived is dropped and reported as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistInfoBroadcastIntent = new Intent();    
						playlistInfoBroadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistInfoBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers of
						// PLAYLIST_LOADED can fetch it with getSharedPlaylist.
						sharedPlaylist = playlist;
						playlistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
						playlistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(playlistInfoBroadcastIntent);
					}
				} else {
					// Here the result was null because the file was stale, missing or unreadable,
					// and the STATUS extra tells receivers which.
					Intent nullPlaylistInfoBroadcastIntent = new Intent();    
					nullPlaylistInfoBroadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					nullPlaylistInfoBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nullPlaylistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
					nullPlaylistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(nullPlaylistInfoBroadcastIntent);
				}
			} else {
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// Expansion works on a snapshot of the static field, so a setSharedPlaylist call made
			// meanwhile does not change its input.
			Playlist loadedPlaylist = sharedPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is taken before expansion so that error and cancel broadcasts name the
			// playlist that was being expanded.
			String id = loadedPlaylist.id;
			
			// Each extra is a string-array resource id, and a missing extra defaults to 0.
			final int filesResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check, and if the flag is set it then reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			// A CANCEL received before this point stops the job before any resource is read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources resources = getResources(); 
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (expander != null) {
						String[] expandedFiles = resources.getStringArray(filesResId);
						String[] expandedTitles = resources.getStringArray(titlesResId);
						String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
						String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
						
						// Metadata the expander's constructor does not take is copied over, so the
						// built playlist keeps it.
						expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.imageUrl = loadedPlaylist.imageUrl;
						expander.link = loadedPlaylist.link;
						
						Playlist.PlaylistExpander completedPlaylistExpander = expander.expand(expandedFiles,  			
								expandedTitles, 
								expandedDescriptions,
								expandedTrackTypes);
						
						playlist = completedPlaylistExpander.build();
					}
				}			
			}

			// A cancel during expand takes precedence over any built playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) { // redundant, given the check above
					Intent playlistInfoBroadcastIntent = new Intent();    
					playlistInfoBroadcastIntent.setAction("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistInfoBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded version.
					sharedPlaylist = playlist;
					playlistInfoBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(playlistInfoBroadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// If this save fails, the status becomes ERROR_SAVING even though EXPANDED was
					// already broadcast.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
		} 
		else if ("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever sharedPlaylist holds at this moment.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
			savePlaylist(sharedPlaylist, filename);
		} 
		else if ("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for each start request, so a CANCEL takes effect at once
		// instead of waiting behind the queued job. onHandleIntent and loadPlaylist see the flag
		// and the loader and expander states it sets.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226431.Radio53370.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a still-active loader or expander
				// again.
				stopSelf();
			}
		}
				
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns a playlist only when the load is FRESH, and null otherwise, with the status giving
	 * the reason. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist loadedPlaylist = null;
				// The clock is read before load, so time spent loading does not count toward the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// The age is in milliseconds. For example, with maxAgeMillis 86400000 and a
				// timestamp 90000000 ms ago, the age exceeds the limit and the result is STALE. A
				// timestamp in the future gives a negative age, which is also STALE, and a
				// maxAgeMillis of 0 or less skips the check.
				long ageSeconds = currentTimeMillis - loader.timestamp;
				if ((maxAgeMillis > 0) && ((ageSeconds < 0) || (ageSeconds > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only on a fresh load.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

}
