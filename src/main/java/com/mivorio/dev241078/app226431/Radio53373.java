/*
 * Drives a player screen for a fixed radio playlist: it builds or loads a Playlist, shows it
 * through a PlaylistAdapter in a RecyclerView, and sends play, pause, stop and step requests to
 * AudioService as Intents while also holding a bound reference to it. The service connection,
 * three local broadcast receivers and a once-a-second Runnable keep the status text, time label,
 * seek bar and buttons in step with the service. Long-press choices pass write-settings and
 * storage permission checks before reaching SetRingtoneService, or go to AudioCacheService. Track
 * details load in background tasks into two managed dialogs, and state survives recreation through
 * the Bundle and SharedPreferences.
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

import com.mivorio.dev241078.app226431.AudioService.PlaybackState;
import com.mivorio.dev241078.app226431.Playlist.ExpandMode;
import com.mivorio.dev241078.app226431.Playlist.PlayOrder;
import com.mivorio.dev241078.app226431.Playlist.RepeatMode;

import unnamed.ActionProgressHelper;
import unnamed.AdBannerHelper;
import unnamed.AssetDownloadTask;
import unnamed.BlinkController;
import unnamed.CacheLoader;
import unnamed.LoadResult;
import unnamed.NetworkState;
import unnamed.NotificationIds;
import unnamed.PlaylistAdapter;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.HtmlLoadTask;
import unnamed.ThemeAttributes;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoadTask;
import unnamed.TrackInfoTask;

/**
 * Implements the transport-button clicks and the row click and long-press callbacks of
 * PlaylistAdapter. onStart binds to the audio service and registers the receivers, and onStop
 * undoes both, so audioService can be null or stale between those calls; nearly every path checks
 * it first.
 */
public class Radio53373 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this screen can reach a parent
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Builds the key "radio_event" by lowercasing the literal "Radio" and adding a suffix.
     */
    private static String eventName() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog: the info
	 * dialog shows the gathered track fields, and the getting-info dialog is an indeterminate
	 * progress dialog whose preparation starts the load for pendingItem.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Need to keep track of these to save/restore during activity lifecycle changes
    int themeId = -1;
	/**
	 * Last status text, kept apart from the view so it survives a missing view and can be written
	 * to the Bundle and restored in onCreate.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the info dialog body; read from the live view in onSaveInstanceState,
	 * restored after layout in onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int infoScrollY;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog opens, cleared when
	 * a result arrives or the load is cancelled, and parceled into the Bundle so a recreated
	 * activity restarts the request in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isNewHtml, saved and restored under the "LastBad7Html" key; volatile makes
	 * every read see the most recent write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that Radio53373_PlaylistManager loads and
	 * expands; it decides whether onRestart reloads and onStop saves through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshPlaylistView starts track 0 once both the
	 * service and the playlist are present, then clears the flag.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the framework retains a non-configuration instance for a configuration change, and
	 * cleared again in the next onPause.
	 */
	private boolean configChanging;
	// Index of the track waiting for a permission result
    private int pendingTrackIndex = -1;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader pendingCacheRequest;

	// Whether the time view is shown in the current blink phase
	private boolean textBlinkVisible = false;
	// Blinks the time view on and off
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time view according to the flag and then flips it, so
            // visible and invisible phases alternate; because the flag starts false, the first
            // tick after start hides the label.
            if (null != timeView) {
                if (textBlinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
	// List of tracks
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
	// Whether the refresh action should be displayed
    private boolean needRefresh;
	// Whether the track info dialog is showing
    boolean showingTrackInfo;
	// Used to turn an animating indicator on or off on the refresh menu item if there is one
    private MenuItem refreshMenuItem;
	// true if a refresh is pending but we haven't finished initializing the options menu
    private boolean progressPending;

	/**
	 * Playlist on display. After the audio service connects it may be swapped for the service's
	 * own instance so both share updates, and the playlist manager's LOADED and EXPANDED
	 * broadcasts replace it again.
	 */
	private Playlist playlist;
    // Show seconds played / total seconds for selected track
    private SeekBar seekBar;
	// Reference to the text view for duration of playing/selected track
    private TextView timeView;
	// Reference to the text view for the name of the playing/selected track
    private TextView statusView;
    // Reference to the imagebutton for play/pause
    private ImageButton playButton;
    // Reference to the imagebutton for previous
    private ImageButton previousButton;
    // Reference to the imagebutton for next
    private ImageButton nextButton;
	// These are used to save/restore permission-related state when onActivityResult() is called for system permissions
	// See onActivityResult() for usage.
    private int pendingPermissionType = -1;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks there stop a second registration of the same receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers register with it, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager receiverManager;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown one instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Both colors start at the same fixed value and are overwritten by applyThemeColor once the
     * theme or toolbar swatch is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding
     * again while a bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Flags gating the context menu: groups 1, 2, 3 and 4 are only added by
     * onCreateTrackContextMenu and only acted on in onContextItemSelected when the matching flag
     * is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean removeMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, pinned to the toolbar, or
     * removes it.
     */
    private boolean showShareOption = true;
    /**
     * Read from the launching Intent's "AutoPlayTrack" extra on a fresh start only; -1 means
     * nothing to auto-play, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;                     // Settable by calling activity
    /**
     * Bound to the looper of the thread constructing the activity, so Runnables posted from task
     * callbacks run their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog contents
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Taken from the binder's serviceRef on connect and set to null in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Runs on each bind: it syncs the player UI, restarts blinking for a paused track, makes the
     * activity and service share one Playlist, and finally consumes any pending auto-play once
     * both sides are ready.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // The cast only succeeds when the audio service's binder is a ServiceBinder.
            ServiceBinder binder = (ServiceBinder)iservice;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track of this playlist restarts the blinking time label that marks the
            // paused state.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Without both a playlist and a service there is nothing to link; pending auto-play
            // then waits for refreshPlaylistView.
            if (null == playlist || audioService == null) return;

            Playlist service = audioService.getPlaylist();
            if (null != service && service.size() != 0) {
                // When isSameAs reports a match, the service's instance is adopted so the current
                // index and player state come from the service rather than the freshly loaded
                // copy.
                if (playlist.isSameAs(service)) {
                    // Link the just-prepared playlist from the audio service to the one for display
                    // (there may be differences)
                    playlist = service;
                    // Player type 3 and auto-resume off are the same pair set on the service
                    // before play requests elsewhere in this activity.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // The adapter is re-pointed at the adopted instance so its rows reflect the
                    // service's state, not the replaced list.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(service);
                    }
                }
            }
            else {
                // We just connected to an audio service that has no playlist yet; but we loaded a playlist for display.
                // Link the display playlist to the audio service so they can share future updates
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            }
            
            // The track from the launching Intent takes priority over generic auto-play; both
            // flags are cleared so a later reconnect does not start playback a second time.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }
        // Called when the service's process goes away; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to "audio_cache.dat" and "Radio53373_cache.dat" is
     * merged into it through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio53373_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    // Creates a display title for the track that includes album/artist/year and radio station, if available
    private String buildDisplayTitle(AudioItem item) {
        // Worked example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
        // a stream item then gets a space and its uri appended, and the result is formatted into
        // the listening_snippet string.
        String trackTitle = "";
        if (null != item) {
            String text = item.title;
            if (null != text && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is present,
                // and commas go only between parts that exist, so "Song (1999)" has no stray
                // comma.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }
                // Stream entries carry their uri in the text so a shared title also gives the
                // stream address.
                if (item.trackType.isStream()) {
                    trackTitle = (text.length() > 0 ? text + " " : text) + item.uri;
                } else
                    trackTitle = text;
            } else {
                // An empty or null title falls back to the uri alone; if the uri is empty too, an
                // empty string is formatted into the snippet.
                text = item.uri;
                if (null != text && text.length() > 0)
                    trackTitle = item.uri;
            }
        }
        return getString(R.string.listening_snippet, trackTitle);
    }

    /**
     * Stores the pending type and track before asking, so onActivityResult can resume the same
     * request when the system settings screen returns.
     */
    private void requestWriteSettingsPermission(int rtType, int trackIndex) {
        pendingPermissionType = rtType;
        pendingTrackIndex = trackIndex;

        // Show confirm dialog to ask user granting permission
        DialogInterface.OnClickListener ok =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system page where the user allows this package to
                                // change system settings; request code 50 is the one
                                // onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Cancel and any other button drop the pending request, so a later
                            // settings result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        // Dismissal by back or an outside touch also clears the pending request.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed), ok, cancel);
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions are treated as already
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second gate after the write-settings check. Without storage permission it either explains
     * first, when the system suggests a rationale, or requests directly; with permission it maps
     * the menu type to a SetRingtoneService type and installs the track at once.
     */
    private void cacheWithPermission(int rtType, int trackIndex) {
        pendingPermissionType = rtType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission before; the dialog explains, and OK
            // repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show confirm dialog to ask user granting permission
                DialogInterface.OnClickListener ok =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the menu type (1, 2 or 3), which
                                    // onRequestPermissionsResult switches on to pick the ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Radio53373.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.permission_needed), ok, cancel);
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
            // The answer arrives later in onRequestPermissionsResult, so the pending fields stay
            // set until then.
            return;
        }

        // Permission has already been granted
        switch (rtType) {
            // Menu types 1, 2 and 3 map to ringtone types 1, 2 and 4, the only values
            // ringtoneTypeLabel accepts.
            case 1:
                cacheTrack(trackIndex, 1);
                break;
            case 2:
                cacheTrack(trackIndex, 2);
                break;
            case 3:
                cacheTrack(trackIndex, 4);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 come from cacheWithPermission and repeat its mapping to ringtone
     * types 1, 2 and 4; an empty result array means the request was interrupted and nothing is
     * installed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cacheTrack(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cacheTrack(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cacheTrack(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset for every code, including ones passed to the superclass, so the next request
        // starts clean.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Asks Radio53373_PlaylistManager to load "Radio53373_playlist.json" with the given maximum
     * age in milliseconds; the outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.action.LOAD", null, this, Radio53373_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53373_playlist.json");
        saveIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(saveIntent);
    }

    // Shows dialog with metadata info from shoutcast data, or a message if that fails
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The pending fields are cleared at once, so a cancel of the progress dialog after this
        // point finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
			// Posting moves the dialog work onto the handler's looper regardless of the thread the
			// task callback ran on.
			handler.post(new Runnable() {
				@Override
				public void run() {
                    // removeDialog discards the managed progress dialog, so onCreateDialog builds
                    // a fresh one next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String msg = "";
                    // LoadResult.empty() is compared by reference and marks a skipped or failed
                    // load, in which case only the item title is shown.
                    if (null != result && result != LoadResult.empty()) {
                        final String endl = System.getProperty("line.separator");
                        int len = result.getSongTitle().length();
                        // A non-empty current song title goes two line breaks below the item
                        // title.
                        if (len > 0) {
                            trackTitle = item.title + endl + endl + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The stream status chooses between two heading strings. The remaining
                        // lines fill in current/unique, peak and maximum listeners and bitrate.
                        msg = getString(result.streamStatus != 0x0 ? R.string.title_status_selected : R.string.title_status_playing)
                                + endl + getString(R.string.title_port_listeners, result.currentListeners, result.uniqueListeners) + endl
                                + getString(R.string.title_listen_url, result.peakListeners) + endl
                                + getString(R.string.title_genre, result.maxListeners) + endl
                                + getString(R.string.title_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = msg;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this kind of info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New content starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills and hides the rows from the
                    // fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
    }

    /**
     * Accepts the SetRingtoneService types 1, 2 and 4 and throws IllegalArgumentException for
     * anything else, so callers must map menu types first.
     */
    private String ringtoneTypeLabel(int type) {
        int resid;
        switch (type) {
            case 1:
                resid = R.string.ringtone_description;
                break;
            case 2:
                resid = R.string.notification_description;
                break;
            case 4:
                resid = R.string.alarm_description;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * Checks run in order: external storage mounted, playlist loaded, index valid, item not a
     * stream, and a telephony-capable device for type 1; each failure shows a long toast naming
     * the problem instead of starting the service.
     */
    private void cacheTrack(final int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    AudioItem.TrackType cacheItem = item.trackType;
                    if (cacheItem.isStream()) {
                        // Stream items have no local file to install, so they are refused with a
                        // message naming the ringtone type.
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the ringtone type go to
                        // SetRingtoneService; its broadcasts come back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtone_install_error, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Devices without telephony cannot set a ringtone
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE is treated as a
        // device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows an alert dialog with messages for user to confirm an action
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener that switches on the button constant, so OK and Cancel
        // are told apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

	 /**
	  * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	  */
	 @Override
	 public void onTrackClick(int position) {
        // Play the selected track
		if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
	 }

	/**
	 * Visible means playing and this playlist is the service's: the play button is then hidden and
	 * the previous button shown, otherwise the reverse. Buttons are looked up lazily because the
	 * fields may not be filled yet.
	 */
	private void updateControlVisibility(boolean playing) {
        // Toggle between the play and pause buttons
        boolean visible = playing && isPlaylistPlaying();
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == previousButton)
            previousButton = (ImageButton)findViewById(R.id.previous);
        if (null != previousButton) {
            if (visible)
                previousButton.setVisibility(View.VISIBLE);
            else
                previousButton.setVisibility(View.GONE);
        }
	}

    // True if the uri differs from the last one whose info could not be read
    private boolean isNewHtml(String uri) {
        // A null uri is never new; while lastBadHtml is null every non-null uri counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Updates the play position once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            // The Runnable reposts itself only while the service reports playing, so it stops on
            // pause or stop and is started again by refreshPlayerUi.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // It posts on whichever view exists, the seek bar or the time view; onStop
                    // removes it from both.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (-1 != position)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

    /**
     * Caches the time view on first use; without R.id.playtime in the layout this does nothing.
     */
    private void setTimeText(String text) {
        if (null == timeView)
            timeView = (TextView)findViewById(R.id.playtime);
        if (null != timeView)
            timeView.setText(text);
    }

    /**
     * True when the service is present and its playlist matches the displayed one by isSameAs,
     * whether or not audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With -1 the primary color is the contrast color of a theme attribute's color; any other
     * value is used directly. The secondary color then blends the attribute's color with the
     * primary, and the primary tints the buttons and both labels.
     */
    private void applyThemeColor(int lightDarkDefault) {
        if (lightDarkDefault == -1) {
            int accentId = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (accentId != 0) {
                int color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, accentId));
                primaryColor = color;
            }
        } else {
            primaryColor = lightDarkDefault;
        }

        // The secondary color falls back to the primary when the attribute does not resolve, which
        // resolveAttribute reports as 0.
        secondaryColor = primaryColor;
        int alphaId = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (alphaId != 0) {
            int alphaColor = ThemeAttributes.getColor(this, alphaId);
            secondaryColor = ThemeAttributes.blend(alphaColor, primaryColor);
        }
        // Views are looked up again here because the button fields may still be null when the
        // swatch arrives.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (null != playButton) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView previousButton = (ImageView)findViewById(R.id.previous);
        if (null != previousButton) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playStatus = (TextView)findViewById(R.id.playstatus);
        if (null != playStatus) {
            playStatus.setTextColor(primaryColor);
        }
        TextView playTime = (TextView)findViewById(R.id.playtime);
        if (null != playTime) {
            playTime.setTextColor(primaryColor);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Runs when user picks a context menu option
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		// Item id is the index of the track for which the context menu was opened
        int position = mi.getItemId();
        // An id of -1 means the item was not added by onCreateTrackContextMenu, so the superclass
        // handles it.
        if (position == -1) {
            return super.onContextItemSelected(mi);
        }
        // The group id selects the action: 1 to 3 install a ringtone, notification or alarm
        // through the permission chain, 4 shares, 6 opens track info, 11 to 19 drive downloads,
        // playback and the cache, and 14 and 15 play. A disabled or unusable case breaks out and
        // still returns true.
        switch(mi.getGroupId()) {
            case 1: {
                if (!ringtoneMenuEnabled)
                    break;
                // Write-settings access is checked first; the storage check in cacheWithPermission
                // follows once it is granted.
                if (canWriteSettings()) {
                    cacheWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            case 2: {
                if (!downloadMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    cacheWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            case 3: {
                if (!removeMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    cacheWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            case 4: {
                if (!shareMenuEnabled)
                    break;
                // The share Intent is only built for an existing item; failures show a toast and
                // the selection still counts as handled.
                Intent shareIntent = null;

                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);

                    if (null != item) {
                        String trackTitle = buildDisplayTitle(item);
                        // An empty title falls back to a snippet naming the app.
                        if (0 == trackTitle.length())
                            trackTitle = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, themeId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                    } else {
                        Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
                if (null != shareIntent)
                    startActivity(shareIntent);
                return true;
            }
            case 11: {
                // Only for a remote track that is not downloaded yet
                if (null == playlist) break;
                AudioItem item = playlist.getItem(position);
                if (null == item) break;
                if (!item.isDownloadable()) break;
                AudioItem.TrackType cacheItem = item.trackType;
                if (cacheItem.isStream()) break;
                // The fresh id from NotificationIds is the request code of the auto-play
                // PendingIntent, so it stays separate from earlier ones whose intents differ only
                // in extras.
                final int id = NotificationIds.next();
                Playlist list = playlist;
                String title = item.title;
                // Builds the play request fired after the download completes; it carries the track
                // index, player type 3, the playlist id, the manager prefix, the title when
                // present, and a PendingIntent that reloads the saved playlist.
                Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                if (null != list) {
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", list.id);
                }
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53373_PlaylistManager.getIntentPrefix());
                if (null != title && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                }
                Intent playIntent = Radio53373_PlaylistManager.createLoadIntent(this, "Radio53373_playlist.json");
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.next(), playIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, id, intent, 0);
                // A null PendingIntent ends the request with a position-error toast.
                if (null == autoPlayIntent) {
                    Toast.makeText(Radio53373.this, R.string.position_error, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD Intent with autoplay on and the PendingIntent attached.
                if (null != audioCacheService) {
                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Same checks as group 11, but the file is downloaded without autoplay.
            case 12: {
                // Only for a remote track that is not downloaded yet
                if (null == playlist) break;
                AudioItem item = playlist.getItem(position);
                if (null == item) break;
                if (!item.isDownloadable()) break;
                AudioItem.TrackType cacheItem = item.trackType;
                if (cacheItem.isStream()) break;
                if (null != audioCacheService) {
                    audioCacheService.downloadFile(item.uri);
                } else {
                    Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancelling needs a bound cache service; without it the case breaks and the selection
            // is still consumed.
            case 13: {
                if (null == playlist || null == audioCacheService) break;
                AudioItem item = playlist.getItem(position);
                if (null == item) break;
                audioCacheService.cancelDownload(item.uri);
                return true;
            }
            // Pauses only when the item is the current track of the playlist the service holds;
            // any other row is ignored.
            case 16: {
                if (null == audioService || null == playlist) break;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlaylistPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Same guard as group 16, sending the stop action instead.
            case 17: {
                if (null == audioService || null == playlist) break;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlaylistPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Resets the saved position of the item to 0 in the cache service, stopping playback
            // first if it is the current track; the list is redrawn only when something was
            // changed.
            case 18: {
                if (null == audioService || null == playlist) break;
                boolean refresh = false;
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isPlaylistPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.stopPlayback();
                    if (null != audioCacheService) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                    }
                    refresh = true;
                } else {
                    if (null != audioCacheService) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                        refresh = true;
                    }
                }
                if (refresh) {
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE Intent when the cache service
            // is not bound.
            case 19: {
                if (null == playlist) break;
                AudioItem item = playlist.getItem(position);
                if (null == item) break;
                if (null != audioCacheService) {
                    audioCacheService.deleteCached(item.uri);
                } else {
                    // Fall back to starting the cache service with an Intent
                    Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                return true;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog reads pendingItem to
            // choose and start the matching loader.
            case 6: {
                if (null == playlist)
                    break;
                AudioItem item = playlist.getItem(position);
                if (null != item) {
                    item.trackType.isStream();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }
            // Plain play entries with the same effect as tapping the row.
            case 14:
            case 15: {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            default:
                return super.onContextItemSelected(mi);
        }
        // Reached through a break from a disabled or unusable case; the selection is still
        // consumed.
        return true;
	 }

    // Show context menu when user long-presses on a track
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry stores the track position as its item id, which onContextItemSelected reads
		// back, while the group id picks the action.
		if (null == playlist || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
            // Group 6 starts the track-info flow in onContextItemSelected.
            menu.add(6, position, 0, R.string.action_play);
        } else {
            menu.setHeaderTitle(R.string.context_song);
        }

        // The ringtone entry is offered only on devices that report telephony.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.menu_item_set_ringtone);
        }

        if (downloadMenuEnabled) {
            menu.add(2, position, 0, R.string.menu_item_set_notification);
        }

        if (removeMenuEnabled) {
            menu.add(3, position, 0, R.string.menu_item_set_alarm);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.menu_item_share);
        }
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_53373);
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
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * The refresh item is kept only when needRefresh is set; its reference lets updateRefreshItem
	 * animate it, and a progress requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
           menu.removeItem(R.id.share);
        }
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
		}
		else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Items that set isHandled return true directly; any other item goes to the superclass. The
	 * mode items pass a null message, so no toast is shown for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
        boolean isHandled = false;
		switch(mi.getItemId()) {
			case R.id.favorites: {
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                isHandled = true;
			}
			break;
			// Shuffle and sequential leave isHandled false, so the superclass also receives these
			// items.
			case R.id.plmode_shuffle: {
				setPlaylistMode(PlayOrder.SHUFFLE, null);
			}
			break;
			case R.id.plmode_sequential: {
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			}
			break;
			// Repeat items apply only with a loaded playlist, and only then count as handled.
			case R.id.rtmode_normal: {
                if (null != playlist) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }

			}
			break;
			case R.id.rtmode_repeat_all: {
                if (null != playlist) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
			}
			break;
			case R.id.rtmode_repeat_one: {
                if (null != playlist) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
			}
			break;
			case R.id.next: {
				// The options menu's stop item
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
			}
			break;
			// Saves the list position, then asks the playlist manager to expand again from
			// resources; the result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh: {
                isHandled = true;

                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
			}
			break;
            case R.id.share: {
                // Share the playing track, or the selected one
                String trackTitle = "";
                // While the service is active its now-playing text is used unless it equals the
                // no_selection placeholder, and a stream's uri is appended after a space.
                if (null != audioService && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (null != text && text.length() > 0 && !text.equals(getString(R.string.no_selection))) {
                        trackTitle = getString(R.string.listening_snippet, text);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (null != item && item.trackType.isStream()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += item.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    trackTitle = buildDisplayTitle(item);
                }
                if (0 == trackTitle.length())
                    trackTitle = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                isHandled = true;
            }
            break;
		}
        if (!isHandled) {
            if (super.onOptionsItemSelected(mi)) {
                return true;
            }
        } else {
            return isHandled;
        }
        return false;
	}

	/**
	 * Runs before each showing of a managed dialog: for the info dialog it fills or hides each row
	 * from the track fields, and for the progress dialog it starts the loader that fits
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == DIALOG_TRACK_INFO) {
			// Views are only filled while showingTrackInfo is set.
			if (showingTrackInfo) {
                TextView tv = null;
				// infoView comes from onCreateDialog, which runs before the first onPrepareDialog
				// for this id.
				View v = infoView;
                if (null != v) {
                    tv = (TextView) v.findViewById(R.id.title);
                    if (null != tv)
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.no_title));

                    // Each row has a label, a colon and a text view that are shown or hidden
                    // together; an empty or null value hides all three.
                    View labelView = v.findViewById(R.id.trackInfoArtistLabel);
                    View colonView = v.findViewById(R.id.trackInfoArtistColon);
                    tv = (TextView) v.findViewById(R.id.trackInfoArtistText);
					if (trackArtist != null && trackArtist.length() > 0) {
                        if (null != labelView) labelView.setVisibility(View.VISIBLE);
                        if (null != colonView) colonView.setVisibility(View.VISIBLE);
                        if (null != tv) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != labelView) labelView.setVisibility(View.GONE);
                        if (null != colonView) colonView.setVisibility(View.GONE);
                        if (null != tv) tv.setVisibility(View.GONE);
                    }

                    labelView = v.findViewById(R.id.trackInfoAlbumLabel);
                    colonView = v.findViewById(R.id.trackInfoAlbumColon);
                    tv = (TextView) v.findViewById(R.id.trackInfoAlbumText);
					if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (null != labelView) labelView.setVisibility(View.VISIBLE);
                        if (null != colonView) colonView.setVisibility(View.VISIBLE);
                        if (null != tv) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != labelView) labelView.setVisibility(View.GONE);
                        if (null != colonView) colonView.setVisibility(View.GONE);
                        if (null != tv) tv.setVisibility(View.GONE);
                    }

                    labelView = v.findViewById(R.id.trackInfoYearLabel);
                    colonView = v.findViewById(R.id.trackInfoYearColon);
                    tv = (TextView) v.findViewById(R.id.trackInfoYearText);
					if (trackYear != null && trackYear.length() > 0) {
                        if (null != labelView) labelView.setVisibility(View.VISIBLE);
                        if (null != colonView) colonView.setVisibility(View.VISIBLE);
                        if (null != tv) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != labelView) labelView.setVisibility(View.GONE);
                        if (null != colonView) colonView.setVisibility(View.GONE);
                        if (null != tv) tv.setVisibility(View.GONE);
                    }

                    labelView = v.findViewById(R.id.trackInfoRadioLabel);
                    colonView = v.findViewById(R.id.trackInfoRadioColon);
                    tv = (TextView) v.findViewById(R.id.trackInfoRadioText);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (null != labelView) labelView.setVisibility(View.VISIBLE);
                        if (null != colonView) colonView.setVisibility(View.VISIBLE);
                        if (null != tv) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != labelView) labelView.setVisibility(View.GONE);
                        if (null != colonView) colonView.setVisibility(View.GONE);
                        if (null != tv) tv.setVisibility(View.GONE);
                    }

                    labelView = v.findViewById(R.id.trackInfoDescriptionLabel);
                    colonView = v.findViewById(R.id.trackInfoDescriptionColon);
                    tv = (TextView) v.findViewById(R.id.trackInfoDescriptionText);
					if (trackDescription != null && trackDescription.length() > 0) {
                        if (null != labelView) labelView.setVisibility(View.VISIBLE);
                        if (null != colonView) colonView.setVisibility(View.VISIBLE);
                        if (null != tv) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Layout may still be underway, so post this
                            final ScrollView sv = (ScrollView) v.findViewById(R.id.infobody);
                            // The offset is applied after layout so the scroll range exists.
                            if (null != sv) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != labelView) labelView.setVisibility(View.GONE);
                        if (null != colonView) colonView.setVisibility(View.GONE);
                        if (null != tv) tv.setVisibility(View.GONE);
                    }
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingItem can come from the Bundle after recreation, in which case this restarts
			// the interrupted load.
			final AudioItem item = pendingItem;
			if (item != null) {
                AudioItem.TrackType cacheItem = item.trackType;
                if (cacheItem.isStream()) {
                    // A uri equal to lastBadHtml skips the network load and shows title-only info
                    // through LoadResult.empty().
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Stream info loads through TrackInfoLoadTask from the uri, and its
                        // callback opens the info dialog.
                        TrackInfoLoadTask task = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                        });
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Assets open relative to the playlist folder: folder "F" and uri "t.mp3"
                    // become "F/t.mp3", and an empty folder leaves the uri as is.
                    if (item.isAsset()) {
                        AssetDownloadTask task = new AssetDownloadTask(receiver);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (null != path && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset drops the request and closes the progress dialog, so
                            // no info dialog appears.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (null != handler) {
                                handler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are loaded by HtmlLoadTask from their uri.
                        HtmlLoadTask task = new HtmlLoadTask(receiver);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
				// With no pending item the progress dialog just closes.
				if (null != handler) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
            }
		}
	}
	
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View infoView;

    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling the progress dialog cancels a running task with interruption, clears
				// the pending fields and removes the dialog; with no task the dialog just closes.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.loading));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation; the managed dialog then reuses this view
                // until it is removed.
                infoView = inflater.inflate(R.layout.track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
				.setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// OK and cancel both clear the flag, so onPrepareDialog and
						// onSaveInstanceState treat the dialog as closed.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
			}
		}
		return super.onCreateDialog(id);
	}

	// Sets up the controls and the track list, restores saved state and loads the playlist.
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);

        receiverManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_radio_53373);

        // The ad stub is replaced by the action bar layout; if inflation yields no view the stub
        // is hidden.
        ViewStub adStub = (ViewStub) findViewById(R.id.adStub);
        if (null != adStub) {
            adStub.setLayoutResource(R.layout.action_bar_layout);
            adStub.setInflatedId(ViewStub.NO_ID);
            View view = adStub.inflate();
            if (null == view) {
                adStub.setVisibility(View.GONE);
            }
        }

        // Buttons present in the layout get this activity as their click listener.
        if (null == playButton) 
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == previousButton) 
            previousButton = (ImageButton)findViewById(R.id.previous);
        if (null != previousButton)
            previousButton.setOnClickListener(this);
        if (null == nextButton) 
            nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == themeId) {
            themeId = ThemeHelper.getDefaultColor(this);
        }

        boolean waitingMetaData = false;
        // Restores the info dialog fields, pending track, status text and refresh flags saved by
        // onSaveInstanceState; waitingMetaData records an info load that was still in progress.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitingMetaData = null != pendingItem;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras apply only to a fresh start; after recreation the saved state is used
        // instead.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so only flags are set; otherwise the playlist is loaded through the manager or built
		// here.
		if (!Radio53373_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio53373_types, R.array.radio53373_files);
            // An expandable playlist is loaded by the playlist manager; the list is shown when its broadcast arrives
			if (playlistExpandable) {
                needRefresh = true;
				// A shown or loading info dialog makes refreshTrackList false, so 0 is passed as
				// the maximum age instead of one day.
				boolean refreshTrackList = !showingTrackInfo && !waitingMetaData;
				// Max age of one day, or no limit while track info is being shown
				startPlaylistLoad(refreshTrackList ? 86400000L : 0);
			}
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.path = "Radio53373/radio_playlist_226431_241078_53373";
                pl = pl.loadResources(this, R.array.radio53373_files, R.array.radio53373_titles, R.array.radio53373_descriptions, R.array.radio53373_types);
                pl.expandMode = ExpandMode.AUTOMATIC;
                // Play order comes from the current playlist or service, else SEQUENTIAL; repeat
                // starts off.
                pl.playOrder = getPlaylistMode();
                pl.repeatMode = RepeatMode.OFF;
                pl.ownerClassName = getClass().getName();
                playlist = pl.build();
                refreshPlaylistView();
            }
		} else {
			// Flags are recomputed only on a fresh start; a recreated activity keeps the restored
			// ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.radio53373_types, R.array.radio53373_files);
                needRefresh = playlistExpandable;
            }
			// Animates the refresh item, or marks the animation pending until the options menu
			// exists.
			if (Radio53373_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
			}
		}

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the banner space; onDelayedAdLoad repeats this.
        LinearLayout layout = (LinearLayout)findViewById(R.id.banner_space);
        AdBannerHelper.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// Get theme color
        applyThemeColor(-1);
	}

    // Links the playlist to the adapter and starts any pending auto play
    private void refreshPlaylistView() {
        // Without a recycler nothing is shown; the adapter is created once and re-pointed at the
        // new playlist afterwards.
        if (null == recyclerView) return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio53373_playlist_item));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row index savePlaybackState stored, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist service = audioService.getPlaylist();
                boolean identical = playlist.isSameAs(service);
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist, so a playing service or a paused track of this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when playback was skipped.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist service = audioService.getPlaylist();
                boolean identical = playlist.isSameAs(service);
                if (audioService.isStopped() || (audioService.isPaused() && !identical)) {
                    playTrack(0);
                }
            } else return;
            pendingAutoPlay = false;
        }
    }

    // Expands the playlist from the bundled resources in the playlist manager service
    private void expandPlaylist() {
        // Builds a template playlist for the manager and sends the resource array ids, asking it
        // to expand them and save the result to "Radio53373_playlist.json"; completion arrives as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53373_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.path = "Radio53373/radio_playlist_226431_241078_53373";
        pl.expandMode = ExpandMode.AUTOMATIC;
        pl.playOrder = getPlaylistMode();
        pl.repeatMode = RepeatMode.OFF;
        pl.ownerClassName = getClass().getName();
        // The template is handed over through the manager's static setter before the Intent is
        // sent, so it is in place when the service handles the request.
        Radio53373_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53373_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53373_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53373_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53373_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53373_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item animates until stopRefreshItem runs on an expand result or an expand
        // error.
        updateRefreshItem();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (null != pendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise no scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo) {
			View v = infoView;
			if (null != v) {
				View root = v.findViewById(R.id.infobody);
				if (root != null) {
					infoScrollY = root.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	 * Coming back from stopped, an expandable playlist is refreshed: an EXPANDED status triggers a
	 * new expansion, a SAVED status a reload of the saved file no older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53373_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Max age of one day
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saving here stores the list position and player state before the process may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    // Remembers the list position, player state and current track in the preferences
    private void savePlaybackState() {
        if (null != layoutManager) {
            // -1 (no fully visible row) is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Selects the track in the playlist, then, if the adapter has that row and the service is
     * present, hands the playlist to the service and sends the play action with the index.
     * statusView is cleared so the next status update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null != adapter ? adapter.getItem(trackIndex) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            statusView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play Intent connects a service that is not yet bound; the
                // connection callback then refreshes the UI.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Order comes from the displayed playlist first, then from the service, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        PlayOrder playlistOrder = null;
        if (null != playlistOrder) {
            return playlistOrder;
        } else if (null != playlist) {
            return playlist.playOrder;
        } else if (null != audioService) {
            return audioService.getPlayOrder();
        }
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Writes the order to both playlists and to the shared preferences under PLAYLIST_MODE; the
     * toast is shown only when a message is given.
     */
    private void setPlaylistMode(PlayOrder value, String toast) {
        if (null != playlist) {
            playlist.playOrder = value;
        }
        if (null != audioService) {
            Playlist list = audioService.getPlaylist();
            if (null != list) {
                list.playOrder = value;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("PLAYLIST_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (null != toast && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the service first, then the displayed playlist, then preferences under REPEAT_MODE; the
     * toast is shown only when a message is given.
     */
    private void setRepeatMode(RepeatMode value, String toast) {
        if (null != audioService) {
            audioService.setRepeatMode(value);
        }
        if (null != playlist) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("REPEAT_MODE", value.name());
                prefsEditor.commit();
            }
        }
        if (null != toast && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preferences file that other screens can open, unlike getPreferences, which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    // Asks the playlist manager service to save the current playlist
    private void savePlaylist() {
        // Publishes the playlist through the manager's static slot, then asks it to write
        // "Radio53373_playlist.json".
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.action.SAVE", null, this, Radio53373_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53373_playlist.json");
        Radio53373_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void attachPlaylistToService(Playlist list) {
        // If the service holds another instance that isSameAs the new list, the new list takes
        // over the service's current track: the index is kept when it still points at the
        // service's current item, else found by item and then by uri. The service's player state
        // is copied whenever it has a playlist.
        if (null != audioService && null != list) {
            Playlist service = audioService.getPlaylist();
            if (null != service) {
                Playlist.ensureInitialized();
                if (!service.equals(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!service.isSameAs(list)) return;
                    int trackIndex = service.getCurrentIndex();
                    // Example: index 3 whose item no longer matches the service's current item
                    // triggers a lookup; if the item is not in the new list, the index stays -1
                    // and no selection is set.
                    if (trackIndex == -1 || !AudioItem.areSame(service.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            trackIndex = list.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex))
                        list.setCurrentIndex(trackIndex);
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

	@Override
	protected void onUserLeaveHint() {
    }

    /**
     * Binds with a START Intent if no bind is pending, then registers the three receivers; the
     * null checks keep each registration single until onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            // Listen for broadcasts from the audio service
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                receiverManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        if (null == setRingtoneReceiver) {
            // Listen for broadcasts from the ringtone service
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                receiverManager.registerReceiver(setRingtoneReceiver, stateFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            // Listen for broadcasts from the playlist manager service
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                receiverManager.registerReceiver(playlistManagerReceiver, stateFilter);
            }
        }

        // Syncs the UI from a service that may still be bound from before.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, stops progress updates and the refresh
     * animation, and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio53373_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (null != audioServiceReceiver) {
            receiverManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            receiverManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            receiverManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != timeView)
            timeView.removeCallbacks(progressUpdater);
        if (null != seekBar)
            seekBar.removeCallbacks(progressUpdater);
        statusView = null;
        seekBar = null;
        stopRefreshItem();
    }

	/**
	 * Cancels any info load still running and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (null != pendingTask) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * A swatch of -1 leaves the ad area color unchanged; the controls are re-tinted either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int lightDarkDefault) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.adStub);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(lightDarkDefault);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

	/**
	 * Request 50 returns from the write-settings screen; the result code is not read,
	 * canWriteSettings is checked directly, and a pending request then continues to the storage
	 * check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
					 Intent data) {
		if (requestCode == 50) {
            if (canWriteSettings()) {
                // User likely has accepted
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    cacheWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // User refused to grant permission.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
       super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes by view id: play sends the play action with the current index, previous sends pause
     * and next sends stop; stop and rewind step the service when it holds this playlist, else
     * reset or advance the list locally; shuffle and repeat toggle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (null == view) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (null != playlist) {
                    // getCurrentIndex can be -1 when nothing is selected; the value is passed on
                    // unchanged.
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.previous) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // When the service holds this playlist it gets the previous action; otherwise the
            // local selection is reset and the rows redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.reset();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.rewind) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
            }
        } else if (id == R.id.repeat) {
            // Cycle between repeat modes
            RepeatMode repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : RepeatMode.OFF;
            // Cycle order is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // own toast; a missing playlist or mode counts as OFF.
            switch (repeatMode) {
                case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.loop_one_toast));
                } break;
                case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.loop_off_toast));
                } break;
                case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.loop_playlist_toast));
                } break;
                default: {
                } break;
            }
        }
    }

	/**
	 * Receives broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this playlist. State changes update
		 * buttons, blinking and the list; position changes update the time; text changes update
		 * the status; errors show their message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String values = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                PlaybackState state = AudioService.PlaybackState.valueOf(values);
                switch (state) {
                    case Preparing: {
                        AudioService s = audioService;
                        if (null != s) {
                            setStatusText(s.getNowPlayingText());
                        }

                        // Preparing stops the blink with the label left visible and clears the
                        // time and seek bar.
                        updateControlVisibility(true);
                        if (null != blinkTimer) {
                            if (null != timeView) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }

                        }

                        // Clear time
                        if (null != seekBar) seekBar.setProgress(0);
                        setTimeText("0:00");
                    } break;
                    case Playing: {
                        refreshPlayerUi();

                        updateControlVisibility(true);

                        if (null != blinkTimer) {
                            if (null != timeView) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                    } break;
                    // Paused starts the blink that marks the paused time.
                    case Paused: {
                        updateControlVisibility(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    } break;
                    // The seek bar is looked up again because onStop nulls it; then the time
                    // resets and blinking stops with the label visible.
                    case Stopped: {
                        // Clear time
                        if (null == seekBar) seekBar = (SeekBar)findViewById(R.id.position);
                        if (null != seekBar) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updateControlVisibility(false);
                        if (null != blinkTimer) {
                            if (null != timeView) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clears the status unless it already shows the no_selection text.
                        if (null != statusText && !statusText.equals(getString(R.string.no_selection))) {
                            setStatusText("");
                        }
                    } break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_selection; when the service is stopped and the label shows
                // anything but no_selection, the new text is replaced by an empty one.
                if (null == status || status.length() == 0) {
                    status = getString(R.string.no_selection);
                }
                else if (null != audioService && audioService.getState() == PlaybackState.Stopped
                        && null != statusText && !statusText.equals(getString(R.string.no_selection))) {
                    status = "";
                }
                setStatusText(status);
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (null != status)
                    setStatusText(status);
            }
		}
	}

    /**
     * Animates the refresh item when the menu exists, otherwise sets progressPending so
     * onCreateOptionsMenu starts the animation later.
     */
    private void updateRefreshItem(){
        if (null != refreshMenuItem) {
			ActionProgressHelper.showProgress(refreshMenuItem);
			progressPending = false;
		}
        else {
			progressPending = true;
		}
    }
    
    /**
     * The pending flag is cleared even when there is no menu item yet.
     */
    private void stopRefreshItem(){
        if (null != refreshMenuItem) {
			ActionProgressHelper.hideProgress(refreshMenuItem);
		}
        progressPending = false;
    }

    /**
     * statusText is kept even when no view exists, so it can be saved and restored.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (null == statusView)
            statusView = (TextView) findViewById(R.id.playstatus);
        if (null != statusView)
            statusView.setText(status);
    }
	
    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.banner_space);
		AdBannerHelper.loadBanner(this, layout);
	}

    /**
     * Works only for this playlist in the service: when active it sets the status if the view is
     * not cached yet, shows the time and restarts the once-a-second updater while playing; in
     * every case it updates button visibility.
     */
    private void refreshPlayerUi() {
        if (null != audioService) {
            if (isPlaylistPlaying()) {
                if (audioService.isActive()) {
                    if (null == statusView) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying())
                        if (null != timeView) {
                            // Removing first keeps a single updater chain running.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                } else {
                    setTimeText("0:00");
                }
                updateControlVisibility(audioService.isPlaying());
            }
        }
    }

	/**
	 * Receives broadcasts from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}

	/**
	 * Receives broadcasts from the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service has no playlist or the one on display
                boolean audioMatched = false;
                // Computed before the playlist is replaced, since afterwards isSameAs would
                // compare against the new list.
                if (null != audioService) {
                    Playlist service = audioService.getPlaylist();
                    audioMatched = null == service || service.isSameAs(playlist);
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the replacement, so the order of the displayed list carries over to
                // the loaded one.
                PlayOrder playOrder = getPlaylistMode();
                Playlist loaded = Radio53373_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();

                    savePlaylist();
                    // audioMatched can only be true when audioService was non-null as it was
                    // computed.
                    if (audioMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the audio service has no playlist or the one on display
                boolean audioMatched = false;
                if (null != audioService) {
                    Playlist service = audioService.getPlaylist();
                    audioMatched = null == service || service.isSameAs(playlist);
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = getPlaylistMode();
                Playlist expanded = Radio53373_PlaylistManager.getCurrentPlaylist();
                if (null != expanded) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (audioMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh animation even when the manager returned no playlist.
                stopRefreshItem();
            } else if ("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.Radio53373.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only an expansion error needs action, ending the refresh
                // animation.
                String strStatus = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (null != strStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING: {
                        } break;
                        case ERROR_SAVING: {
                        } break;
                        case ERROR_EXPANDING: {
                            stopRefreshItem();
                        } break;
                    }
                }
            }
        }
	}

	/**
	 * Receives broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
    /**
     * Background pass that reconciles cache records with files on storage and with the player,
     * returning whether any record changed so onPostExecute can redraw the list. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53373 activity;
        
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean isStatusChanged = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (null != activity.playlist && null != activity.audioCacheService) {
                boolean isAllowed = NetworkState.isStorageReadable();
                boolean isEnabled = NetworkState.isDownloadAllowed();
                if (null != activity.audioService) {
                    // There's a playlist and a service running, so we also have a selected/playing/streaming item
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in as the current item when the service holds
                    // another playlist.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // Check that the cached file still exists
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose storage is not
                                // readable, is marked not cached.
                                if (cacheItem.cached) {
                                    boolean isAvailable = isAllowed && null != activity.audioCacheService && 
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.cachePath(cacheItem.fileName)).exists();
                                    if (!isAvailable) {
                                        activity.audioCacheService.setCached(uri, false);
                                        isStatusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = isAllowed && null != activity.audioCacheService && 
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.cachePath(cacheItem.fileName)).exists();
                                    if (isAvailable) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isStatusChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading again when downloads are
                                // allowed, skipping streams and items that are not downloadable.
                                if (isEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isStatusChanged = true;
                                    }
                                }
                            }

                            // Mirror the player state of the current item
                            if (isPlaylistPlaying && isCurrentItem) {
                                // Example: a current item that is playing from a stream gets
                                // STREAMING, one playing otherwise gets PLAYING, a paused one gets
                                // PAUSED, and a stopped service leaves the mark as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isStatusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isStatusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // There's a playlist but no service running, so we have no selected/playing/streaming item
                    int count = activity.playlist.size();
                    // Only the file checks run here, since no item can be current without a
                    // service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // Check that the cached file still exists
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isAvailable = isAllowed && null != activity.audioCacheService && 
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.cachePath(cacheItem.fileName)).exists();
                                    if (!isAvailable) {
                                        activity.audioCacheService.setCached(uri, false);
                                        isStatusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = isAllowed && null != activity.audioCacheService && 
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.cachePath(cacheItem.fileName)).exists();
                                    if (isAvailable) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isStatusChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isStatusChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Redraws only when the task was not cancelled and at least one record changed.
            if (!isCancelled() && ((Boolean)arg).booleanValue() && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
