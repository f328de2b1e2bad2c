/*
 * Runs one radio screen. It lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions from a context menu: track info, ringtone,
 * notification or alarm tones, sharing and cache downloads. The playlist is either built directly
 * from string-array resources or produced by Radio13826_PlaylistManager, whose load and expand
 * results come back as local broadcasts. onStart binds the service and registers three broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so every listener lives only
 * between those two calls. Track-info dialog state, refresh-spinner flags and the status text are
 * written in onSaveInstanceState and read back in onCreate under the same keys.
 */
package com.mivorio.dev241078.app226431;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.ActionProgressHelper;
import unnamed.ThemeHelper;
import unnamed.AdBannerHelper;
import unnamed.AssetDownloadTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheLoader;
import unnamed.BlinkController;
import unnamed.TrackInfoTask;
import unnamed.NetworkState;
import unnamed.ServiceBinder;
import unnamed.TimeFormatter;
import unnamed.HtmlLoadTask;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.NotificationIds;
import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;
import unnamed.ThemeAttributes;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so the adapter's callbacks land directly in
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Radio13826 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from ThemeHelper's default; it is later used to look up the
	 * app name for share text when no track text is available.
	 */
	int themeId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the playlist must come from Radio13826_PlaylistManager rather than being built in
	 * place. It survives recreation through the saved state and decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private CacheLoader cacheLoader;

	private boolean retainingConfig;
	private int toolbarColor;

	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; both its OK button and its
	 * cancel listener reset it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info lookup gave no result, compared by isNewBadHtml so the
	 * same stream is not queried again. It is volatile so a write made by a task callback on
	 * another thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	private int displayRotation = -1;

	/**
	 * Last text given to setNowPlayingText, saved and restored so the status line survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * When true, the expand action stays in the options menu; otherwise onCreateOptionsMenu
	 * removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is available.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Ringtone request kept across the settings and permission dialogs: the type is 1 (ringtone),
	 * 2 (notification) or 3 (alarm) and the track is a playlist index. Both are -1 when no request
	 * is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneTrack = -1;

	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; with these values only the share entry appears.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed and
	 * reset by whichever of onServiceConnected or refreshPlaylistView runs with both the playlist
	 * and the service available.
	 */
	private int autoPlayTrack = -1;
	private boolean autoStartPending;
	private boolean cacheBound;

	/**
	 * Overwritten by applyTheme before the controls are tinted; secondaryTintColor starts from the
	 * same value and is then blended with the theme color.
	 */
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods test it for
	 * null because the service may not be bound yet.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart and playTrack do not issue
	 * a second bind while one is already pending.
	 */
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcaster;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Text shown by the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState keeps them, so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable so onCreate can tell that a lookup was in progress.
	 */
	AudioItem gettingTrackItem;

	private Radio13826.CacheSyncTask cacheTask;

	private TextView nowPlayingView;
	private TextView positionView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton skipButton;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private boolean nowPlayingVisible = false;
	/**
	 * Created on the thread that constructs the activity. showTrackInfo and onPrepareDialog post
	 * dialog changes through it, so task callbacks touch the dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection for AudioService. On connect it syncs the UI, reconciles which playlist object
	 * the service and the activity share, and starts any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through a reference held by the binder; the null checks below
			// allow get() to return null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			syncPlayerUi();
			// A service that is already paused on this playlist starts the blinker at once,
			// because no Paused broadcast will arrive for a state that existed before binding.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A non-empty service playlist that isSameAs ours replaces our own instance, so the
			// activity and the service then share one object and its current index. An empty or
			// missing service playlist is replaced by ours. A different non-empty playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null &&
						audioServicePlaylist.size() != 0) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// Auto-play only starts when it would not interrupt other audio: the service is
				// stopped, or it is paused on another playlist. For example, with AutoPlayTrack 2
				// and a stopped service, playTrack(2) runs. The index is reset in every case, so
				// it is used once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect the service is pointed at "audio_cache.dat" and
	 * then told to merge "Radio13826_cache.dat"; disconnecting clears cacheBound and drops
	 * cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio13826_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Blinks the position text while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips nowPlayingVisible, so successive ticks from the BlinkController
			// alternate the position text between visible and invisible.
			if (positionView != null) {
				if (nowPlayingVisible) {
					positionView.setVisibility(View.VISIBLE);
				} else {
					positionView.setVisibility(View.INVISIBLE);
				}

				nowPlayingVisible = !nowPlayingVisible;
			}
		}
	});

	/**
	 * Refreshes the position once per second. It reposts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop, and syncPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int seekPosition;
				if (seekBar != null) {
					seekPosition = audioService.getPosition();
					// The service reports -1 when it has no position, and the text then shows
					// "0:00" instead of a formatted time.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// The seek bar, when present, carries the repost; otherwise positionView does,
					// so the timer follows whichever view is on screen.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}

				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						positionView.postDelayed(this, 1000L);
					}

				}
			}
		}
	};

	/**
	 * Get the formatted title of a track
	 * @param track An AudioItem instance, may be null
	 * @return A formatted title, including title, artist, album and year if
	 * available.
	 */
	private String formatTrackTitle(AudioItem track) {
		// The output is built as title, then an optional bracket of artist, album and year, then
		// the link. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
		// 1999)".
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The bracket appears only when at least one of the three parts is non-empty; each
				// comma goes before a part that follows another, so no comma ever leads or trails.
				if (haveArtist || haveAlbum || haveYear) {
					result = title + " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum) {
							result += ", " + album;
						}
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveAlbum) {
						result += album;
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}

				// When the track has a link, its uri is appended after a space, for example "Song
				// (A) uri".
				if (track.hasLink()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.uri;
				}
			} else {
				// Without a title, the uri alone is used. A track with neither leaves the result
				// empty, and the empty text is still passed into the snippet.
				String location = track.uri;
				if (location != null && location.length() > 0) {
					result = track.uri;
				}
			}
		}
		// The assembled text fills the placeholder of R.string.listening_snippet.
		return getString(R.string.listening_snippet, result);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes, RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * First step of the tone flow once write-settings access is known. The request is stored as
	 * pending; if WRITE_EXTERNAL_STORAGE is missing, the method asks for it and returns, and the
	 * answer arrives in onRequestPermissionsResult. If the permission is already granted, the tone
	 * is set at once.
	 */
	private void requestStoragePermission(final int type, int track) {
		pendingRingtoneType = type;
		pendingRingtoneTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains first,
			// and OK then issues the real request. Cancel, the negative button or dismissing the
			// dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener stringListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type (1 to 3), which lets
								// onRequestPermissionsResult map the answer back to the right tone
								// type.
								ActivityCompat.requestPermissions(Radio13826.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.permission_needed),
						stringListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}

		// The type maps to a RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
		// and 3 to TYPE_ALARM. Any other value does nothing, and the pending request is cleared
		// either way.
		switch (type) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * One click listener serves both buttons, and callers tell them apart by the which argument:
	 * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
	 */
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Asks the PlaylistManager service to load "Radio13826_playlist.json", passing maxAgeMillis as
	 * the allowed data age. The result does not come back here; it arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.action.LOAD",
				null, this,
				Radio13826_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13826_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Background pass that brings the cache service's record for each playlist item in line with
	 * the files on storage and with the current playback state. The activity field must be set
	 * before execute. doInBackground reads the activity's fields off the main thread and returns
	 * whether any record changed, and onPostExecute then refreshes the adapter.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio13826 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateUI = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both checks are read once before the loop, so every track in one pass is judged
				// against the same storage and download conditions.
				boolean storageReadable = NetworkState.isStorageReadable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another playlist, the comparison item is
					// AudioItem.empty(), so no track of this playlist counts as current.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also tests isCancelled, so cancel(true) from onStop ends the pass
					// between tracks.
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record flagged as cached whose file is gone, or whose storage
								// is unreadable, loses the flag.
								if (cacheItem.cached) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										updateUI = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateUI = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when the network state
								// allows downloads, and only for downloadable items that are not
								// streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									// A record still marked PLAYING or STREAMING for a track that
									// is no longer the service's current one is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. In any other service
							// state the record is left as it is.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateUI = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-versus-flag reconciliation
					// runs; the continue statements skip records that already match their files.
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updateUI = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			// The flag is boxed because the raw AsyncTask passes Object between its stages;
			// onPostExecute unboxes it.
			return new Boolean(updateUI);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// A cancelled pass or a missing list view skips the refresh even if records changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is not bound or the key is null or empty; otherwise it checks
	 * for the file at the path the cache service gives for that key.
	 */
	private boolean isCachedFileAvailable(String cacheKey) {
		return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
				&& new File(audioCacheService.cachePath(cacheKey)).exists();
	}

	/**
	 * True only for a non-null url that differs from the last failed one, so a null url is never
	 * looked up.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Completion path for every info lookup. The task references are cleared at once, and the
	 * dialog work is posted to the handler, where the progress dialog (id 3) is removed before the
	 * info dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String info7String = "";
					// LoadResult.empty() is compared by reference, so only that shared empty
					// instance or null counts as having no data.
					if (info != null && info != LoadResult.empty()) {
						String EOL = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after two line
						// separators; otherwise the item title stands alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream block has six lines: a status line whose string depends on
						// whether streamStatus is non-zero, then four lines built from the
						// listener counts, then the bitrate.
						info7String = getString((info.streamStatus != 0) ?
								R.string.title_status_selected : R.string.title_status_playing) + EOL +
								getString(R.string.title_port_listeners, info.currentListeners, info.uniqueListeners) + EOL +
								getString(R.string.title_listen_url, info.peakListeners) + EOL +
								getString(R.string.title_genre, info.maxListeners) + EOL +
								getString(R.string.title_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = info7String;
					// Artist, album and year are cleared, so onPrepareDialog hides those rows for
					// these items, and the description view starts at the top because the scroll
					// offset is set to 0.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}


	/**
	 * The play order is set on the local playlist and on the service's playlist, which may be the
	 * same object, and saved under "PLAYLIST_MODE" in the shared audio preferences with a
	 * synchronous commit. The toast shows only for non-empty text; options-menu callers pass null.
	 */
	private void setPlaylistMode(Playlist.PlayOrder mode, String toast) {
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playOrder = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name()).commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode, saved under "REPEAT_MODE". The service
	 * is given the mode through its setter, while the local playlist gets the field directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name()).commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The play and pause controls are never shown together: pause is visible only while the
	 * service is playing this activity's playlist, and play in every other case. Both views are
	 * looked up lazily because onStop clears other cached views and they may not exist yet.
	 */
	private void updateTransportButtons(boolean playerPlaying) {
		boolean visible = playerPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play_button);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.backward_button);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the screen, restores saved state, and then obtains the playlist by one of three
	 * paths, depending on whether the PlaylistManager service is busy and whether the playlist is
	 * expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.title_radio_13826);
		// The control bar is a ViewStub swapped for R.layout.action_bar_layout; NO_ID keeps the
		// stub's id on the inflated view, and the bar is hidden if inflation yields nothing.
		ViewStub audioControls = (ViewStub) findViewById(R.id.title_bar);
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.action_bar_layout);
			audioControls.setInflatedId(View.NO_ID);
			View controls = audioControls.inflate();
			if (controls == null) {
				audioControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play_button);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.backward_button);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (skipButton == null) {
			skipButton = (ImageButton)findViewById(R.id.forward_button);
		}
		if (skipButton != null) {
			skipButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler_view_main);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ThemeHelper.getDefaultColor(this);
		}
		boolean showTrackInfo = false;
		// A non-null saved GettingTrackInfo means an info lookup was running when the activity
		// went away, and showTrackInfo records that for the data-age choice below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setNowPlayingText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not replay an auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// If the manager is neither loading nor expanding, the playlist is requested now.
		// Otherwise a request is already under way and its broadcast will deliver the result.
		if (!Radio13826_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.radio13826_types, R.array.radio13826_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxTrackDataAgeMillis;
				// While track info is showing or being fetched, the load passes 0 instead of
				// 86400000 ms (24 hours) as the allowed data age.
				if (showingTrackInfo || showTrackInfo) {
					maxTrackDataAgeMillis = 0L;
				} else {
					maxTrackDataAgeMillis = 86400000L;
				}
				loadPlaylist(maxTrackDataAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list can be shown at once without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio13826/radio_playlist_226431_241078_13826";
				Playlist.PlaylistExpander builder = expander.loadResources(this, R.array.radio13826_files, R.array.radio13826_titles,
						R.array.radio13826_descriptions, R.array.radio13826_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playOrder = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager busy, the flags are computed again only on a fresh start, since
			// recreation restored them; the spinner shows only for an expansion in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.radio13826_types, R.array.radio13826_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio13826_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.ad_view);
		AdBannerHelper.loadBanner(this, adContainer);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyTheme to take its colors from the current theme; onToolbarSwatchReady
		// later calls it again with the toolbar's text color.
		applyTheme(-1);
	}

	/**
	 * Puts the current playlist into the adapter, creating the adapter the first time, and scrolls
	 * to the row saved under "listIndex". Auto-play needs both the playlist and the service, so
	 * whichever of this method and onServiceConnected runs second with both present starts it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.radio13826_playlist_item));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int prefsListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(prefsListIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		boolean serviceListMatch;
		// The check matches onServiceConnected: start only when the service is stopped or paused
		// on another playlist, then reset the request so it runs once.
		if (autoPlayTrack >= 0) {
			Playlist serviceList = audioService.getPlaylist();
			serviceListMatch = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !serviceListMatch)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoStartPending = false;
		} else if (autoStartPending) {
			Playlist serviceList = audioService.getPlaylist();
			serviceListMatch = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !serviceListMatch)) {
				playTrack(0);
			}
			autoStartPending = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Preferences file shared through one name, where the play order and repeat mode are kept.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The text is stored in statusText even when the view is missing, so onSaveInstanceState can
	 * still keep it.
	 */
	private void setNowPlayingText(String message) {
		statusText = message;
		if (nowPlayingView == null) {
			nowPlayingView = (TextView)findViewById(R.id.status);
		}

		if (nowPlayingView != null) {
			nowPlayingView.setText(message);
		}

	}

	private void setTimeText(String message) {
		if (positionView == null) {
			positionView = (TextView)findViewById(R.id.time);
		}

		if (positionView != null) {
			positionView.setText(message);
		}

	}

	/**
	 * The index is set on the local playlist, but the item comes from the adapter; if the adapter
	 * has no item or the service is not bound, only the local index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			// The play action and its class come from the service instance, and TRACK_INDEX tells
			// it which entry of the playlist just handed over to play.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Dropping the view reference makes the next syncPlayerUi reload the now-playing text,
			// because that method sets it only when the reference is null.
			nowPlayingView = null;
			// When not bound, the same intent is used to bind, and onServiceConnected will sync
			// the UI; when bound, the UI is synced at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Handles playback broadcasts from AudioService. Every action is ignored unless the service is
	 * playing this activity's playlist, so audio started elsewhere does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// On stop, the seek bar and time go to zero, play is offered, the blinker
					// stops with the text left visible, and a real track title is cleared while
					// the no_selection text is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateTransportButtons(false);
						if (blinker != null && positionView != null) {
							blinker.stop();
							positionView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
							setNowPlayingText("");
						}
						break;

					// Preparing shows the service's title and the pause control at once, before
					// any position is known.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setNowPlayingText(title);
						}
						updateTransportButtons(true);
						if (blinker != null && positionView != null) {
							blinker.stop();
							positionView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Paused leaves the time as it was and starts blinking it; Playing resyncs the
					// UI, which also restarts the once-a-second progress loop.
					case Paused:
						updateTransportButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						syncPlayerUi();
						updateTransportButtons(true);
						if (blinker != null && positionView != null) {
							blinker.stop();
							positionView.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so each row can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_selection string. When the service is stopped and the
				// status already shows a real title, the text is blanked instead of replaced.
				if (npText == null || npText.length() == 0) {
					npText = getString(R.string.no_selection);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					String statusText = Radio13826.this.statusText;
					if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
						npText = "";
					}
				}

				setNowPlayingText(npText);
			} else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the status text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setNowPlayingText(errorMessage);
				}
			}

		}
	}

	// Keeps the service's playlist and current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only when both the service and the new playlist exist. If the service's playlist is
		// not equal to the activity's current one and is not the same as the new one, the method
		// returns without replacing anything; if the service has no playlist, the new one is
		// handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureInitialized();
				if (!activePlaylist.equals(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the current item is looked up in the new list, first by
					// identity and then by uri. For example, an item with uri X at old index 4 and
					// new index 2 gives 2.
					int activeIndex = activePlaylist.getCurrentIndex();
					if (activeIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							activeIndex = newPlaylist.indexOf(audioItem);
							if (activeIndex == -1) {
								activeIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							activeIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(activeIndex)) {
						newPlaylist.setCurrentIndex(activeIndex);
					}
				}
				// The new playlist takes the service's playback state before being handed to it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant, so true is returned; from 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= 23) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * A toolbarColor of -1 means: resolve a theme attribute and use the contrast color of its
	 * value. If that attribute resolves to 0, tintColor keeps its previous value. Any other
	 * argument is used directly.
	 */
	private void applyTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			int id = ThemeAttributes.resolveAttribute(this, 2130969112);
			if (id != 0) {
				toolbarColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, id));
				tintColor = toolbarColor;
			}
		} else {
			tintColor = toolbarColor;
		}
		// secondaryTintColor defaults to the tint and is replaced by a blend of the theme color
		// and the tint when the attribute resolves.
		secondaryTintColor = tintColor;

		final int colorsId = ThemeAttributes.resolveAttribute(this, 2130969112);
		if (colorsId != 0) {
			secondaryTintColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, colorsId), tintColor);
		}
		// The two button images and the two text views are tinted with tintColor, and so is the
		// forward image further down.
		ImageView playView = (ImageView) findViewById(R.id.play_button);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.backward_button);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView npView = (TextView) findViewById(R.id.status);
		if (npView != null) {
			npView.setTextColor(tintColor);
		}

		TextView posView = (TextView) findViewById(R.id.time);
		if (posView != null) {
			posView.setTextColor(tintColor);
		}

		ImageView skipView = (ImageView) findViewById(R.id.forward_button);
		if (skipView != null) {
			skipView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage must be "mounted", the playlist loaded, the index
	 * valid, the item not a stream, and for the ringtone type a phone service must be present.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the type;
	 * each failed check shows its own toast.
	 */
	private void setRingtone(int trackIndex, int toneType) {
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.cannot_set_offline_item, getRingtoneTypeName(toneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && toneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
			}
		} else {
			String feedback = getString(R.string.ringtone_install_error, getRingtoneTypeName(toneType));
			Toast.makeText(this, feedback, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int toneType) {
		String tone;
		switch (toneType) {
			case RingtoneManager.TYPE_ALARM:
				tone = getString(R.string.alarm_description);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				tone = getString(R.string.notification_description);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				tone = getString(R.string.ringtone_description);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return tone;
	}


	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Loaded and expanded playlists always get OFF from here, whatever mode the earlier playlist
	 * had.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Updates the controls only when the service is playing this activity's playlist. While the
	 * service is active, the text, time and progress loop are refreshed; otherwise the time shows
	 * "0:00". The buttons follow the playing state in both cases.
	 */
	private void syncPlayerUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (nowPlayingView == null) {
						setNowPlayingText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					// The callback is removed before being posted, so repeated syncs leave at most
					// one progress loop running.
					if (audioService.isPlaying() && positionView != null) {
						positionView.removeCallbacks(progressUpdater);
						positionView.postDelayed(progressUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}
				updateTransportButtons(audioService.isPlaying());
			}
		}
	}

	private Playlist.PlayOrder getPlaylistOrder() {
		// The order is taken from this list, else from the service, else SEQUENTIAL.
		Playlist.PlayOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Each entry's group id is the action code and its item id is the track position;
	 * onContextItemSelected decodes both. Invalid positions get no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);

			// Group 6 is added only for a non-null item; its handler opens the track-info progress
			// dialog.
			contextMenu.add(6, position, 0, R.string.action_play);
		} else {
			contextMenu.setHeaderTitle(R.string.context_song);
		}
		if (ringtoneEnabled && isPhoneAvailable()) {
			contextMenu.add(1, position, 0, R.string.menu_item_set_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.menu_item_set_notification);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.menu_item_set_alarm);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.menu_item_share);
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone
	 * being present.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			phoneAvailable = false;
		}
		return phoneAvailable;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), and with a
	 * playlist also its player state and current index, in this activity's private preferences.
	 * refreshPlaylistView reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds an empty template playlist with the path, mode, order and owner, puts it into the
	 * manager, and then starts the EXPAND action with the resource-array ids so the service fills
	 * it and saves the result to the JSON file. The template must be set before startService so
	 * the service finds it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio13826_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio13826/radio_playlist_226431_241078_13826";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playOrder = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist tempPlaylist = builder.build();
		Radio13826_PlaylistManager.setPlaylist(tempPlaylist);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio13826_files);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio13826_titles);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio13826_descriptions);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio13826_types);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13826_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The spinner starts here and stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING broadcast,
		// or in onStop.
		updateRefreshState();
	}

	/**
	 * Builds the menu from the shared resource, then keeps or removes the share and expand items
	 * according to the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_menu_res_226431, menu);

		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.shareAction);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
				}
			}
		} else {
			menu.removeItem(R.id.shareAction);
		}
		// The item is remembered so updateRefreshState and cancelRefresh can animate it. A spinner
		// requested before the menu existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.expandAction);
			if (progressWhenReady) {
				updateRefreshState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.expandAction);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shows progress on the menu item if it exists and clears the deferred flag; otherwise sets
	 * the flag so onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshState() {
		boolean show = true;
		if (refreshMenuItem != null) {
			ActionProgressHelper.showProgress(refreshMenuItem);
			show = false;
		}
		progressWhenReady = show;
	}

	private void cancelRefresh() {
		if (refreshMenuItem != null) {
			ActionProgressHelper.hideProgress(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Items handled here return true; items left unhandled, including the repeat choices when no
	 * playlist is loaded, are passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_settings:
				Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved before expansion replaces the playlist, so
			// refreshPlaylistView can scroll back to it.
			case R.id.expandAction:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all_tracks:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_one_track:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shareAction: {
				String shareTitle = "";
				// While the service is active, the share text comes from its now-playing text,
				// unless that is the no_selection string, plus the current item's link. Otherwise
				// it comes from the local playlist's current item, and failing both, from the app
				// name.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_selection))) {
						shareTitle = getString(R.string.listening_snippet, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasLink()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					shareTitle = formatTrackTitle(track);
				}
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_snippet,
							ThemeHelper.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(shareIntent);
				break;
			}

			// The order is applied, but handled stays false, so the superclass also receives these
			// items.
			case R.id.play_sequential:
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.play_shuffle:
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false;
				break;

			case R.id.forward_button:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		handled = super.onOptionsItemSelected(item);
		if (handled) {
			return true;
		}
		return false;
	}

	/**
	 * A toolbarColor of -1 leaves the control bar's background as it is. The text color always
	 * goes to applyTheme, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.title_bar);
			if (audioControls != null) {
				audioControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_activity_with_ad);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.title_radio_13826);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Transport buttons: play hands the playlist to the service and plays its current index.
	 * backward_button pauses, forward_button stops, clear and shuffle go to the previous or next
	 * track, repeat toggles the play order, and loop cycles the repeat mode.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play_button) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());

				// 0 is used only when there is no playlist; otherwise the playlist's own current
				// index is sent.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.backward_button) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.forward_button) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.clear) {
			// When the service plays this playlist, the previous action goes to the service;
			// otherwise only the local index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.shuffle) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.repeat) {
			// The order flips between SEQUENTIAL and SHUFFLE, with a toast naming the new order.
			Playlist.PlayOrder order = getPlaylistOrder();
			if (order == Playlist.PlayOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
			} else {
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.play_all_toast));
			}
		} else if (id == R.id.loop) {
			// The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.loop_one_toast));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.loop_playlist_toast));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.loop_off_toast));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track index, as set in
	 * onCreateTrackContextMenu. Most branches return true themselves; those that break (11 on
	 * success, 14 and 15) reach the shared calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			int menuId = item.getGroupId();
			int track = item.getItemId();
			AudioItem audioItem;
			// Stores the track and opens progress dialog 3, whose onPrepareDialog starts the info
			// lookup.
			if (menuId == 6) {
				if (playlist != null) {
					audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioItem.trackType.isStream();
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			Intent feedback = null;
			boolean changed = false;
			switch (menuId) {
				// Write-settings access is checked before storage permission; without it the
				// settings dialog is shown, and onActivityResult resumes the flow.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, track);
						} else {
							showSettingsPermissionDialog(1, track);
						}
					}
					return true;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, track);
						} else {
							showSettingsPermissionDialog(2, track);
						}
					}
					return true;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, track);
						} else {
							showSettingsPermissionDialog(3, track);
						}
					}
					return true;

				case 4:
					if (shareEnabled) {
						String shareText;
						if (playlist != null) {
							audioItem = playlist.getItem(track);
							if (audioItem != null) {
								shareText = formatTrackTitle(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_snippet,
											ThemeHelper.getAppName(this, themeId));
								}
								feedback = new Intent(Intent.ACTION_SEND);
								feedback.setType("text/plain");
								feedback.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
						}
						if (feedback != null) {
							startActivity(feedback);
						}
					}
					return true;

				case 11:
					// Download the track, then play it once it is cached.
					if (playlist != null) {
						audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
							// Each PendingIntent gets a fresh request code from NotificationIds.
							// PendingIntents whose intents match and share a request code resolve
							// to the same token, which would lose the extras set here.
							int requestCode = NotificationIds.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", track);
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
									Radio13826_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
							}
							Intent loadIntent = Radio13826_PlaylistManager.createLoadIntent(this,
									"Radio13826_playlist.json");
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											NotificationIds.next(),
											loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (autoplayIntent == null) {
								Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action is sent with the same uri and autoplay intent, and the
							// service is started for it.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										autoplayIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(cacheIntent);
							}
							break;
						}
					}
					return true;

				// Starts a download without autoplay, under the same downloadable and non-stream
				// conditions as case 11.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(track);

						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.trackType.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					return true;

				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(track);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;

				case 14:
				case 15:
					playTrack(track);
					break;

				// Pause (16) and stop (17) act only when the chosen track is the current one of
				// the playlist the service is playing; otherwise nothing happens.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					return true;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(stopIntent);
						return true;
					}
					return true;

				// Resets the saved progress of the track to 0. If it is the current track of this
				// playlist, playback also stops; otherwise the cache service alone is needed. Rows
				// are redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(track), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(track), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				// Deletes the cached file directly when the cache service is bound, or by sending
				// the DELETE action otherwise.
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(track);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
								return true;
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
								return true;
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 is the track-info view, and both of its exits clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running lookup task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling only acts while a task exists; the dialog is removed
								// so the next showDialog(3) builds a new one.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * A running lookup is cancelled and the service reference dropped before the superclass tears
	 * the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 is filled from the stored fields each time it is shown. Preparing dialog 3 starts
	 * the lookup for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title);
				if (title != null) {
					// A missing title falls back to R.string.no_title.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.no_title));
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_bar1);
				View artistDivider = trackInfoView.findViewById(R.id.artist_bar2);
				TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist);
				// Artist, album, year, shoutcast and description each have a label, a divider and
				// a value view, and all three show or hide together according to whether the text
				// is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistValue != null) {
						artistValue.setText(trackInfoArtist);
						artistValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistValue != null) {
						artistValue.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_bar1);
				View albumDivider = trackInfoView.findViewById(R.id.album_bar2);
				TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumValue != null) {
						albumValue.setText(trackInfoAlbum);
						albumValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumValue != null) {
						albumValue.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_bar1);
				View yearDivider = trackInfoView.findViewById(R.id.year_bar2);
				TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearValue != null) {
						yearValue.setText(trackInfoYear);
						yearValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearValue != null) {
						yearValue.setVisibility(View.GONE);
					}
				}
				View shoutLabel = trackInfoView.findViewById(R.id.shoutcast_bar1);
				View shoutDivider = trackInfoView.findViewById(R.id.shoutcast_bar2);
				TextView shoutValue = (TextView) trackInfoView.findViewById(R.id.shoutcast);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutLabel != null) {
						shoutLabel.setVisibility(View.VISIBLE);
					}
					if (shoutDivider != null) {
						shoutDivider.setVisibility(View.VISIBLE);
					}
					if (shoutValue != null) {
						shoutValue.setText(trackInfoShoutcast);
						shoutValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutLabel != null) {
						shoutLabel.setVisibility(View.GONE);
					}
					if (shoutDivider != null) {
						shoutDivider.setVisibility(View.GONE);
					}
					if (shoutValue != null) {
						shoutValue.setVisibility(View.GONE);
					}
				}
				View descLabel = trackInfoView.findViewById(R.id.info_bar1);
				View descDivider = trackInfoView.findViewById(R.id.info_bar2);
				final TextView descValue = (TextView) trackInfoView.findViewById(R.id.info);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLabel != null) {
						descLabel.setVisibility(View.VISIBLE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.VISIBLE);
					}
					if (descValue != null) {
						descValue.setText(trackInfoDescription);
						descValue.setVisibility(View.VISIBLE);
						// The scroll is posted, so it applies after the new text has been laid
						// out; scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descLabel != null) {
						descLabel.setVisibility(View.GONE);
					}
					if (descDivider != null) {
						descDivider.setVisibility(View.GONE);
					}
					if (descValue != null) {
						descValue.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem track = gettingTrackItem;
			if (track != null) {
				// Streams already known to give no data skip the network and go straight to
				// showTrackInfo with the empty result. A fresh lookup that returns nothing records
				// the uri in lastBadHtml.
				if (track.trackType.isStream()) {
					if (isNewBadHtml(track.uri)) {
						gettingTrackItem = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(LoadResult result) {
								if (result == null || result == LoadResult.empty()) {
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, result);
							}
						};
						TrackInfoLoadTask loadTask = new TrackInfoLoadTask(listener);
						trackInfoTask = loadTask;
						loadTask.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, LoadResult.empty());
					}
				} else {
					gettingTrackItem = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(LoadResult result) {
							showTrackInfo(track, result);
						}
					};
					// Asset tracks are opened from the APK, prefixed with the playlist folder when
					// it is non-empty, for example folder "a" and uri "b.mp3" give "a/b.mp3".
					// Other tracks use HtmlLoadTask.
					if (track.isAsset()) {
						AssetDownloadTask assetTask = new AssetDownloadTask(listener);
						trackInfoTask = assetTask;
						try {
							String location = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								location = folder + "/" + location;
							}
							AssetFileDescriptor infoFile = getAssets().openFd(location);
							assetTask.execute(new AssetFileDescriptor[]{infoFile});
						} catch (IOException e) {
							// A failed open clears the lookup state and removes the progress
							// dialog through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				// With no track to look up, the removal is posted so it runs after the current
				// dialog preparation returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the pending request and asks before opening the system write-settings screen for this
	 * app's package, with request code 50. Declining or cancelling clears the pending request.
	 */
	private void showSettingsPermissionDialog(final int type, int track) {
		pendingRingtoneType = type;
		pendingRingtoneTrack = track;
		DialogInterface.OnClickListener stringListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settings.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
						startActivityForResult(settings, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
				stringListener, cancelListener);
	}

	/**
	 * Code 50 returns from the write-settings screen. If access is now granted and a request is
	 * pending, the flow moves on to the storage permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingRingtoneTrack != -1) {
					requestStoragePermission(pendingRingtoneType, pendingRingtoneTrack);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code is the tone type, so 1 to 3 map to ringtone, notification and alarm.
	 * setRingtone runs before the pending fields are cleared, which keeps pendingRingtoneTrack
	 * valid for it. The clear runs for every request code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Marks that a retained instance is being handed over; onPause resets the flag to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Loads the banner again into the same container once the superclass reports that delayed ad
	 * loading may start.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.ad_view);
		AdBannerHelper.loadBanner(this, adContainer);
	}

	/**
	 * When an expandable playlist returns from the background, the ad state is reset and the
	 * playlist is refreshed according to the manager's status: EXPANDED re-expands it, SAVED
	 * reloads it with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus playlistStatus = Radio13826_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The playlist goes to the manager before the SAVE action starts, so the service saves this
	 * object to "Radio13826_playlist.json".
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.action.SAVE",
				null, this,
				Radio13826_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13826_playlist.json");
		Radio13826_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Binds AudioService once per start, using bindRequested as the guard. Each receiver is
	 * registered only while its field is null; onStop unregisters it and sets the field back to
	 * null, so no receiver is registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null,
						this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		syncPlayerUi();
	}

	/**
	 * Handles PlaylistManager results. LOADED and EXPANDED install the manager's playlist in the
	 * view and the service. NOT_LOADED triggers an expansion. An ERROR with ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because isSameAs compares
				// against the playlist the activity had before this result. A service with no
				// playlist also counts as a match.
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The order is read before the assignment below, so the new playlist keeps the
				// order of the one it replaces.
				Playlist.PlayOrder playOrder = getPlaylistOrder();
				Playlist tempPlaylist = Radio13826_PlaylistManager.getPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// The service keeps its current track through syncServicePlaylist; the view is
					// refreshed, which may start a pending auto-play, and the loaded playlist is
					// saved back through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources, which ends in a
				// PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlaylistOrder();
				Playlist tempPlaylist = Radio13826_PlaylistManager.getPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager holds no playlist.
				cancelRefresh();
			} else if ("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev241078.app226431.Radio13826.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							cancelRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The scroll position is saved on every pause, so refreshPlaylistView can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled, the service unbound, with both flags reset so onStart binds again, the
	 * receivers unregistered, and the view references dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio13826_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// syncPlayerUi reloads the now-playing text when this reference is null, so the next start
		// refreshes it.
		nowPlayingView = null;
		seekBar = null;
		cancelRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes every key onCreate reads. The scroll offset is taken from the live dialog only while
	 * it is showing; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.trackInfoScroll);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
}
