/*
 * Radio53356 is an Android activity that shows a list of radio stations and tracks and controls
 * their playback. It binds to AudioService and hands it the shared Playlist object, listens for
 * its local broadcasts and mirrors the state in a button bar, a time label and the list rows. The
 * playlist comes either straight from resource arrays or from Radio53356_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents and answers through broadcasts. onStart binds and
 * registers the receivers, and onStop saves, unbinds and unregisters them. A per-row context menu
 * leads to ringtone, share, track-info and cache actions, some of which first pass through
 * permission or settings prompts.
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

import com.mivorio.dev241078.app226431.AudioService.PlaybackState;
import com.mivorio.dev241078.app226431.Playlist.ExpandMode;
import com.mivorio.dev241078.app226431.Playlist.PlayOrder;
import com.mivorio.dev241078.app226431.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app226431.Playlist.RepeatMode;

import unnamed.ActionProgressHelper;
import unnamed.AdBannerHelper;
import unnamed.AssetDownloadTask;
import unnamed.BlinkController;
import unnamed.CacheLoader;
import unnamed.HtmlLoadTask;
import unnamed.LoadResult;
import unnamed.NetworkState;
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
 * The activity is its own click listener for the button bar, and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio53356 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. They carry the
	 * track-info dialog snapshot, the status line and the menu progress flags across recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
private static final String STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings.
	 * onActivityResult matches on this value to resume a pending ringtone action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
/**
 * Ids for the managed dialogs. showDialog creates them once through onCreateDialog and refreshes
 * them through onPrepareDialog each time they are shown.
 */
private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_TRACK_INFO = 3;
		/**
		 * Context-menu group ids. onContextItemSelected switches on the group, while the item id
		 * carries the playlist position. The first three also serve as permission request codes
		 * and map to ringtone, notification and alarm types respectively.
		 */
		private static final int RINGTONE_MENU_CATEGORY = 1;
		private static final int DOWNLOAD_MENU_CATEGORY = 2;
		private static final int CACHE_MENU_CATEGORY = 3;
		private static final int SHARE_MENU_CATEGORY = 4;
		private static final int MENU_CATEGORY_TRACK_INFO = 6;
		private static final int MENU_CATEGORY_CACHE_QUEUE = 11;
		private static final int MENU_CATEGORY_CACHE_MANUAL = 12;
		private static final int MENU_CATEGORY_CACHE_CANCEL = 13;
		private static final int CACHE_MENU_PLAY = 14;
		private static final int MENU_CATEGORY_CACHE_SAVE_OFFLINE = 15;
		private static final int MENU_CATEGORY_CACHE_SKIP = 16;
		private static final int MENU_CATEGORY_CACHE_STOP = 17;
		private static final int MENU_CATEGORY_CACHE_STOP_REPEAT = 18;
		private static final int MENU_CATEGORY_CACHE_DELETE_OFFLINE = 19;
	private static boolean enabled = true;
	/**
	 * Static, so every instance of the activity shares one checker. It is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
	private int themeBarColor;
	/**
	 * A value of -1 means no theme color is chosen yet. onCreate replaces it with
	 * ThemeHelper.getDefaultColor before it is used for the share fallback text.
	 */
	int themeColorIndex = -1;
	private String statusText;
	/**
	 * Remembers which ringtone action and row were chosen while a permission prompt or the
	 * settings screen is open. -1 means nothing is pending, and each outcome path resets both
	 * fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingPosition = -1;
	private PlayerType sourceType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast. Both colors start at a fixed translucent white until
	 * applyThemeColor replaces them.
	 */
	private Toast toast = null;private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
/**
 * serviceBound turns true only inside onServiceConnected. serviceBindRequested stops onStart from
 * issuing a second bind while one is already in flight. onStop clears both after unbinding.
 */
private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheLoader cacheHelper;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneMenuEnabled = false;

	private boolean downloadMenuEnabled = false;
	private boolean cacheMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean cacheBound = false;
	private Playlist playlist;
	/**
	 * A track index taken from the launching intent, or -1. It is consumed once, either on service
	 * connection or in refreshPlaylistView, whichever finds both the list and the service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, asks for index 0 to be played once the service and list are available. onCreate
	 * always starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private CacheSyncTask playlistSyncTask;
	/**
	 * Created on the thread that constructs the activity, the main thread. Task callbacks use it
	 * to move dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	private boolean labelVisible = false;
	boolean showingTrackInfo;
	/**
	 * On connect, the service is taken from the binder and the screen is refreshed. The two
	 * playlists are then reconciled, and any pending auto-play is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Radio53356.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio53356.this.serviceBound = true;

			// The UI refresh happens before the playlist reconciliation below. A list that is
			// already paused therefore starts blinking its time label at once.
			Radio53356.this.updatePlaybackUi();
			if (Radio53356.this.audioService != null && Radio53356.this.isPlaybackActive()) {
				if (Radio53356.this.audioService.getState() == PlaybackState.Paused) {
					if (Radio53356.this.blinkController != null) {
						Radio53356.this.blinkController.start();
					}
				}
			}

			// If the service holds a non-empty list that isSameAs this one, the activity adopts
			// the service's instance, so both share one current index and state. If the service
			// holds no list or an empty one, this list is pushed to it. A different non-empty list
			// in the service is left alone.
			if (Radio53356.this.playlist != null && Radio53356.this.audioService != null) {
				Playlist svcPlaylist = Radio53356.this.audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (Radio53356.this.playlist.isSameAs(svcPlaylist)) {
						Radio53356.this.playlist = svcPlaylist;
						Radio53356.this.audioService.playerType = 3;
						Radio53356.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio53356.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					Radio53356.this.audioService.setPlaylist(Radio53356.this.playlist);
					Radio53356.this.audioService.playerType = 3;
					Radio53356.this.audioService.setAutoResume(false);
				}

				// An explicit auto-play index wins over the pending flag. Both are cleared here so
				// auto-play runs only once per launch.
				if (Radio53356.this.autoPlayTrack >= 0) {
					Radio53356.this.playTrack(Radio53356.this.autoPlayTrack);
					Radio53356.this.autoPlayTrack = -1;
					Radio53356.this.autoPlayPending = false;
				} else if (Radio53356.this.autoPlayPending) {
					Radio53356.this.playTrack(0);
					Radio53356.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its last reference until onDestroy
			// nulls it.
			Radio53356.this.serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is switched to the audio_cache.dat file and then asked to
	 * mergeAndDelete the activity-specific cache file, in that order. On disconnect, the bound
	 * flag and cacheHelper are dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Radio53356.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio53356.this.cacheBound = true;
			Radio53356.this.cacheService.switchFile("audio_cache.dat");
			Radio53356.this.cacheService.mergeAndDelete("Radio53356_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio53356.this.cacheBound = false;
			Radio53356.this.cacheHelper = null;
		}
	};

	private TextView timeView;
	private TextView nowPlayingView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * Each run flips the time label between visible and invisible, so repeated runs make it blink.
	 * Playback states other than Paused stop the controller and force the label back to VISIBLE.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Radio53356.this.timeView != null) {
				Radio53356.this.timeView.setVisibility(Radio53356.this.labelVisible ? View.VISIBLE : View.INVISIBLE);
				Radio53356.this.labelVisible = !Radio53356.this.labelVisible;
			}
		}
	});

	/**
	 * Builds share text from an item. With no title it uses the uri alone. Otherwise it appends
	 * the non-empty album, artist and year in brackets. For example, title "Song", album "A" and
	 * year "1999" give "Song (A, 1999)". A null item yields an empty title, but the result is
	 * always passed through the share_text format.
	 */
	private String formatItemTitle(AudioItem aItem) {
		String title = "";
		if (aItem != null) {
			String aTitle = aItem.title;
			if (aTitle == null || aTitle.length() <= 0) {
				String uri = aItem.uri;
				if (uri != null && uri.length() > 0) {
					title = aItem.uri;
				}
			} else {
				String album = aItem.album;
				String artist = aItem.artist;
				String year = aItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = aTitle;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// For items with a link, the uri is appended after a space. A title already built
				// as "Song (A)" therefore becomes "Song (A) " followed by the uri.
				if (aItem.hasLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += aItem.uri;
				}
			}

		}
		return getString(R.string.share_text, title);
	}

	/**
	 * Stores the action and row, then checks WRITE_EXTERNAL_STORAGE. Without the permission it
	 * requests it, using aType as the request code, or shows a rationale first, and then returns.
	 * The grant arrives in onRequestPermissionsResult. With the permission already granted, it
	 * runs setRingtone directly.
	 */
	private void startRingtoneAction(int aType, int id) {
		pendingRequestType = aType;
		pendingPosition = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								aType);
			} else {
				// The positive button re-requests the permission using the stored
				// pendingRequestType, so the callback can still tell which action was chosen.
				// Negative and cancel both discard the pending action.
				showConfirmDialog(
						getString(R.string.message_file_permission_rationale),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Radio53356.this,
														new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
														Radio53356.this.pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Radio53356.this.pendingRequestType = -1;
										Radio53356.this.pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio53356.this.pendingRequestType = -1;
								Radio53356.this.pendingPosition = -1;
							}
						});
			}
			// Returning here leaves pendingPosition set, because onRequestPermissionsResult needs
			// it once the user answers.
			return;
		}

		// RINGTONE maps to TYPE_RINGTONE, DOWNLOAD to TYPE_NOTIFICATION and CACHE to TYPE_ALARM.
		// Any other value falls through and does nothing.
		switch (aType) {
			case RINGTONE_MENU_CATEGORY:
				setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case DOWNLOAD_MENU_CATEGORY:
				setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CACHE_MENU_CATEGORY:
				setRingtone(id, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestType = -1;
		pendingPosition = -1;
	}

	/**
	 * Polls the service position once per second. It reposts itself only while isPlaying is true,
	 * so the loop ends on its own after a pause or stop. A position of -1 sets the seek bar to -1
	 * and the label to "0:00". Without a seek bar it reposts through timeView instead.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Radio53356.this.audioService != null) {
				if (Radio53356.this.seekBar != null) {
					int timercount = Radio53356.this.audioService.getPosition();
					if (timercount != -1) {
						Radio53356.this.seekBar.setProgress(timercount);

						Radio53356.this.setTimeText(TimeFormatter.format(timercount));
					} else {
						Radio53356.this.seekBar.setProgress(timercount);
						Radio53356.this.setTimeText("0:00");
					}
					if (Radio53356.this.audioService.isPlaying()) {
						Radio53356.this.seekBar.postDelayed(Radio53356.this.progressRunnable, 1000L);
					}
				} else {
					int timercount = Radio53356.this.audioService.getPosition();
					if (timercount != -1) {
						Radio53356.this.setTimeText(TimeFormatter.format(timercount));
					} else {
						Radio53356.this.setTimeText("0:00");
					}

					if (Radio53356.this.audioService.isPlaying()) {
						Radio53356.this.timeView.postDelayed(Radio53356.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to load the saved JSON list, passing the given maximum age in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long udpateFrequency) {
		Intent svc = new Intent(
				"com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.action.LOAD", null,
				this, Radio53356_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
				"Radio53356_playlist.json");
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
				udpateFrequency);
		startService(svc);
	}

	/**
	 * Snapshot shown by the track-info dialog. trackInfoItem is non-null only while a load is in
	 * flight, which lets onCreate know to restore the loading dialog. All of these fields are
	 * saved in the instance state.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask currentTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Holds the uri that hasNewHtml compares against, and is carried through the saved instance
	 * state. It is volatile because task callbacks may touch it from other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the in-flight markers at once, so a save that happens before the posted work runs
	 * will not restore the loading dialog. Building the text and showing the dialog are posted to
	 * the handler, so they run on the UI thread even when called from a task callback.
	 */
	private void showTrackInfo(final AudioItem aItem, final LoadResult result) {
		currentTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOAD_TRACK_INFO);
					String ti;

					// The result is compared by reference with LoadResult.empty(). A null result
					// or the empty marker leaves only the item title and no status block.
					if (result != null && result != LoadResult.empty()) {
						String newLine = System.getProperty("line.separator");

						// When the loaded song title is non-empty, it goes two line separators
						// below the item title in the dialog heading.
						if (result.getSongTitle().length() > 0) {
							Radio53356.this.trackInfoTitle = aItem.title + newLine + newLine + result.getSongTitle();
						} else {
							Radio53356.this.trackInfoTitle = aItem.title;
						}

						// The status block takes its header from streamStatus, where non-zero
						// selects title_status_selected. It then adds four lines for current/max
						// listeners, peak listeners, unique listeners and bitrate, formatted
						// through the resource strings named here.
						ti = getString(result.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing) + newLine;
						ti += getString(R.string.metadata_album, result.currentListeners, result.maxListeners)
								+ newLine;
						ti += getString(R.string.metadata_artist, result.peakListeners)
								+ newLine;
						ti += getString(R.string.metadata_genre, result.uniqueListeners)
								+ newLine;
						ti += getString(R.string.metadata_track, result.bitrate);
					} else {
						Radio53356.this.trackInfoTitle = aItem.title;
						ti = "";
					}

					Radio53356.this.trackInfoShoutcast = ti;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows and
					// their dividers. The scroll position is reset to the top for the new content.
					Radio53356.this.trackInfoArtist = "";
					Radio53356.this.trackInfoAlbum = "";
					Radio53356.this.trackInfoYear = "";
					Radio53356.this.trackInfoDescription = aItem.description;
					Radio53356.this.trackInfoScrollY = 0;
					Radio53356.this.showingTrackInfo = true;
					Radio53356.this.showDialog(DIALOG_TRACK_INFO);
					Radio53356.this.hasNewHtml(aItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the play order to the activity's list and to the service's list, which may be the
	 * same object. It then persists the order under PLAYLIST_MODE using a synchronous commit. A
	 * null or empty message, as passed from the options menu, shows no toast.
	 */
	private void setPlaylistMode(PlayOrder aNewMode,
								 String aMessage) {
		if (playlist != null) {
			playlist.playOrder = aNewMode;
		}

		Playlist svcp = null;
		if (audioService != null) {
			svcp = audioService.getPlaylist();
		}

		if (svcp != null) {
			svcp.playOrder = aNewMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aNewMode.name());
				editor.commit();
			}
		}

		if (aMessage != null && aMessage.length() > 0) {
			showToast(aMessage);
		}
	}

	/**
	 * Pushes the repeat mode to the service through its setter and to the local list, then
	 * persists it under REPEAT_MODE. As in setPlaylistMode, the toast appears only for a non-empty
	 * message.
	 */
	private void setRepeatMode(RepeatMode aNewMode,
							   String aMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(aNewMode);
		}

		if (playlist != null) {
			playlist.repeatMode = aNewMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aNewMode.name());
				editor.commit();
			}
		}

		if (aMessage != null && aMessage.length() > 0) {
			showToast(aMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument. Dismissing
	 * the dialog without a button reaches only the cancel listener.
	 */
	private void showConfirmDialog(String aMessage,
								   DialogInterface.OnClickListener aOnClickListener,
								   DialogInterface.OnCancelListener aOnCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, aOnClickListener)
				.setNegativeButton(android.R.string.cancel, aOnClickListener)
				.setOnCancelListener(aOnCancelListener).create();
		dialog.show();
	}

	/**
	 * The pause-style layout (play hidden, previous shown) is used only when the caller asks for
	 * it and this list is the one the service is playing. Otherwise play is shown and previous is
	 * hidden. Button views are looked up lazily the first time they are needed.
	 */
	private void updateTransportButtons(boolean aShowPaused) {
		boolean showPause = false;
		if (aShowPaused) {
			if (isPlaybackActive()) {
				showPause = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.best_buttons_play_button);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.best_buttons_prev_button);
		}
		if (previousButton != null) {
			if (showPause) {
				previousButton.setVisibility(View.VISIBLE);
			} else {
				previousButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null id that differs from lastBadHtml. A null id always gives false,
	 * which onPrepareDialog treats as "show empty info" without starting a load.
	 */
	private boolean hasNewHtml(String aId) {
		return aId != null && !aId.equals(lastBadHtml);
	}

	/**
	 * Remembers the action and row, then explains and opens the system write-settings screen for
	 * this package. When the user returns, onActivityResult rechecks the permission and resumes
	 * startRingtoneAction with the stored values.
	 */
	private void requestWriteSettings(final int aType, final int aPosition) {
		pendingRequestType = aType;
		pendingPosition = aPosition;
		showConfirmDialog(getString(R.string.message_write_settings_rationale),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri
										.parse("package:com.mivorio.dev241078.app226431"));
								startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio53356.this.pendingRequestType = -1;
								Radio53356.this.pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio53356.this.pendingRequestType = -1;
						Radio53356.this.pendingPosition = -1;
					}
				});
	}

	/**
	 * Null or empty text is ignored. Otherwise one Toast instance is created lazily and has its
	 * text replaced, instead of a new toast being made for every message.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * With -1 the accent is derived as the contrast color of the theme's theme_colorAccentLight.
	 * If that attribute does not resolve, the previous accentColor stays. tintColor is a blend of
	 * the theme color and the accent, but only accentColor is applied to the play, previous and
	 * next buttons, the now-playing text and the time label.
	 */
	private void applyThemeColor(int aThemeColor) {
		int color = aThemeColor;
		if (color == -1) {
			int attrId = ThemeAttributes.resolveAttribute(this, R.attr.theme_colorAccentLight);
			if (attrId != 0) {
				color = ThemeAttributes.getContrastColor(
						ThemeAttributes.getColor(this, attrId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		tintColor = accentColor;
		int attrId = ThemeAttributes
				.resolveAttribute(this, R.attr.theme_colorAccentLight);
		if (attrId != 0) {
			tintColor = ThemeAttributes.blend(
					ThemeAttributes.getColor(this, attrId), accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.best_buttons_play_button);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView prevView = (ImageView) findViewById(R.id.best_buttons_prev_button);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.now_playing);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView timeView = (TextView) findViewById(R.id.best_buttons_time_view);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}

		ImageView nextView = (ImageView) findViewById(R.id.best_buttons_next_button);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks the requirements in order: external storage mounted, a list present, a valid index, a
	 * non-stream item, and telephony for TYPE_RINGTONE. The first check that fails shows its
	 * toast. When all pass, SetRingtoneService is started with the item, the list folder and the
	 * ringtone type.
	 */
	private void setRingtone(int aPosition, int aRingtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.error_setting_ringtone, getRingtoneLabel(aRingtoneType)),
					Toast.LENGTH_LONG).show();
		} else {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(aPosition)) {
					item = playlist.getItem(aPosition);
				}
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(
								this,
								getString(R.string.message_streams_not_allowed,
										getRingtoneLabel(aRingtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the phone ringtone type needs telephony. Notification and alarm
						// sounds proceed on devices without a phone radio.
						if (!hasTelephony() && (aRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.message_telephony_not_available,
									Toast.LENGTH_LONG).show();
						} else {
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra(
									"com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM",
									item);
							svc.putExtra(
									"com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							svc.putExtra(
									"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE",
									aRingtoneType);

							startService(svc);
						}
					}
				} else {
					Toast.makeText(this, R.string.invalid_track_data,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_audio_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The label is found on first use and cached. If the layout lacks it, the call is a no-op.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.best_buttons_time_view);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

/**
 * Sets the list cursor first so the service sees the chosen index, then hands over the list and
 * sends PLAY with TRACK_INDEX. startService comes before bindService so the service keeps running
 * after this activity unbinds. The item is read from the adapter, so a missing adapter or item
 * means nothing is played.
 */
private void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent svc = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			svc.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", id);

			startService(svc);

			// Clearing the cached view makes the next updatePlaybackUi rewrite the now-playing
			// text. That method only sets the text when nowPlayingView is null.
			nowPlayingView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Records the text in statusText, which is saved across recreation and compared against the
	 * buffering string, before looking up the view. Once the lookup succeeds, nowPlayingView is
	 * non-null, so updatePlaybackUi stops overwriting the text until it is cleared again.
	 */
	private void setNowPlayingText(String text) {
		statusText = text;
		if (nowPlayingView == null) {
			nowPlayingView = (TextView)findViewById(R.id.now_playing);
		}
		if (nowPlayingView != null) {
			nowPlayingView.setText(text);
		}
	}

	/**
	 * Maps each RingtoneManager type to its menu label. Any other type throws
	 * IllegalArgumentException, so callers must pass one of these three types.
	 */
	private String getRingtoneLabel(int aType) {
		switch (aType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.menu_save_as_alarm);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone_description);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.menu_save_as_notification);
		}
		throw new IllegalArgumentException("Invalid type: " + aType);
	}

	/**
	 * Negative positions are ignored. This covers -1, which a RecyclerView reports for rows that
	 * are no longer bound.
	 */
	@Override
	public void onTrackClick(int aPosition) {
		if (aPosition >= 0) {
			playTrack(aPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu is built only for a valid row. Each entry's item id is the row position and its
	 * group is the action category, which is how onContextItemSelected recovers both. The ringtone
	 * entry also requires telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int aPosition) {
		if (playlist != null && playlist.isValidIndex(aPosition)) {
			AudioItem item = playlist.getItem(aPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENU_CATEGORY_TRACK_INFO, aPosition, 0,
						R.string.menu_help_track_info);
			} else {
				menu.setHeaderTitle(R.string.metadata_not_available);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_CATEGORY, aPosition, 0,
						R.string.menu_save_as_ringtone);
			}
			if (downloadMenuEnabled) {
				menu.add(DOWNLOAD_MENU_CATEGORY, aPosition, 0,
						R.string.menu_access_status);
			}
			if (cacheMenuEnabled) {
				menu.add(CACHE_MENU_CATEGORY, aPosition, 0,
						R.string.menu_access_details);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_CATEGORY, aPosition, 0,
						R.string.menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.abradio_title);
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
		return getResources().getStringArray(R.array.parent_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker, passing the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled here. If the permission is now granted and both
	 * pending values are set, the ringtone flow resumes; otherwise the pending action is dropped.
	 * Every result is still passed on to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingPosition != -1) {
						startRingtoneAction(pendingRequestType, pendingPosition);
					}
				} else {
					pendingRequestType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the button bar. The play button hands the list to the service and plays from the
	 * current index, or from 0 when there is no list. The button with the prev id sends the
	 * service's pause action, and the one with the next id sends its stop action.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.best_buttons_play_button:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent svc = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());

						int pos = 0;
						if (playlist != null) {
							pos = playlist.getCurrentIndex();
						}

						svc.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", pos);
						svc.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);

						startService(svc);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.best_buttons_prev_button:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case R.id.best_buttons_next_button:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				// When this list is the one playing, the service steps back. Otherwise only the
				// local cursor moves and the rows are redrawn, without starting playback.
				case R.id.best_buttons_rewind_button:
					if (isPlaybackActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.no_audio_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
					}
					break;
				// Mirrors rewind: the service advances when it is playing this list, and otherwise
				// the local cursor advances manually and the list is redrawn.
				case R.id.best_buttons_forward_button:
					if (isPlaybackActive()) {
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(
									this,
									R.string.no_audio_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Toggles between sequential and shuffle, starting from the saved play order.
				case R.id.button_mode_order:
					PlayOrder newMode;
					if (getPlaylistModeSetting() == PlayOrder.SEQUENTIAL) {
						newMode = PlayOrder.SHUFFLE;
						setPlaylistMode(newMode,
								getString(R.string.message_playlist_mode_shuffle_on));
					} else {
						newMode = PlayOrder.SEQUENTIAL;
						setPlaylistMode(newMode,
								getString(R.string.message_playlist_mode_shuffle_off));
					}
					break;
				case R.id.button_repeat_mode:
					// Cycles from the list's current repeat mode: off, one track, all tracks.
					RepeatMode mode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : RepeatMode.OFF;
					switch (mode) {
						case OFF:
							mode = RepeatMode.ONE_TRACK;
							setRepeatMode(mode,
									getString(R.string.message_repeat_one_track));
							break;
						case ONE_TRACK:
							mode = RepeatMode.ALL_TRACKS;
							setRepeatMode(mode,
									getString(R.string.message_repeat_all_tracks));
							break;
						case ALL_TRACKS:
							mode = RepeatMode.OFF;
							setRepeatMode(mode,
									getString(R.string.message_repeat_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * The item id is the row position, and -1 is passed straight to super. Each handled group
	 * returns true from the final statement, even when its branch did nothing. For example, SHARE
	 * with no list shows a toast, breaks out of the switch and still returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int mi = item.getItemId();
		if (mi != -1) {
			switch (item.getGroupId()) {
				// When settings can already be written, the flow goes straight to the
				// storage-permission step. Otherwise the user is sent to the write-settings screen
				// first, and the action resumes in onActivityResult.
				case RINGTONE_MENU_CATEGORY:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneAction(RINGTONE_MENU_CATEGORY, mi);
						} else {
							requestWriteSettings(RINGTONE_MENU_CATEGORY, mi);
						}
						return true;
					}
					break;
				case DOWNLOAD_MENU_CATEGORY:
					if (downloadMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneAction(DOWNLOAD_MENU_CATEGORY, mi);
						} else {
							requestWriteSettings(DOWNLOAD_MENU_CATEGORY, mi);
						}
						return true;
					}
					break;
				case CACHE_MENU_CATEGORY:
					if (cacheMenuEnabled) {
						if (canWriteSettings()) {
							startRingtoneAction(CACHE_MENU_CATEGORY, mi);
						} else {
							requestWriteSettings(CACHE_MENU_CATEGORY, mi);
						}
						return true;
					}
					break;
				// Shares formatItemTitle's text, falling back to the app name for the current
				// theme. Only a valid item yields an intent. A missing list or item shows a toast
				// instead.
				case SHARE_MENU_CATEGORY:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem aItem = playlist.getItem(mi);
							if (aItem != null) {
								String title = formatItemTitle(aItem);

								if (title.length() == 0) {
									title = getString(
											R.string.share_text,
											ThemeHelper.getAppName(this,
													themeColorIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(
										this,
										R.string.invalid_track_data,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.no_audio_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Only records the item and shows the loading dialog. The actual fetch starts in
				// onPrepareDialog, which runs on every show.
				case MENU_CATEGORY_TRACK_INFO:
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(mi);
						if (aItem != null) {
							boolean gettingUrl = aItem.trackType.isStream();
							trackInfoItem = aItem;
							showDialog(DIALOG_LOAD_TRACK_INFO);
						}
					}
					break;
				// Both cache groups act only on downloadable, non-stream items. QUEUE downloads
				// and then auto-plays, while MANUAL only downloads.
				case MENU_CATEGORY_CACHE_QUEUE:
				case MENU_CATEGORY_CACHE_MANUAL:
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(mi);
						if (aItem != null && aItem.isDownloadable()) {
							if (!aItem.trackType.isStream()) {
								boolean autoPlay = item.getGroupId() == MENU_CATEGORY_CACHE_QUEUE;
								if (autoPlay) {
									// Auto-play is packaged as a PendingIntent that the cache side
									// can fire after the download. It carries a PLAY intent for
									// the track and a nested PendingIntent that reloads the list.
									// Each PendingIntent takes a fresh request code from
									// NotificationIds.next(), so PendingIntents with different
									// extras are not matched to one another.
									int requestCode = NotificationIds.next();
									Playlist currentList = playlist;
									String trackTitle = aItem.title;
									Intent svc = new Intent(
											"com.mivorio.dev241078.app226431.audio.action.PLAY", null,
											this, AudioService.class);
									svc.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX",
											mi);
									svc.putExtra(
											"com.mivorio.dev241078.app226431.extra.PLAYER_TYPE",
											3);
									if (currentList != null) {
										svc.putExtra(
												"com.mivorio.dev241078.app226431.extra.PLAYLIST_ID",
												currentList.id);
									}
									svc.putExtra(
											"com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
											Radio53356_PlaylistManager.getActionPrefix());
									if (trackTitle != null
											&& !trackTitle.isEmpty()) {
										svc.putExtra("com.mivorio.dev241078.app226431.extra.TITLE",
												trackTitle);
									}

									Intent syncIntent = Radio53356_PlaylistManager
											.createLoadIntent(
													this,
													"Radio53356_playlist.json");
									svc.putExtra(
											"com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													NotificationIds.next(),
													syncIntent, 0));
									PendingIntent pendingIntent = PendingIntent
											.getService(this, requestCode, svc,
													0);
									if (pendingIntent != null) {
										// With the cache service bound, it is called directly.
										// Otherwise a DOWNLOAD intent carries the uri and the
										// auto-play PendingIntent, and the service is started to
										// handle it.
										if (cacheService != null) {
											cacheService.download(aItem.uri,
													false, true, pendingIntent);
										} else {
											svc = new Intent(
													"com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
											svc.putExtra(
													"com.mivorio.dev241078.app226431.extra.FROM_URI",
													aItem.uri);
											svc.putExtra(
													"com.mivorio.dev241078.app226431.extra.AUTOPLAY",
													true);
											svc.putExtra(
													"com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(svc);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(
												this,
												R.string.error_creating_intent,
												Toast.LENGTH_LONG).show();
									}
								} else {
									// A manual download carries no auto-play intent. It goes
									// through the bound service, or through a DOWNLOAD intent with
									// AUTOPLAY false.
									if (cacheService != null) {
										cacheService.downloadFile(aItem.uri);
									} else {
										Intent svc = new Intent(
												"com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										svc.putExtra(
												"com.mivorio.dev241078.app226431.extra.FROM_URI",
												aItem.uri);
										svc.putExtra(
												"com.mivorio.dev241078.app226431.extra.AUTOPLAY",
												false);
										startService(svc);
									}
								}
							}
						}
					}
					break;
				case MENU_CATEGORY_CACHE_CANCEL:
					if (playlist != null && cacheService != null) {
						AudioItem aItem = playlist.getItem(mi);
						if (aItem != null) {
							cacheService.cancelDownload(aItem.uri);
						}
					}
					break;
				case CACHE_MENU_PLAY:
				case MENU_CATEGORY_CACHE_SAVE_OFFLINE:
					playTrack(mi);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Acts only when the service is playing this list and the row is its current
				// track. The pause action is then sent, and the menu reports the item as handled.
				case MENU_CATEGORY_CACHE_SKIP:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(mi)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent svc = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(svc);
							return true;
						}
					}
					break;
				case MENU_CATEGORY_CACHE_STOP:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(mi)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent svc = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(svc);
							return true;
						}
					}
					break;
				// For the current track, playback is stopped directly and the cached progress is
				// reset to 0. For other rows only the progress is reset, and only when the cache
				// service is bound. The rows are redrawn when anything changed.
				case MENU_CATEGORY_CACHE_STOP_REPEAT:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						boolean enabled = false;
						if (playing && playlist.isCurrentIndex(mi)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(mi), 0);
							}
							enabled = true;
						} else if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(mi), 0);
							enabled = true;
						}

						if (enabled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// The cached copy is deleted through the bound service, or through a DELETE intent
				// when the service is not bound.
				case MENU_CATEGORY_CACHE_DELETE_OFFLINE:
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(mi);
						if (aItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(aItem.uri);
							} else {
								Intent svc = new Intent(
										"com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								svc.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI",
										aItem.uri);
								startService(svc);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen, restores saved state, chooses where the playlist comes from, and applies
	 * the initial colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.abradio_title);

		// The stub is inflated before the buttons are looked up, because they live in
		// best_buttons_layout. NO_ID keeps the stub's own id on the inflated layout, which
		// onToolbarSwatchReady later finds as a LinearLayout.
		ViewStub stub = (ViewStub) findViewById(R.id.best_buttons_stub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.best_buttons_layout);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.best_buttons_play_button);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (previousButton == null) {
			previousButton = (ImageButton) findViewById(R.id.best_buttons_prev_button);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		if (nextButton == null) {
			nextButton = (ImageButton) findViewById(R.id.best_buttons_next_button);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorIndex == -1) {
			themeColorIndex = ThemeHelper.getDefaultColor(this);
		}

		boolean restoringTrackInfo;
		// Track info counts as being restored if the dialog was showing or a load was in flight,
		// meaning a saved trackInfoItem exists.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD7HTML);
			trackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if(trackInfoItem != null){
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setNowPlayingText(statusText);
			}
			// Restores the menu progress flags, so a refresh action and spinner requested before
			// recreation are honoured when the options menu is rebuilt.
			progressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start. Recreating the activity, for example on
		// rotation, does not restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent
					.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded with a maximum age of 86,400,000
		// ms (24 hours), or 0 while track info is shown or restored. A non-expandable list is
		// built synchronously from the station resource arrays. When the manager is busy, the
		// activity waits for its broadcasts and shows progress while it is expanding.
		if (!Radio53356_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.station_types,
					R.array.station_list);
			if (playlistExpandable) {
				refreshAction = true;
				long interval = 86400000L;
				if (showingTrackInfo || restoringTrackInfo) {
					interval = 0;
				}
				loadPlaylist(interval);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio53356/radio_playlist_226431_241078_53356";
				expander = expander.loadResources(this, R.array.station_list, R.array.station_names,
						R.array.station_descriptions, R.array.station_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.playOrder = getPlaylistModeSetting();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.station_types,
						R.array.station_list);
				refreshAction = playlistExpandable;
			}
			if(Radio53356_PlaylistManager.isExpanding(this)) {
				updateProgressFlag();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_layout);
		AdBannerHelper.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// Starts with theme-derived colors. onToolbarSwatchReady calls this again later with the
		// toolbar's light color.
		applyThemeColor(-1);
	}

	/**
	 * The Activity creates each dialog once and keeps it until removeDialog. trackInfoView is kept
	 * so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				int resource = R.layout.dialog_track_info;
				trackInfoView = factory.inflate(resource, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_track_info_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Both ways of closing the dialog clear showingTrackInfo, so it is
								// not saved and shown again after recreation.
								Radio53356.this.showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio53356.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_LOAD_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.metadata_loading));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and forgets the item, so a late callback is
				// ignored by HtmlTaskCallback. The dialog is removed so the next request creates a
				// fresh one. Nothing happens here when no task is running.
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (Radio53356.this.currentTask != null) {
									Radio53356.this.currentTask.cancel(true);
									Radio53356.this.currentTask = null;
									Radio53356.this.trackInfoItem = null;
									Radio53356.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is forced always-visible with a white icon. The refresh item is kept only
	 * when refreshAction is set. Its reference is stored for the progress spinner, and a spinner
	 * requested before the menu existed (progressWhenReady) is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.action_share_track);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_action_share_white_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.action_share_track);
		}
		if (refreshAction) {
			repeatMenuItem = menu.findItem(R.id.action_refresh);
			if(progressWhenReady) {
				updateProgressFlag();
			}
		} else {
			repeatMenuItem = null;
			menu.removeItem(R.id.action_refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_layout);
		AdBannerHelper.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll and playback state before expanding, so refreshPlaylistView can
	 * restore the scroll position afterwards. Any item not marked handled here falls through to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.action_refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Share text comes from the service's now-playing text while it is active, unless that
			// text is the buffering placeholder, followed by the item's link. Otherwise the
			// current list item is formatted. The app name is used when both give nothing.
			case R.id.action_share_track:
				String title = "";
				if (audioService != null && audioService.isActive()) {
					String aTitle = audioService.getNowPlayingText();
					if (aTitle != null && aTitle.length() > 0
							&& !aTitle.equals(getString(R.string.buffering))) {
						title = getString(R.string.share_text, aTitle);
					}
					AudioItem aItem = audioService.getCurrentItem();
					if (aItem != null && aItem.hasLink()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += aItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem aItem = playlist.getCurrentItem();
						title = formatItemTitle(aItem);
					}
				}

				if (title.length() == 0) {
					title = getString(R.string.share_text,
							ThemeHelper.getAppName(this, themeColorIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);
				result = true;
				break;
			case R.id.best_buttons_next_button:
				if (audioService != null) {
					Intent svc = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(svc);
				}
				result = true;
				break;
			case R.id.action_sequential_order:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.action_shuffle_order:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.action_stop:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.action_all_tracks:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.action_one_track:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.action_announcements:
				Toast.makeText(this, R.string.message_no_release_notes_found,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the scroll index and playback state each time the activity leaves the
		// foreground. retainingInstance is cleared here and set again only in
		// onRetainCustomNonConfigurationInstance.
		savePlaybackState();
		retainingInstance = false;

	}

	/**
	 * Runs every time a managed dialog is shown. For track info, the view is filled from the
	 * snapshot fields. For the loading dialog, the fetch starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				View view = trackInfoView;
				if (showingTrackInfo && view != null) {
					TextView titleView = (TextView) view
							.findViewById(R.id.TrackInfoTitle);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.no_title));
						}
					}

					// Each optional row (artist, album, year, status block, description) has two
					// dividers. The row and both dividers are shown together when the text is
					// non-empty and hidden together otherwise.
					View divider1View = view
							.findViewById(R.id.TrackInfoArtistDivider1);
					View divider2View = view
							.findViewById(R.id.TrackInfoArtistDivider2);
					titleView = (TextView) view
							.findViewById(R.id.TrackInfoArtist);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (divider1View != null) {
							divider1View.setVisibility(View.VISIBLE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.VISIBLE);
						}
						if (titleView != null) {
							titleView.setText(trackInfoArtist);
							titleView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider1View != null) {
							divider1View.setVisibility(View.GONE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.GONE);
						}
						if (titleView != null) {
							titleView.setVisibility(View.GONE);
						}
					}

					divider1View = view
							.findViewById(R.id.TrackInfoAlbumDivider1);
					divider2View = view
							.findViewById(R.id.TrackInfoAlbumDivider2);
					titleView = (TextView) view
							.findViewById(R.id.TrackInfoAlbum);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (divider1View != null) {
							divider1View.setVisibility(View.VISIBLE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.VISIBLE);
						}
						if (titleView != null) {
							titleView.setText(trackInfoAlbum);
							titleView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider1View != null) {
							divider1View.setVisibility(View.GONE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.GONE);
						}
						if (titleView != null) {
							titleView.setVisibility(View.GONE);
						}
					}

					divider1View = view
							.findViewById(R.id.TrackInfoYearDivider1);
					divider2View = view
							.findViewById(R.id.TrackInfoYearDivider2);
					titleView = (TextView) view
							.findViewById(R.id.TrackInfoYear);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (divider1View != null) {
							divider1View.setVisibility(View.VISIBLE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.VISIBLE);
						}
						if (titleView != null) {
							titleView.setText(trackInfoYear);
							titleView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider1View != null) {
							divider1View.setVisibility(View.GONE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.GONE);
						}
						if (titleView != null) {
							titleView.setVisibility(View.GONE);
						}
					}

					divider1View = view
							.findViewById(R.id.TrackInfoShoutcastDivider1);
					divider2View = view
							.findViewById(R.id.TrackInfoShoutcastDivider2);
					titleView = (TextView) view
							.findViewById(R.id.TrackInfoShoutcast);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (divider1View != null) {
							divider1View.setVisibility(View.VISIBLE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.VISIBLE);
						}
						if (titleView != null) {
							titleView.setText(trackInfoShoutcast);
							titleView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider1View != null) {
							divider1View.setVisibility(View.GONE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.GONE);
						}
						if (titleView != null) {
							titleView.setVisibility(View.GONE);
						}
					}

					divider1View = view
							.findViewById(R.id.TrackInfoDescriptionDivider1);
					divider2View = view
							.findViewById(R.id.TrackInfoDescriptionDivider2);
					titleView = (TextView) view
							.findViewById(R.id.TrackInfoDescription);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (divider1View != null) {
							divider1View.setVisibility(View.VISIBLE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.VISIBLE);
						}
						if (titleView != null) {
							titleView.setText(trackInfoDescription);
							titleView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the new text has been
							// laid out. Calling scrollTo immediately would act on the old content
							// height.
							final ScrollView scroller = (ScrollView) view
									.findViewById(R.id.TrackInfoScroller);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (divider1View != null) {
							divider1View.setVisibility(View.GONE);
						}
						if (divider2View != null) {
							divider2View.setVisibility(View.GONE);
						}
						if (titleView != null) {
							titleView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Streams use TrackInfoLoadTask, unless hasNewHtml rejects the uri, in which case
			// empty info is shown at once. Asset items open a descriptor from the assets, and
			// other items use HtmlLoadTask. Each task reports through an HtmlTaskCallback bound to
			// the item.
			case DIALOG_LOAD_TRACK_INFO:
				AudioItem aItem = trackInfoItem;
				if (aItem != null) {
					boolean gettingUrl = aItem.trackType.isStream();
					if (gettingUrl) {
						if (hasNewHtml(aItem.uri)) {
							trackInfoItem = aItem;
								TrackInfoLoadTask task = new TrackInfoLoadTask(
										new HtmlTaskCallback(aItem));
								currentTask = task;
								task.execute(new String[]{aItem.uri});
						} else {
							showTrackInfo(aItem, LoadResult.empty());
						}
					} else {
						trackInfoItem = aItem;
						HtmlTaskCallback callback = new HtmlTaskCallback(
								aItem);
						if (aItem.isAsset()) {
							AssetDownloadTask task = new AssetDownloadTask(
									callback);
							currentTask = task;
							try {
								// The asset path is the list folder plus the uri, so folder
								// "radio" and uri "a.mp3" open "radio/a.mp3". An empty or absent
								// folder uses the uri alone. If opening fails, the markers are
								// cleared and empty info is shown instead.
								String assetName = aItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null
										&& !"".equals(assetFolder)) {
									assetName = assetFolder + "/"
											+ assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(
													aItem,
													LoadResult.empty());
										}
									});
								}
							}
						} else {
							HtmlLoadTask task = new HtmlLoadTask(
									callback);
							currentTask = task;
							task.execute(new String[]{aItem.uri});
						}
					}
				} else {
					// Without an item, for instance after a cancelled load, the dialog is simply
					// removed. The removal is posted so it runs after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_LOAD_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * The request code is the menu category set in startRingtoneAction. Each category applies its
	 * ringtone type to pendingPosition when the first result is granted. The pending values are
	 * cleared on every path, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case DOWNLOAD_MENU_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CACHE_MENU_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	/**
	 * Only expandable lists react here, based on the manager's status. EXPANDED triggers another
	 * expansion, and SAVED reloads with a 24-hour maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus status = Radio53356_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long interval = 86400000L;

				loadPlaylist(interval);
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
		// Marks that the instance is being retained across a configuration change. onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog snapshot and flags. The scroll position is read from the live view only
	 * while track info is showing. Otherwise the key is omitted and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO,
					trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7HTML,
				lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView
					.findViewById(R.id.TrackInfoScroller);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE,
				trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM,
				trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST,
				trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR,
				trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
				refreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds with a START intent if no bind is active or requested, and registers three local
	 * receivers. Each registration is guarded by a null check so repeated onStart calls do not
	 * double-register, and onStop unregisters and nulls each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent svc = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this,
					AudioService.class);
			svc.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
			bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the controls in case the service was already bound. On a fresh bind,
		// onServiceConnected repeats this once the connection arrives.
		updatePlaybackUi();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding it. The
	 * activity then unbinds, unregisters the receivers, drops its cached views and hides the
	 * refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio53356_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (playlistSyncTask != null) {
		playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// These cached views are dropped on stop. setNowPlayingText and the STOPPED handler look
		// them up again when they are next needed.
		nowPlayingView = null;
		seekBar = null;

		stopProgress();
	}

	/**
	 * The dark swatch colors the button bar background. The light one goes to applyThemeColor,
	 * where -1 falls back to the theme-derived accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		if (darkColor != -1) {
			themeBarColor = darkColor;
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.best_buttons_stub);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(themeBarColor);
			}
		}
		applyThemeColor(lightColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_playlist);
	}

	/**
	 * progressWhenReady defers the spinner until the menu exists. refreshAction decides whether
	 * the refresh item is kept. repeatMenuItem holds that item, or null when it has been removed.
	 */
	private boolean progressWhenReady;
	private boolean refreshAction;
	private boolean retainingInstance;
	private MenuItem repeatMenuItem;

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a freshly built list with the manager before starting EXPAND. Unlike onCreate, it
	 * does not call loadResources; the resource array ids travel as extras instead, along with the
	 * file name and a request to save after expanding. The refresh spinner is started until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent svc = new Intent(
				"com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53356_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio53356/radio_playlist_226431_241078_53356";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playOrder = getPlaylistModeSetting();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio53356_PlaylistManager.setCurrentPlaylist(expander.build());

		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.station_list);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.station_names);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.station_descriptions);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.station_types);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
				"Radio53356_playlist.json");
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		updateProgressFlag();
	}

	/**
	 * Creates the adapter on first use, or swaps the list into the existing one. It then restores
	 * the scroll position saved under listIndex by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.list_item);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Uses the activity's own preferences, which are separate from the shared file behind
		// getAudioPreferences. Row 0 is used when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on a different list. A list
		// already paused in the service is not restarted. autoPlayTrack is cleared either way, and
		// autoPlayPending is cleared only when one of the two requests was considered.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !same)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !same)) {
						playTrack(0);
					}
				} else return;
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. getPlaylistModeSetting
	 * reads the order from it.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev241078.app226431.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads the play order saved under PLAYLIST_MODE. With nothing saved it falls back to the
	 * list, then the service, then SEQUENTIAL.
	 */
	private PlayOrder getPlaylistModeSetting() {
		PlayOrder mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (saved != null) {
			// Enum.valueOf throws IllegalArgumentException when the stored name matches no
			// PlayOrder constant.
			mode = PlayOrder.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1). When a list
	 * exists, it also saves its state name and current index; playerState must be non-null there,
	 * because name() is called on it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int lastIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == -1) {
				lastIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);
					PlaybackState lastState;
					if (playlist != null) {
						lastState = playlist.playerState;
						editor.putString("playerState", lastState.name());
						int lastTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", lastTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a list is loaded and the service holds one that isSameAs it. Most playback UI
	 * and the broadcast receiver are gated on this check.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings permission did not exist, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Otherwise only PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null
				|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the spinner if the refresh item already exists. Otherwise it sets progressWhenReady so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void updateProgressFlag() {
		if (repeatMenuItem != null) {
			ActionProgressHelper.showProgress(repeatMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopProgress() {
		if(repeatMenuItem != null) {
			ActionProgressHelper.hideProgress(repeatMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The list is registered with the manager before the SAVE intent is sent, so the manager saves
	 * this list under the JSON file name.
	 */
	private void savePlaylist() {
		Intent svc = new Intent(
				"com.mivorio.dev241078.app226431."
				+ "Radio53356.PlaylistManager.action.SAVE", null,
				this, Radio53356_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
				"Radio53356_playlist.json");
		Radio53356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * Acts only while the service plays this list. The now-playing text is set only when the view
	 * cache is empty, and the position label is refreshed. removeCallbacks before posting keeps at
	 * most one polling loop queued on timeView, even when this method is called repeatedly.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				if (audioService.isActive()) {
					if (nowPlayingView == null) {
						setNowPlayingText(audioService
								.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeView != null) {
							timeView.removeCallbacks(progressRunnable);
							timeView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();
				updateTransportButtons(playing);
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track position when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different object that isSameAs the new list, the track is
		// relocated. The old index is kept while it still points at the playing item; otherwise
		// the item is searched for, then its uri. For example, a track that moved from index 2 to
		// index 5 ends up at 5. An invalid result leaves the new list's index unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int position = currentPlaylist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(position),
							audioService.getCurrentItem())) {
						AudioItem aItem = audioService.getCurrentItem();
						if (aItem != null) {
							position = newPlaylist.indexOf(aItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(aItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if(newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over, so the rows show the right indicator.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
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
	 * Adopts lists delivered by the manager. LOADED and EXPANDED both install the manager's list
	 * with repeat OFF and the saved play order, sync it to the service and redraw. NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced, so it compares against the old list. It
				// is true when the service has no list or was on the old one; the new list is then
				// handed to the service.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode mode = RepeatMode.OFF;
				PlayOrder playMode = getPlaylistModeSetting();

				Playlist newPlaylist = Radio53356_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playOrder = playMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A loaded list is saved back to the file. The expanded branch below does not
					// save, because the EXPAND request already asked the manager to save after
					// expanding.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// After loading, a list that is paused in the service resumes the blinking
					// time label, matching what onServiceConnected does.
					boolean startProgress = audioService != null
							&& isPlaybackActive()
							&& audioService.getState() == PlaybackState.Paused;
					if (startProgress) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode mode = RepeatMode.OFF;
				PlayOrder playMode = getPlaylistModeSetting();

				Playlist newPlaylist = Radio53356_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playOrder = playMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopProgress();
			}  else if ("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String str = intent
						.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
				// Enum.valueOf throws IllegalArgumentException for an unknown status name. Only an
				// expansion error changes the screen here, by hiding the spinner.
				if (str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the UI, but only while the service plays this list. Broadcasts
	 * about any other list return straight away.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing = isPlaybackActive();
			if (!playing) {
				return;
			}

			if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);

				// A missing STATE extra reaches PlaybackState.valueOf as null, and Enum.valueOf
				// throws NullPointerException for a null name.
				PlaybackState state = PlaybackState
						.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setNowPlayingText(audioService
									.getNowPlayingText());
						}
						updateTransportButtons(true);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On stop, the seek bar and label are reset and blinking ends. The status line
					// is blanked unless it shows the buffering placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.previewSeekBar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateTransportButtons(false);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.buffering))) {
							setNowPlayingText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateTransportButtons(true);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateTransportButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
				}

				// Rows are redrawn after every state change, so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent, which makes the label
					// show TimeFormatter's format of 0.
					int sp = intent.getIntExtra(
							"com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					seekBar.setProgress(sp);
					setTimeText(TimeFormatter.format(sp));
				} else {
					int sp = intent.getIntExtra(
							"com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(sp));
				}
			} else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
				// Empty text is replaced by the buffering placeholder. Real text is blanked when
				// the service is stopped and the current status is not the buffering placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.buffering);
				} else {
					if (audioService != null) {
						PlaybackState state = audioService
								.getState();
						if (state == PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.buffering))) {
							text = "";
						}
					}
				}
				setNowPlayingText(text);
			} else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
				if (msg != null) {
					setNowPlayingText(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Binds a load result to the item it was started for. Results from a task other than
	 * currentTask, whether cancelled or superseded, are ignored; a task that does match is cleared
	 * before showTrackInfo runs.
	 */
	public final class HtmlTaskCallback
			implements HtmlTaskListener {
		AudioItem aItem;

		HtmlTaskCallback(AudioItem anItem) {
			super();
			this.aItem = anItem;
		}

		@Override
		public void onHtmlLoaded(
				AsyncTask task, final LoadResult result) {
			if (task != null && task == currentTask) {
				currentTask = null;
				showTrackInfo(aItem, result);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the files on disk in the background. It
	 * returns true when any entry changed, and onPostExecute then redraws the rows. It reads the
	 * activity through the radio field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio53356 radio;

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final Boolean doInBackground(Object[] p1) {
			boolean cancelled = false;
			boolean specialCase0 = radio.playlist == null
					|| radio.cacheService == null;
			if (specialCase0) {
				if (radio.playlist != null) {
					AudioCacheService svc = radio.cacheService;
				}
			} else {
				// When isStorageReadable returns false, every fileExists test below is false.
				// Cached items are then marked uncached, and DOWNLOADED items are reset to NONE.
				boolean onLine = NetworkState.isStorageReadable();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					boolean specialCase1 = radio.playlist
							.isSameAs(radio.audioService.getPlaylist());
					// nowPlaying is the service's current item only when the service plays this
					// list. Otherwise it is the AudioItem.empty() placeholder.
					AudioItem nowPlaying = specialCase1 ? radio.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = radio.playlist.getItem(i);
						if (aItem != null) {
							String aURL = aItem.uri;
							boolean specialCase2 = aItem.isSameAs(nowPlaying);
							boolean isNowPlaying = specialCase1 && specialCase2;

							// For downloaded uris, a cached entry whose file is gone is marked
							// uncached. A DOWNLOADED entry becomes cached if its file exists, or
							// NONE if not. Both cases count as a change.
							if (radio.cacheService.isDownloaded(aURL)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(aURL);
								if (cacheItem.cached) {
									boolean fileExists = onLine
											&& (radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											radio.cacheService
													.cachePath(cacheItem.fileName))
											.exists());
									if (!fileExists) {
										radio.cacheService
												.setCached(aURL, false);
										cancelled = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = onLine
											&& (radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											radio.cacheService
													.cachePath(cacheItem.fileName))
											.exists());
									if (fileExists) {
										radio.cacheService.setCached(aURL, true);
									} else {
										radio.cacheService.setStatus(
												aURL,
												CacheItem.CacheState.NONE);
									}

									cancelled = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// QUEUED entries start downloading when downloads are allowed,
								// limited to downloadable non-stream items. A PLAYING or STREAMING
								// entry that is not the current track is reset to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (aItem.isDownloadable()
											&& !(aItem.trackType.isStream())) {
										radio.cacheService.downloadFile(aItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!specialCase1 || !specialCase2)) {
										radio.cacheService.setStatus(aURL,
												CacheItem.CacheState.STOPPED);
										cancelled = true;
								}
							}

							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service. Any other service state skips the status update for that
							// item.
							if (isNowPlaying) {
								CacheItem.CacheState aView;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										aView = CacheItem.CacheState.STREAMING;
									} else {
										aView = CacheItem.CacheState.PLAYING;
									}
								} else if (radio.audioService.isPaused()) {
									aView = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								radio.cacheService.setStatus(aURL, aView);

								cancelled = true;
							}
						}
					}
				} else {
					// Without a playback service, only the file reconciliation runs. Play-state
					// statuses are left untouched.
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem aItem = radio.playlist.getItem(i);
						if (aItem != null) {
							String aURL = aItem.uri;
							if (radio.cacheService.isDownloaded(aURL)) {
								CacheItem cacheItem = radio.cacheService
										.getItem(aURL);
								if (cacheItem.cached) {
									boolean fileExists = onLine
											&& (radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											radio.cacheService
													.cachePath(cacheItem.fileName))
											.exists());
									if (!fileExists) {
										radio.cacheService
												.setCached(aURL, false);
										cancelled = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = onLine
											&& (radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
											radio.cacheService
													.cachePath(cacheItem.fileName))
											.exists());
									if (fileExists) {
										radio.cacheService.setCached(aURL, true);
									} else {
										radio.cacheService.setStatus(
												aURL,
												CacheItem.CacheState.NONE);
									}

									cancelled = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(cancelled);
		}

		/**
		 * A cancelled task changes nothing. Otherwise the rows are redrawn only when at least one
		 * cache entry changed.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (isCancelled()) {
				return;
			}
			if (result && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
