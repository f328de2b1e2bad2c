/*
 * Runs the playlist screen for a radio and audio track list. It binds to AudioService for playback
 * and registers three local broadcast receivers in onStart, then unbinds and unregisters them in
 * onStop. The playlist is either built straight from resource arrays or loaded and expanded by the
 * Radio53357_PlaylistManager service. That service answers through PlaylistManagerReceiver, which
 * swaps in the new list, syncs it with the audio service and refreshes the RecyclerView. Track
 * rows open a context menu whose group id picks the action and whose item id carries the track
 * position: track info dialogs, ringtone setting through a permission flow, sharing, and cache
 * downloads. Track info text, dialog flags and the status line are saved to the instance bundle
 * and restored in onCreate.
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
import unnamed.AdBannerHelper;
import unnamed.AssetDownloadTask;
import unnamed.BlinkController;
import unnamed.CacheLoader;
import unnamed.NetworkState;
import unnamed.HtmlLoadTask;
import unnamed.LoadResult;
import unnamed.NotificationIds;
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.ThemeAttributes;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoadTask;
import unnamed.TrackInfoTask;

/**
 * Acts as its own click listener for the player buttons and as the adapter's listener for track
 * row clicks and track context menus.
 */
public class Radio53357 extends MivorioActivity implements
	View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen is reachable
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady when the swatch is not -1 and used as the swatch panel
	 * background.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setNowPlayingText; it is kept across recreation and compared with the
	 * default now-playing string to decide when to blank it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created in onCreate; every receiver this activity registers in onStart goes through it, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so its background loop stops between iterations.
	 */
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View dialogView;
	/**
	 * Together with the trackInfo strings below, holds what dialog 2 displays. setTrackInfo fills
	 * them, onSaveInstanceState persists them and onCreate restores them, so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
	 * recreated activity restarts the fetch. Cleared when the fetch finishes, is cancelled or
	 * fails to open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri compared in isDifferentFromLastHtml; when a stream's uri equals it,
	 * onPrepareDialog shows an empty result instead of starting a new fetch.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource playlist needs expanding through the manager service; it gates
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when true, the service connection or refreshPlaylistView plays
	 * track 0 and then clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity is retained across a configuration change and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The try-again menu item used to show expansion progress; null before the menu is built or
	 * when the refresh action is removed.
	 */
	private MenuItem expandMenuItem;
	/**
	 * Remembers that expansion progress should appear once expandMenuItem exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the try-again item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView nowPlayingView;
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	/**
	 * -1 means no accent yet; onCreate then takes the theme default, which is used for the app
	 * name in share text.
	 */
	int accentColor = -1;
	/**
	 * The ringtone request code (1 to 3) and track position waiting on a permission or settings
	 * answer; -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default control colour until applyThemeColor replaces it with a theme- or swatch-derived
	 * colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	/**
	 * serviceBound tracks a live connection and serviceBindPending a bind already asked for;
	 * together they keep onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationRingtoneEnabled = false;
	private boolean alarmRingtoneEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick so alternate ticks show and hide the time label.
	 */
	private boolean timeVisible = false;
	/**
	 * Bound to the thread that creates the activity; used to post dialog work from fetch callbacks
	 * onto that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track position taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none. It is consumed by whichever of onServiceConnected or refreshPlaylistView runs
	 * with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's reference; later steps null-check it before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateNowPlaying();
			// If the service holds this playlist and is paused, the time label starts blinking
			// again.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// A non-empty playlist on the service that isSameAs ours replaces our instance, so
				// activity and service share one object and one current index. An empty or missing
				// service playlist is replaced by ours. A different non-empty one is left alone.
				if (current != null && current.size() != 0) {
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoResume(isAutoplayEnabled());
						isAutoplayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(isAutoplayEnabled());
				}
				isAutoplayEnabled();
				// A requested autoplay track wins over pendingAutoPlay and both are consumed, so
				// the same track is not started again from refreshPlaylistView.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The service switches to the shared cache file first, then folds this screen's own
			// cache file into it and deletes the file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio53357_cache.dat");
			isAutoplayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
			isAutoplayEnabled();
		}
	};

	// Toggles the elapsed time label on and off while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				TextView view;
				int visibility;
				// Starting from timeVisible false, the first tick hides the label, the next shows
				// it, and so on.
				if (timeVisible) {
					view = timeView;
					visibility = View.VISIBLE;
				} else {
					view = timeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service for the position once a second. A position of -1 is shown as 0:00. The
	 * runnable reposts itself only while the service reports playing, so the chain ends by itself
	 * after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio53357.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time label is updated, and the next tick is posted
				// on that label.
				isTimeDisplayEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(formatTime(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(Radio53357.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for a track. A title with details becomes "title (artist, album,
	 * year)", skipping empty parts: with only artist "A" and year "1999" for title "Song" it gives
	 * "Song (A, 1999)". A linked item gets its uri appended after a space. With no title, only the
	 * uri is used. The result is always passed through the share_this_title format.
	 */
	private String buildShareText(AudioItem item) {
		String detail = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;
				if (artistValid || albumValid || yearValid) {
					detail = title + " (";
					if (artistValid) {
						detail += artist;
						if (albumValid) {
							detail += ", " + album;
						}
						if (yearValid) {
							detail += ", " + year;
						}
					} else if (albumValid) {
						detail += album;
						if (yearValid) {
							detail += ", " + year;
						}
					} else if (yearValid) {
						detail += year;
					}
					detail += ")";
				} else {
					detail = title;
				}
				if (item.hasLink()) {
					if (detail.length() > 0) {
						detail += " ";
					}
					detail += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					detail = item.uri;
				}
			}
		}
		// With a null item, or no title and no uri, the detail stays empty but the formatted
		// string is still returned.
		return getString(R.string.share_this_title, detail);
	}

	/**
	 * The pending code and index are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later. The ringtone type (1 to 3) doubles as the
	 * permission request code, so the result handler knows which ringtone to set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// showConfirmDialog uses this one listener for both buttons, so only
						// BUTTON_POSITIVE requests the permission and any other button clears the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio53357.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.external_storage_permission_rationale), listener, listener2);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Request codes 1..3 map to ringtone types ringtone, notification and alarm
			switch (ringtoneType) {
				case 1: {
					startRingtoneService(itemIndex, 1);
					break;
				}
				case 2: {
					startRingtoneService(itemIndex, 2);
					break;
				}
				case 3: {
					startRingtoneService(itemIndex, 4);
					break;
				}
			}
			// Cleared only on the already-granted path; the request paths clear it in
			// onRequestPermissionsResult or in the dialog handlers.
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.LOAD", null, this,
				Radio53357_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53357_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The task and pending item are cleared at once, so a save during the posted delay does not
	 * persist a finished fetch. The dialog work is posted through the handler so it runs on the
	 * handler's thread. There it removes progress dialog 3, fills the fields, resets the scroll to
	 * the top and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The order is written to the activity's playlist and, separately, to the service's playlist,
	 * since the two can be different objects. It is stored as the enum name under PLAYLIST_MODE. A
	 * null or empty message skips the toast, which is how the menu handlers call it.
	 */
	private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
		}
		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.playOrder = playOrder;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlayOrder: service, local playlist, the REPEAT_MODE preference, then an
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With a non-empty result, a non-empty song title is appended after two line separators, and
	 * five server lines are built from streamStatus and the listener and bitrate counts. Otherwise
	 * only the item title is used and the server text is empty. Artist, album and year are always
	 * set to empty strings.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result) {
		String shoutcast;
		if (result != null && result != LoadResult.empty()) {
			String property = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + property + property + result.getSongTitle() : item.title;
			shoutcast = new StringBuilder().append(getString(result.streamStatus != 0 ? R.string.shoutcast_server_up : R.string.shoutcast_server_down)).append(property)
					.append(getString(R.string.shoutcast_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.maxListeners)))
					.append(property).append(getString(R.string.shoutcast_bitrate, Integer.valueOf(result.bitrate))).append(property)
					.append(getString(R.string.shoutcast_peak_listeners, Integer.valueOf(result.peakListeners))).append(property)
					.append(getString(R.string.shoutcast_unique_listeners, Integer.valueOf(result.uniqueListeners))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one click listener; callers tell them apart by the which argument.
	 * Dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Controls count as playing only when the service also holds this playlist. Playing hides the
	 * play button and shows the next button, and not playing does the reverse. Button views are
	 * looked up lazily and cached in fields.
	 */
	private void showPlayingControls(boolean isPlaying) {
		boolean playing;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.playButton);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.nextButton);
		}
		if (nextButton != null) {
			if (playing) {
				nextButton.setVisibility(View.VISIBLE);
				return;
			}
			nextButton.setVisibility(View.GONE);
		}
	}

	private static boolean isSeekEnabled() {
		return false;
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks that
	 * the file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.cachePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not different, so no fetch is started for it.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult then re-checks canWriteSettings and continues through
	 * setRingtoneWithPermission with the stored code and index.
	 */
	private void requestWriteSettings(int ringtoneType, int itemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_rationale), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service and tries to keep the service's current track. The
	 * receivers assign the playlist field before calling, so the equals check compares against the
	 * new list. If the service list differs from it and is not the same list, nothing is handed
	 * over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.equals(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if it still points at the service's
					// current item. Otherwise the current item is looked up in the new list by
					// item, then by uri, and a valid result becomes the new current index.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live player state so the new list reflects playback that is already
				// running.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast instance and changes its text, so repeated messages go through the same
	 * toast. Null or empty messages are ignored.
	 */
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

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	/**
	 * -1 means derive the colour from the theme: the contrast colour of playerControlsBackground.
	 * If that attribute does not resolve, textColor keeps its previous value. iconTint blends the
	 * background with the text colour. The text colour is then applied to the play, next and back
	 * icons and to both labels.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeAttributes.resolveAttribute(this, R.attr.playerControlsBackground);
			if (resId != 0) {
				color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, resId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		iconTint = textColor;
		int resId = ThemeAttributes.resolveAttribute(this, R.attr.playerControlsBackground);
		if (resId != 0) {
			iconTint = ThemeAttributes.blend(ThemeAttributes.getColor(this, resId), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.playButton);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.nextButton);
		if (next != null) {
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nowPlaying = (TextView) findViewById(R.id.nowPlayingText);
		if (nowPlaying != null) {
			nowPlaying.setTextColor(textColor);
		}
		TextView time = (TextView) findViewById(R.id.timeText);
		if (time != null) {
			time.setTextColor(textColor);
		}
		ImageView back = (ImageView) findViewById(R.id.backButton);
		if (back != null) {
			back.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order and each failure shows a long toast: external storage mounted, a
	 * playlist present, a valid index, a non-stream track, and telephony when the type is 1. If
	 * all pass, the item, the playlist folder and the type are sent to SetRingtoneService.
	 */
	private void startRingtoneService(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.ringtone_stream_not_allowed, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.ringtone_no_telephony, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.invalid_track_number, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.no_active_playlist_prompt, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.ringtone_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.timeText);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * The track starts only if the adapter has an item at the index and the service exists.
	 * nowPlayingView is dropped so updateNowPlaying re-reads the service's text, since it only
	 * sets the text when that field is null. If the service is not bound, the same intent is used
	 * to bind and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
			startService(intent);
			nowPlayingView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * The text is kept in statusText so it survives recreation even when the view is not found.
	 */
	private void setNowPlayingText(String text) {
		statusText = text;
		if (nowPlayingView == null) {
			nowPlayingView = (TextView) findViewById(R.id.nowPlayingText);
		}
		if (nowPlayingView != null) {
			nowPlayingView.setText(text);
		}
	}

	private static boolean isAutoplayEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Takes the service ringtone types 1, 2 and 4, not the request codes 1 to 3. Passing 3 reaches
	 * the default branch and throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					resId = R.string.ringtone_type_ringtone;
					break;
				case 2:
					resId = R.string.ringtone_type_notification;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.ringtone_type_alarm;
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a fresh playlist from the expander and publishes it as the manager's current playlist
	 * before starting EXPAND, because the manager reads it from there. The resource arrays are
	 * passed by id and the result is saved after expanding. Completion arrives as
	 * PLAYLIST_EXPANDED, which hides the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53357_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio53357/radio_playlist_226431_241078_53357";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playOrder = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio53357_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53357_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showExpandProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the position
	 * savePlaylistState stored (default 0).
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.playlist_item));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The expression reads as stopped OR (paused AND a different playlist). A service
				// paused on this same list is not restarted, and autoPlayTrack is consumed either
				// way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The list's play order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder playOrder = null;
		if (playOrder == null) {
			if (playlist != null) {
				return playlist.playOrder;
			}
			if (audioService != null) {
				return audioService.getPlayOrder();
			}
			playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}

	/**
	 * A -1 from the layout manager, meaning no fully visible row such as with an empty list, is
	 * stored as 0. The player state name and current index are saved only when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist isSameAs this one; it does not check whether anything is
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Forces the label visible so stopping cannot leave it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeView != null) {
			blinkController.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
	 * no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the request is kept in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showExpandProgress() {
		boolean startLater;
		if (expandMenuItem != null) {
			ActionProgressHelper.showProgress(expandMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekBar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears the deferred flag so a later menu rebuild does not show stale progress.
	 */
	private void hideExpandProgress() {
		if (expandMenuItem != null) {
			ActionProgressHelper.hideProgress(expandMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The callback is removed before it is posted
	 * again, so repeated calls keep a single once-a-second chain running.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (nowPlayingView == null) {
					setNowPlayingText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			showPlayingControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published in the manager's static slot before SAVE starts, because the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.SAVE", null, this,
				Radio53357_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53357_playlist.json");
		Radio53357_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Negative positions are ignored. The event and title calls only compute values for analytics.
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
	 * Each menu entry uses its group id for the action and its item id for the track position;
	 * onContextItemSelected reads both back. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.popup_view_track_info);
			} else {
				menu.setHeaderTitle(R.string.popup_untitled);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.set_as_ringtone);
			}
			if (notificationRingtoneEnabled) {
				menu.add(2, position, 0, R.string.set_as_notification_ringtone);
			}
			if (alarmRingtoneEnabled) {
				menu.add(3, position, 0, R.string.set_as_alarm_ringtone);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.share_this_item);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.player_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.parent_class_names_radio_activity);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If the grant was given, the pending
	 * ringtone request continues; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes button ids to service actions: playButton plays the current index, nextButton sends
	 * pause, backButton sends stop, pauseButton goes to the previous track and stopButton to the
	 * next.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.playButton) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked to play index 0.
					intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if (id == R.id.nextButton) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return;
			}
			if (id == R.id.backButton) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return;
			}
			if (id == R.id.pauseButton) {
				// When the service does not hold this list, the move happens only in the local
				// playlist and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.no_active_playlist_prompt, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.stopButton) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.no_active_playlist_prompt, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.playModeButton) {
				// Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.PlayOrder playOrder = getPlayOrder();
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
					setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.play_order_shuffle_message));
				} else {
					setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_order_sequential_message));
				}
				return;
			}
			if (id == R.id.repeatModeButton) {
				// Next repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_track_message));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_playlist_message));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_mode_off_message));
						break;
					default:
						break;
				}
				return;
			}
		}
	}

	/**
	 * The item id is the track position and the group id is the action. Groups 6 and 1 to 4 come
	 * from onCreateTrackContextMenu; 11 to 19 are cache and playback actions. An id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						// The info fetch runs when dialog 3 is prepared, using pendingTrackItem.
						track.trackType.isStream();
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				return true;
			}
			case 1: {
				if (ringtoneEnabled) {
					// Writing settings is checked first, and only then storage permission inside
					// setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				return true;
			}
			case 2: {
				if (notificationRingtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				return true;
			}
			case 3: {
				if (alarmRingtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				return true;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String shareText = buildShareText(track);
							if (shareText.length() == 0) {
								shareText = getString(R.string.share_this_title,
										ThemeHelper.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.invalid_track_number, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.no_active_playlist_prompt, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
			// Download with autoplay: a play intent for this track and playlist is wrapped in a
			// PendingIntent so the cache service can start playback once the file arrives. Each
			// PendingIntent gets a new request code from NotificationIds, so they stay separate
			// rather than matching an earlier one. A bound cache service is called directly;
			// otherwise a DOWNLOAD intent starts it.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
								Radio53357_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
						}
						// A second PendingIntent reloads the saved playlist, so playback can find
						// the list even if this activity is gone.
						Intent loadIntent = Radio53357_PlaylistManager.createLoadIntent(this, "Radio53357_playlist.json");
						playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlay == null) {
							Toast.makeText(this, R.string.no_play_intent, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, autoPlay);
						} else {
							Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlay);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Plain download without autoplay, through the bound service or a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling needs a bound cache service; without one the request is ignored.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			// Resets a track's saved progress to 0, stopping playback first when it is the current
			// track. The rows are redrawn only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					boolean needRefresh = false;
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file, through the bound service or a DELETE intent to
			// AudioCacheService.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.player_activity_title);
		// With NO_ID, the inflated panel keeps whatever id its layout declares;
		// onToolbarSwatchReady later finds it by R.id.swatch_panel.
		ViewStub stub = (ViewStub)findViewById(R.id.swatch_panel);
		if (stub != null) {
			stub.setLayoutResource(R.layout.swatch_panel);
			stub.setInflatedId(View.NO_ID);
			View panel = stub.inflate();
			if (panel == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Button fields are usually null here and are looked up once, then wired to this
		// activity's onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.playButton);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (nextButton == null) {
			nextButton = (ImageButton)findViewById(R.id.nextButton);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		if (previousButton == null) {
			previousButton = (ImageButton)findViewById(R.id.backButton);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView)findViewById(R.id.lvMain);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ThemeHelper.getDefaultColor(this);
		}
		boolean trackInfoPending;
		// The info dialog counts as pending if it was showing or a fetch was in progress. That
		// makes the playlist load below ignore cache age.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a recreated activity does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// If the manager is not already loading, an expandable list is loaded from the cache, and
		// a plain list is built from resources and shown at once. If a load is in progress, its
		// broadcast will deliver the list, so only the flags and progress are set up.
		if (!Radio53357_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a cached playlist only if it is younger than a day, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio53357/radio_playlist_226431_241078_53357";
				expander = expander.loadResources(this,
						R.array.playlist_files,
						R.array.playlist_titles,
						R.array.playlist_descriptions,
						R.array.playlist_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playOrder = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);
			}
			if (Radio53357_PlaylistManager.isExpanding(this)) {
				showExpandProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adContainer));
		// Records the rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to derive colours from the theme until a swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows indeterminate progress while info loads.
	 * onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				dialogView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null);
				AlertDialog.Builder bldAlert = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				);
				return bldAlert.create();
			}
			case 3: {
				ProgressDialog dlgProgress = new ProgressDialog(this);
				dlgProgress.setMessage(getString(R.string.getting_track_info));
				dlgProgress.setIndeterminate(true);
				dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dlgProgress;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player_no_playlist_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.menu_share_this);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_menu_share_this);
				}
			}
		} else {
			menu.removeItem(R.id.menu_share_this);
		}
		// The try-again item stays only when a refresh is possible, and deferred progress is shown
		// once the item exists.
		if (needRefreshAction) {
			expandMenuItem = menu.findItem(R.id.menu_try_again);
			if (startProgressWhenReady) {
				showExpandProgress();
			}
		} else {
			expandMenuItem = null;
			menu.removeItem(R.id.menu_try_again);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adContainer));
	}

	/**
	 * Cancels a running fetch and drops the service reference when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
			case R.id.menu_use_album_art: {
				Toast.makeText(this, R.string.option_disabled, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.menu_try_again: {
				// Save current playlist, then expand
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.menu_repeat_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			}
			case R.id.menu_repeat_none: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			}
			case R.id.menu_repeat_one: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			}
			// Prefers the service's now-playing text unless it is the default placeholder, and
			// appends the current item's uri when it is a link. With an inactive service it falls
			// back to the current playlist item. If nothing was found, the app name is used.
			case R.id.menu_share_this: {
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0
							&& !status.equals(getString(R.string.now_playing_default_text))) {
						shareText = getString(R.string.share_this_title, status);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.share_this_title,
							ThemeHelper.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				processed = true;
				break;
			}
			// The order changes, but processed stays false so the superclass also receives the
			// item.
			case R.id.menu_sequential: {
				setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.menu_shuffle: {
				setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.backButton: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			}
			default:
				processed = false;
				break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves scroll position and track state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each section's label, rule line and text are shown together when its string is
			// non-empty and set to GONE otherwise. After setTrackInfo, artist, album and year are
			// empty, so those rows are hidden.
			case 2: {
				if (showingTrackInfo && dialogView != null) {
					TextView textTitle = (TextView)dialogView.findViewById(R.id.track_info_title);
					if (textTitle != null) {
						textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.untitled));
					}
					View labelArtist = dialogView.findViewById(R.id.track_info_dialog_artist);
					View ruleArtist = dialogView.findViewById(R.id.track_info_dialog_artist_rule);
					TextView textArtist = (TextView) dialogView.findViewById(R.id.track_info_artist);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelArtist != null) {
							labelArtist.setVisibility(View.VISIBLE);
						}
						if (ruleArtist != null) {
							ruleArtist.setVisibility(View.VISIBLE);
						}
						if (textArtist != null) {
							textArtist.setText(trackInfoArtist);
							textArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelArtist != null) {
							labelArtist.setVisibility(View.GONE);
						}
						if (ruleArtist != null) {
							ruleArtist.setVisibility(View.GONE);
						}
						if (textArtist != null) {
							textArtist.setVisibility(View.GONE);
						}
					}
					View labelAlbum = dialogView.findViewById(R.id.track_info_dialog_album);
					View ruleAlbum = dialogView.findViewById(R.id.track_info_dialog_album_rule);
					TextView textAlbum = (TextView) dialogView.findViewById(R.id.track_info_album);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelAlbum != null) {
							labelAlbum.setVisibility(View.VISIBLE);
						}
						if (ruleAlbum != null) {
							ruleAlbum.setVisibility(View.VISIBLE);
						}
						if (textAlbum != null) {
							textAlbum.setText(trackInfoAlbum);
							textAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelAlbum != null) {
							labelAlbum.setVisibility(View.GONE);
						}
						if (ruleAlbum != null) {
							ruleAlbum.setVisibility(View.GONE);
						}
						if (textAlbum != null) {
							textAlbum.setVisibility(View.GONE);
						}
					}
					View labelYear = dialogView.findViewById(R.id.track_info_dialog_year);
					View ruleYear = dialogView.findViewById(R.id.track_info_dialog_year_rule);
					TextView textYear = (TextView) dialogView.findViewById(R.id.track_info_year);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelYear != null) {
							labelYear.setVisibility(View.VISIBLE);
						}
						if (ruleYear != null) {
							ruleYear.setVisibility(View.VISIBLE);
						}
						if (textYear != null) {
							textYear.setText(trackInfoYear);
							textYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelYear != null) {
							labelYear.setVisibility(View.GONE);
						}
						if (ruleYear != null) {
							ruleYear.setVisibility(View.GONE);
						}
						if (textYear != null) {
							textYear.setVisibility(View.GONE);
						}
					}
					View labelShoutcast = dialogView.findViewById(R.id.track_info_dialog_shoutcast);
					View ruleShoutcast = dialogView.findViewById(R.id.track_info_dialog_shoutcast_rule);
					TextView textShoutcast = (TextView) dialogView.findViewById(R.id.track_info_shoutcast);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelShoutcast != null) {
							labelShoutcast.setVisibility(View.VISIBLE);
						}
						if (ruleShoutcast != null) {
							ruleShoutcast.setVisibility(View.VISIBLE);
						}
						if (textShoutcast != null) {
							textShoutcast.setText(trackInfoShoutcast);
							textShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelShoutcast != null) {
							labelShoutcast.setVisibility(View.GONE);
						}
						if (ruleShoutcast != null) {
							ruleShoutcast.setVisibility(View.GONE);
						}
						if (textShoutcast != null) {
							textShoutcast.setVisibility(View.GONE);
						}
					}
					View labelDescription = dialogView.findViewById(R.id.track_info_dialog_description);
					View ruleDescription = dialogView.findViewById(R.id.track_info_dialog_description_rule);
					TextView textDescription = (TextView) dialogView.findViewById(R.id.track_info_description);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelDescription != null) {
							labelDescription.setVisibility(View.VISIBLE);
						}
						if (ruleDescription != null) {
							ruleDescription.setVisibility(View.VISIBLE);
						}
						if (textDescription != null) {
							textDescription.setText(trackInfoDescription);
							textDescription.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)dialogView.findViewById(R.id.track_info_scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its content.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelDescription != null) {
							labelDescription.setVisibility(View.GONE);
						}
						if (ruleDescription != null) {
							ruleDescription.setVisibility(View.GONE);
						}
						if (textDescription != null) {
							textDescription.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for the pending track. Streams use TrackInfoLoadTask unless the uri
			// equals lastBad7Html, in which case an empty result is shown at once. Bundled assets
			// are opened from the playlist folder. Other items use HtmlLoadTask.
			case 3: {
				AudioItem pendingTi = pendingTrackItem;
				if (pendingTi != null) {
					if (pendingTi.trackType.isStream()) {
						if (isDifferentFromLastHtml(pendingTi.uri)) {
							pendingTrackItem = pendingTi;
							Radio53357$15 callback = new Radio53357$15(this, pendingTi);
							TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
							trackInfoTask = task;
							task.execute(pendingTi.uri);
						} else {
							showTrackInfo(pendingTi, LoadResult.empty());
						}
					} else {
						pendingTrackItem = pendingTi;
						Radio53357$15 callback = new Radio53357$15(this, pendingTi);
						if (pendingTi.isAsset()) {
							AssetDownloadTask task = new AssetDownloadTask(callback);
							trackInfoTask = task;
							try {
								String assetUri = pendingTi.uri;
								String assetPath = playlist != null ? playlist.folder : null;
								// A non-empty folder is joined before the uri: folder "x" and uri
								// "a.mp3" open "x/a.mp3".
								if (assetPath != null && !"".equals(assetPath)) {
									assetUri = assetPath + "/" + assetUri;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetUri);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared before
								// the follow-up is posted.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio53357$17(this, pendingTi));
								}
							}
						} else {
							HtmlLoadTask task = new HtmlLoadTask(callback);
							trackInfoTask = task;
							task.execute(pendingTi.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Radio53357$18(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to service types 1, 2 and 4. An empty result array or a denied
	 * grant sets nothing. The pending code and index are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * When coming back, an expanded list is expanded again and a saved one is reloaded if it is
	 * less than a day old (86400000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus listStatus = Radio53357_PlaylistManager.getStatus(this);
			if (listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (listStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is showing; otherwise the
	 * last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && dialogView != null) {
			View scroll = dialogView.findViewById(R.id.track_info_scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action at most once per start cycle. Receivers are registered only
	 * while their fields are null, and onStop nulls them, so each start registers one fresh set.
	 * Ends by bringing the now-playing UI up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Saves an expandable list unless the manager is already saving it, then cancels the cache
	 * task. Unbinding also clears serviceBindPending so the next onStart binds again. Cached views
	 * are dropped so they are looked up anew.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio53357_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		nowPlayingView = null;
		seekBar = null;
		hideExpandProgress();
	}

	/**
	 * A swatch of -1 leaves the panel colour unchanged. The accent goes straight to
	 * applyThemeColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout llSwatch = (LinearLayout)findViewById(R.id.swatch_panel);
			if (llSwatch != null) {
				llSwatch.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(accent);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_player);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: LOADED and EXPANDED swap in the manager's current
	 * playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean serviceUsesPlaylist = false;
			if (loaded) {
				// Decided before the swap: the service takes the new list if it has none or its
				// list matches the current one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}
				// getPlayOrder runs before the playlist field is replaced, so the old list's order
				// (or the service's, or SEQUENTIAL) carries over. The repeat mode is reset to OFF.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist newPlaylist = Radio53357_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the LOADED path saves right away; EXPANDED relies on the manager's
					// save-after-expanding extra.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					updateNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAutoplayEnabled();
				}
				return;
			}
			if ("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist newPlaylist = Radio53357_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoplayEnabled();
				}
				hideExpandProgress();
				return;
			}
			if (!"com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that names no
					// PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideExpandProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoplayEnabled();
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes drive the
	 * buttons, blinking and time label; position and text broadcasts update the labels; errors
	 * replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setNowPlayingText(audioService.getNowPlayingText());
						}
						showPlayingControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// On stop, the status text is cleared unless it is already the default
						// placeholder.
						resetSeekBar();
						showPlayingControls(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.now_playing_default_text))) {
							setNowPlayingText("");
						}
						break;
					case Playing:
						isSeekEnabled();
						isTimeDisplayEnabled();
						updateNowPlaying();
						showPlayingControls(true);
						stopBlinking();
						break;
					case Paused:
						showPlayingControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so per-track indicators follow
				// playback.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0 and shows as the formatted zero time.
					int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				isTimeDisplayEnabled();
				int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}
			if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the default placeholder. A new text is blanked
				// while the service is stopped and the current status is not the placeholder.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.now_playing_default_text))) {
						text = "";
					}
				} else {
					text = getString(R.string.now_playing_default_text);
				}
				setNowPlayingText(text);
				return;
			}
			if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
				if (message != null) {
					setNowPlayingText(message);
				}
			}
		}
	}

	// Reconciles the cache state of each playlist item with the files on disk and the player state
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the playlist and
		 * services through it.
		 */
		Radio53357 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageReadable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// An entry marked cached whose file is missing, or whose
									// storage is not readable, loses its cached flag.
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// stored state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.isCached(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
