/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is written synchronously to a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding helpers can
 * answer from any component without a running service. The loaded or expanded playlist is kept in
 * a static field; EXPAND and SAVE read that field, so a LOAD normally has to come first. A CANCEL
 * intent works through onStartCommand on the main thread, and sets the volatile flags and cancel
 * states that the worker thread checks after loading or expanding.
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

public class Radio53378_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty;
	 * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * copy it into their STATUS extra, so each caller sets the status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared here, so for the rest of
	 * this instance every later LOAD or EXPAND reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio53378_PlaylistManager()
	{
		super("Radio53378_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as no limit, so a playlist loaded through
	 * this intent is never reported STALE.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio53378_PlaylistManager.class);
		result.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns null after setting ERROR_LOADING, STALE or NOT_FOUND. On success it sets FRESH and
	 * hands the playlist to AudioService, and the caller then makes it current and broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgePlaylist)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		Playlist playlist = null;
		try
		{
			// The time is taken before the load, so the time spent loading is not counted in the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with max age 86400000 and a timestamp 90000000 ms before now, age > max
			// gives STALE. A timestamp in the future gives a negative age, which is also stale.
			long ageMillis = now - loader.timestamp;
			boolean isCurrent;
			// A non-positive max age accepts a playlist of any age
			if (maxAgePlaylist > 0 && (ageMillis < 0 || ageMillis > maxAgePlaylist))
			{
				isCurrent = false;
			}
			else
			{
				isCurrent = true;
			}
			if (!isCurrent)
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app226431." + "Radio53378" + ".PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
	 * Success gives SAVED plus a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through the shared loader field. onDestroy leaves the loader alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);

		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Each of the filename and id extras is added only when it is non-null; the STATUS extra comes
	 * from the current field.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus from any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus storedStatus = readStatus(context);
		return (storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus storedStatus = readStatus(context);
		// EXPANDING counts as loading here, and in isSaving as saving too.
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus storedStatus = readStatus(context);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Each broadcast goes through this manager, so onCreate has to run before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only when it is pending or running and the service is not
		// in SAVING status. A running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		Intent broadcastIntent;
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default is one day, because 24 × 60 × 60 × 1000 =
			// 86400000 ms. buildLoadIntent always sets 0 instead.
			final long maxAgePlaylist = intent.getLongExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
				// Cancellation is checked after the load and takes precedence over its result, so
				// a playlist that finished loading just before a cancel never becomes current.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						loadedBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
						loadedBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadedBroadcastIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null. Its STATUS extra carries the STALE,
				// NOT_FOUND or ERROR_LOADING value that loadPlaylist set.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			// A null or empty filename is treated as a load error.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			// Expands the playlist that an earlier LOAD made current. If there is none, the result
			// is ERROR_EXPANDING with no playlist id.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist != null)
			{
				playlistId = playlist.id;
				// The resource ids default to 0, but each must name a string-array resource,
				// because getStringArray throws Resources.NotFoundException otherwise.
				final int filesResourceId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME");
				// Saving needs both the flag and a non-empty filename. A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id, title and metadata,
						// and then expand adds the entries from four parallel resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							final String[] filenames = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							Playlist.PlaylistExpander modPlaylist = expander.expand(filenames, titles, descriptions, trackTypes);
							expandedPlaylist = modPlaylist.build();
						}
					}
				}
				// Checked after the expansion, so work finished after a cancel is discarded rather
				// than made current.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent expandedBroadcastIntent = new Intent();
						expandedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast for the same
						// reason as after a LOAD.
						setCurrentPlaylist(expandedPlaylist);
						expandedBroadcastIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedBroadcastIntent);
					}
					if (saveAfterExpand)
					{
						// The save runs after the expanded broadcast, so a SAVED or error
						// broadcast follows it.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME"));
			return;
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand
			return;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled. The CANCEL intent is still passed on to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// In an IntentService, onDestroy quits the worker looper, so intents still waiting
				// in the queue are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
