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

public class Radio13811 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog refreshes its content every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    
    /**
     * Request code for the system write-settings screen. It sits outside 1 to 3, the range used as
     * permission request codes, so onActivityResult and onRequestPermissionsResult can tell the
     * two flows apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean debugEnabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Set only in the audio connection's onServiceConnected and cleared in onDestroy, so it stays
     * null until the first bind completes; every use below checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection connects. While it is null, the download, delete and cancel
     * paths fall back to sending intents to AudioCacheService, or skip the action.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ThemeHelper's default, and the share
     * fallbacks use it to look up the app name.
     */
    int themeIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Ringtone request carried across permission prompts: the type is 1, 2 or 3, matching the
     * context-menu group and the permission request code, and the track is a playlist index. Both
     * are -1 when no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made in settings applies when
     * the activity comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the text of one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when the resource arrays say the playlist is expanded by the manager service. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it, and it
     * is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready. Whichever of
     * onServiceConnected and refreshPlaylistAdapter acts on it clears it afterwards.
     */
    private boolean playFirstPending;
    /**
     * Set just before a configuration-change retain and cleared in the next onPause, so it is only
     * true in the window between those two calls.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    
    /**
     * Foreground color for the player buttons, status and time text. applyThemeColor overwrites
     * this starting value from the theme or from a toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * The expand action in the options menu, or null before the menu exists or when the menu drops
     * it. progressWhenReady records a progress request made while it is null, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the expand action. It is set when the playlist is expandable
     * and kept in the saved instance state.
     */
    private boolean needRefreshAction;
    
    /**
     * True from the moment showTrackInfoDialog shows the info dialog until it is confirmed or
     * cancelled. It and the trackInfo fields below are saved so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, created in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the info dialog's description, saved on recreation and reapplied
     * after layout in onPrepareDialog.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded. It is non-null from the context-menu request until the
     * loader reports or fails, and it is parcelled into the saved state so a rotation during
     * loading reopens the flow.
     */
    AudioItem trackInfoItem;
    
    /**
     * The running info loader, kept so onDestroy and the progress dialog's cancel can call
     * cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be read from the loader callbacks' thread. isDifferentFromLastHtml
     * compares item URIs with it, and a stream item whose URI equals it skips loading and shows
     * the dialog with an empty result.
     */
    volatile String lastBadHtml;
    
    private int secondaryColor = 0xdfffffff;
    /**
     * The list shown by the adapter. When the service already holds an equivalent list, this field
     * is replaced by the service's own instance, so index changes made on either side are seen by
     * both.
     */
    private Playlist playlist;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceStarted is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so a second onStart in that gap does not bind again; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Non-null only while registered with the local broadcast manager; onStart creates and
     * registers each one when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader pendingCacheTask;
    private boolean cacheServiceBound;
    /**
     * Select which ringtone and share entries onCreateTrackContextMenu adds. onContextItemSelected
     * checks the same flags, so a disabled group is not acted on even if it is selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareOption = true;
    /**
     * Toggles the time label on each tick while playback is paused; blinkVisible is the visibility
     * to apply on the next tick.
     */
    private BlinkController blinkHelper;
    private boolean blinkVisible = false;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not outlive the
     * activity's visible period.
     */
    private CacheSyncTask cacheTask;
    /**
     * Views looked up lazily by id. onStop and playTrack set titleView and seekBar back to null,
     * so the next use looks them up again; updatePlaybackUi uses a null titleView as the sign that
     * the title should be rewritten.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * pauseButton is bound to R.id.backward_button and stopButton to R.id.forward_button; onClick
     * dispatches on those same ids.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created while the activity is constructed, so it posts to the main thread; loader callbacks
     * use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter finds both the
     * service and the playlist ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTitleText, saved in the instance state and shown again by onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * Creates the service connections and the two repeating runnables here because they capture
     * this activity's fields; none of them runs until onStart binds or playback starts.
     */
    public Radio13811() {
        super();

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceRef; the result is checked for
                // null before any call that follows.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Refreshes the title, time and buttons first, so they show the service's current
                // state before the lists are reconciled below.
                updatePlaybackUi();

                // A service that was already paused on this list gets the blinking time label
                // back, as after a Paused broadcast.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();

                if (playlist != null && audioService != null) {
                    Playlist actualList = audioService
                            .getPlaylist();
                    if (actualList != null && actualList.size() != 0) {
                        // When the service's non-empty list matches ours, this activity adopts the
                        // service's instance rather than replacing it, keeping the service's
                        // current index and state.
                        if (playlist.isSameAs(actualList)) {
                            // We have the right list
                            playlist = actualList;
                            // The value 3 is the player type the activity sets on every path that
                            // hands the service a playlist.
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                                    .getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(actualList);
                        }
                    }
                    else {
                        // Using our own list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }

                    // A pending auto-play track wins over playFirstPending; both are cleared and
                    // the method returns, so only one track is started.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                        return;
                    }
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                // Switches the cache service to the shared cache file first, then merges this
                // activity's own cache file into it; the merge runs after the switch so it lands
                // in the shared file.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio13811_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // A queued cache task is dropped because the service it targeted is gone.
                pendingCacheTask = null;
            }
        };

        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the time label between visible and invisible; stopBlinking
                // forces it back to visible after stopping the controller.
                if (timeView != null) {
                    timeView.setVisibility(blinkVisible ? View.VISIBLE
                            : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Polls the playback position once a second and reposts itself only while the
                // service reports playing, so it stops on its own when playback pauses or stops
                // and updatePlaybackUi has to start it again.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the service has no position yet; the time then shows "0:00",
                        // and the -1 passed to the seek bar is clamped to its minimum by
                        // ProgressBar.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeLabel(TimeFormatter
                                    .format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setTimeLabel("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(this, 1000);
                    }
                    else {
                        // Without a seek bar only the time label is updated, and the repost goes
                        // through timeView instead.
                        int position = audioService.getPosition();
                        if (position != -1)
                            setTimeLabel(TimeFormatter
                                    .format(position));
                        else
                            setTimeLabel("0:00");
                        if (audioService.isPlaying())
                            timeView.postDelayed(this, 1000);
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text for an item. A title gets a bracketed suffix with whichever of artist,
     * album and year are non-empty, joined by ", ". For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". Downloadable items then get their URI appended after a space;
     * other items keep the title alone. An item without a title falls back to its URI. The result
     * is always wrapped in the listening_snippet string, so it is never empty even for a null
     * item.
     */
    private String formatTrackText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                boolean isRemote = item.isDownloadable();
                itemText = (title.length() > 0) ? (title + " ") : "";
                if (isRemote)
                    itemText += item.uri;
                else itemText = title;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        String toolbarTitle = getString(R.string.listening_snippet,
                itemText);

        return toolbarTitle;
    }

    /**
     * Checks the preconditions in order: external storage mounted, playlist loaded, index valid,
     * item not a stream, and telephony present when a ringtone is requested. The first failure
     * shows a toast and nothing is started. Only when all pass does it start SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. ringtoneType must be one of
     * the three RingtoneManager types, or getRingtoneTypeName throws while building the failure
     * toasts.
     */
    private void startSetRingtoneService(final int trackIndex,
                                         final int ringtoneType) {
        boolean storageReady = "mounted".equals(Environment.getExternalStorageState());
        if (storageReady) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
						boolean hasTelephone = hasTelephony();
						// Telephony is only required for the ringtone type; notification and alarm
						// sounds go ahead on devices without a phone.
						if (!hasTelephone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.ringtone_install_error,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs after the write-settings check. type 1, 2 or 3 is both the context-menu group and the
     * permission request code, so onRequestPermissionsResult can map a grant back to a
     * RingtoneManager type. The pending fields are stored first so every asynchronous branch can
     * find them; a direct grant clears them once the service is started.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, a confirm dialog explains the need; OK requests
            // the permission with the pending type as request code, and any other button or a
            // cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio13811.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Menu groups 1, 2 and 3 map to ringtone, notification and alarm
            switch (type) {
                // The switch maps menu group 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
                // TYPE_ALARM; any other type falls through without starting anything.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. Its reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000, which is 24 × 60 ×
     * 60 × 1000 ms (one day), or 0 when onCreate restores a track-info dialog.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.action.LOAD",
                null, this, Radio13811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13811_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its user-facing description string and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone_description;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_description;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_description;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Called from the loader listeners with the item and its result. The fields are cleared at
     * once, while the dialog work is posted to the main-thread handler, so the progress dialog is
     * removed and the info dialog shown on the UI thread whatever thread the loader reports on.
     */
    private void showTrackInfoDialog(final AudioItem item,
                                      final LoadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable () {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        
                        // LoadResult.empty() is compared by reference: only that exact instance,
                        // or null, takes the plain-title branch.
                        if (result != null &&
                            result != LoadResult.empty()) {
                            String nextLine = System.getProperty("line.separator");
                            // A non-empty song title is appended after a blank line. For example,
                            // item "Radio One" with song "Tune" gives "Radio One", two line
                            // separators, then "Tune".
                            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (item.title + nextLine + nextLine + result.getSongTitle()) :
                                item.title;
                            // The status block joins five formatted lines with the platform line
                            // separator. A non-zero streamStatus picks title_status_selected for
                            // the first line, and zero picks title_status_playing.
                            trackInfoShoutcast = getString((result.streamStatus != 0) ?
                                    R.string.title_status_selected : R.string.title_status_playing) + nextLine +
                                getString(R.string.title_port_listeners, result.currentListeners,
                                        result.uniqueListeners) + nextLine +
                                getString(R.string.title_listen_url, result.peakListeners) + nextLine +
                                getString(R.string.title_genre, result.maxListeners) + nextLine +
                                getString(R.string.title_bitrate, result.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year stay empty on this path, so onPrepareDialog hides
                        // those three rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // Starts a fresh dialog at the top of its scroll; only a restored dialog
                        // reuses a saved offset.
                        infoScrollY = 0;
                        
                        showingTrackInfo = true;
                        
                        showDialog(DIALOG_TRACK_INFO);
                        
                        isDifferentFromLastHtml(item.uri);
                    }
                });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a back
     * press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use and
     * its text replaced, so rapid repeats show the latest message only.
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

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cachePath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Makes the time label visible again after stopping, since the controller may stop it on an
     * invisible tick.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeView != null) {
            blinkHelper.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and rewinds it and the time label to zero; used when
     * playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeLabel("0:00");
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the shown playlist with
     * the manager's static current playlist. NOT_LOADED starts an expansion. SAVED does nothing,
     * and ERROR only stops the refresh animation for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held no list or one matching the old list.
                boolean usingOwnPlaylist = audioService != null && (audioService
                        .getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the reassignment: repeat mode is always OFF, and
                // getPlaylistMode reads the old list's order, carrying it over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist sourcePlaylist = Radio13811_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // Order matters here: the service's list and index are synced first, then the
                    // adapter shows the new list, and then the list is sent back to the manager to
                    // be saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // When the service was using our list, or none, it is explicitly handed the
                    // new one.
                    if (usingOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update overall state
                    updatePlaybackUi();

                    // Restores the paused blink when the service turns out to be paused on the
                    // newly loaded list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist exists, so the manager is asked to build one from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except there is no save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean usingOwnPlaylist = audioService != null && (audioService
                        .getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist sourcePlaylist = Radio13811_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (usingOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist was delivered, so the refresh animation always
                // ends when expansion finishes.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the ERROR action reaches this branch. The status extra must be a
                // PlaylistStatus name, or valueOf throws, and only ERROR_EXPANDING has an effect.
                String errorKey = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (errorKey != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errorKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            ActionProgressHelper.showProgress(refreshMenuItem);
    }
    
    /**
     * Hides the progress on the expand action and drops any remembered request to show it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            ActionProgressHelper.hideProgress(refreshMenuItem);
        progressWhenReady = false;
    }
    
    /**
     * Preferences shared under a fixed name, holding REPEAT_MODE and PLAYLIST_MODE; they are
     * separate from the activity-private preferences used by savePlaybackState.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Always OFF; every load and expansion resets the playlist to no repeat.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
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
     * Does nothing unless the service holds a list matching ours. The title is only rewritten when
     * titleView is null, as after onStop or playTrack; otherwise broadcasts keep it current. While
     * playing, the once-a-second position updater is restarted, and removing it first keeps a
     * single copy queued.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeLabel((position != -1) ?
                        TimeFormatter.format(position) :
                            "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else setTimeLabel("0:00");

            // Runs for an inactive service too, so the buttons reset to the play state when
            // nothing is playing.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs the setup in this order: the title-bar stub is inflated, then the buttons and list are
     * wired, then any saved state is restored. The playlist is then either requested from the
     * manager or built directly, and finally volume, ad and colors are set up. A fresh start takes
     * the auto-play index from the intent; a recreation takes the dialog and status fields from
     * the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_radio_13811);
        
        // Custom layout
        ViewStub audioLayoutStub = (ViewStub) findViewById(
            R.id.title_bar);
        // The stub is replaced by the title-bar layout; an inflated id of -1 leaves the inflated
        // view without a new id. If nothing is inflated, the stub is hidden.
        if (audioLayoutStub != null) {
            audioLayoutStub.setLayoutResource(R.layout.action_bar_layout);
            audioLayoutStub.setInflatedId(-1);
            View audioLayout = audioLayoutStub.inflate();

            if (audioLayout == null) {
                audioLayoutStub.setVisibility(View.GONE);
            }
        }

        // Player interaction callbacks
        if (playButton == null) playButton = (ImageButton) findViewById(
            R.id.play_button);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(
            R.id.backward_button);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(
            R.id.forward_button);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Playlist setup
        playlistView = (RecyclerView) findViewById(R.id.recycler_view_main);
        // The list's size does not depend on its content, so the RecyclerView can skip full
        // relayouts when items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1) themeIndex = ThemeHelper.getDefaultColor(this);

        boolean needExpand;
        if (savedInstanceState != null) {
            // Restore instance state
            needExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needExpand;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needExpand = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title text so the title bar shows the same status before the
            // service reconnects.
            if (statusText != null)
                setTitleText(statusText);

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        else {
            needExpand = false;
        }

        // Track selection
        Intent i = getIntent();
        // Read only on a fresh start, so a rotation does not restart the track chosen by the
        // launching intent.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and only the refresh state is set up here.
        boolean managerIsLoading = Radio13811_PlaylistManager
                .isLoadingOrExpanding(this);
        if (!managerIsLoading) {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.radio13811_types, R.array.radio13811_files);
            if (playlistExpandable) {
                // Show refresh button
                needRefreshAction = true;

                // Expand the playlist if needed
                long maxAgeMillisecs = (!showingTrackInfo && !needExpand) ?
                        86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Load playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio13811/radio_playlist_226431_241078_13811";
                Playlist.PlaylistExpander builder = expander.loadResources(this,
                        R.array.radio13811_files,
                        R.array.radio13811_titles,
                        R.array.radio13811_descriptions,
                        R.array.radio13811_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.radio13811_types, R.array.radio13811_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion, not a plain load, shows the refresh animation.
            if (Radio13811_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // Allow volume buttons to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(
            R.id.ad_view));
        
        // Records the display rotation at creation.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no toolbar swatch yet, so colors come from the theme attribute;
        // onToolbarSwatchReady repeats this with a real swatch.
        applyThemeColor(-1);
    }
    
    /**
     * Publishes this playlist as the manager's current one before starting the SAVE action, so the
     * manager saves this instance under the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.action.SAVE",
                null, this, Radio13811_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13811_playlist.json");
        Radio13811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps the list into the existing adapter afterwards. It
     * then scrolls to the index saved by savePlaybackState and finally honours any pending
     * auto-play request. Without the service bound the pending request stays for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.radio13811_playlist_item));
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore list scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist != null && audioService != null) {
            // The chosen track plays when the service is stopped, or paused on a different list.
            // If the service is playing, the request is dropped, but it is cleared in every case.
            if (autoPlayTrack >= 0) {
                boolean usingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Play selected track
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !usingPlaylist) {
                    // Play selected track when ready
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playFirstPending) {
                return;
            }
            else {
                // Same rules as the auto-play branch, applied to the first track.
                boolean usingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Play selected track
                    playTrack(0);
                }
                else if (audioService.isPaused() && !usingPlaylist) {
                    // Play selected track when ready
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Keys mirror those read in onCreate, so a renamed key here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-progress track-info load is saved so onCreate treats the restored activity as
        // needing the dialog again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is only captured while the dialog is showing and its content view
        // exists; otherwise the bundle has no offset and onCreate falls back to 0.
        if (showingTrackInfo && infoDialogView != null) {
            View nestedScrollView = infoDialogView
                    .findViewById(
                        R.id.trackInfoScroll);
            if (nestedScrollView != null) {
                infoScrollY = nestedScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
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

    /**
     * Cancels any running info loader and drops the references before the activity goes away, so a
     * later loader result finds no item set.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Refreshes a managed dialog just before it shows. For the info dialog, each of artist, album,
     * year, status and description drives a label, a separator and a value view that are shown
     * together when the text is non-empty and hidden together otherwise. For the progress dialog,
     * it starts the loader that will later call showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleView = (TextView)
                        infoDialogView.findViewById(
                            R.id.title);
                // The title row is always shown, with the no_title string when the title is
                // missing.
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(
							    R.string.no_title));

                View artistLabel = infoDialogView.findViewById(
                    R.id.artist_bar1);
                View artistSeparator = infoDialogView.findViewById(
                    R.id.artist_bar2);
                TextView artist = (TextView)
                        infoDialogView.findViewById(
                            R.id.artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumLabel = infoDialogView.findViewById(
                    R.id.album_bar1);
                View albumSeparator = infoDialogView.findViewById(
                    R.id.album_bar2);
                TextView album = (TextView)
                        infoDialogView.findViewById(
                            R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                    if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                    if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearLabel = infoDialogView.findViewById(
                    R.id.year_bar1);
                View yearSeparator = infoDialogView.findViewById(
                    R.id.year_bar2);
                TextView year = (TextView)
                        infoDialogView.findViewById(
                            R.id.year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                    if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastLabel = infoDialogView.findViewById(
                    R.id.shoutcast_bar1);
                View shoutcastSeparator = infoDialogView.findViewById(
                    R.id.shoutcast_bar2);
                TextView shoutcast = (TextView)
                        infoDialogView.findViewById(
                            R.id.shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionLabel = infoDialogView.findViewById(
                    R.id.info_bar1);
                View descriptionSeparator = infoDialogView.findViewById(
                    R.id.info_bar2);
                TextView description = (TextView)
                        infoDialogView.findViewById(
                            R.id.info);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView)
                                infoDialogView.findViewById(
                                    R.id.trackInfoScroll);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout has
                            // measured the description; scrolling before layout would be limited
                            // to the old content height.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                    if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // The loader is chosen from the item. A non-stream remote item gets an HtmlLoadTask, a
            // bundled asset gets an AssetDownloadTask, and a stream item gets a TrackInfoLoadTask
            // unless its URI equals lastBadHtml.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (!item.trackType.isStream()) {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final LoadResult result) {
                                showTrackInfoDialog(item, result);
                            }
                        };
                    // Each branch stores its task in trackInfoTask before executing it, so a
                    // cancel from the progress dialog or onDestroy can reach it.
                    if (!item.isAsset()) {
                        HtmlLoadTask loadTask = new HtmlLoadTask(listener);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                    else {
                        AssetDownloadTask loadTask = new AssetDownloadTask(listener);
                        trackInfoTask = loadTask;
                        try {
                            String filename = item.uri;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "dir" and URI "a.mp3" open "dir/a.mp3", while an empty folder
                            // opens "a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath))
                                filename = assetPath + "/" +
                                        item.uri;
                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable () {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                            }
                        }
                    }
                }
                else {
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoLoadTask loadTask = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(final LoadResult result) {
                                    showTrackInfoDialog(item, result);
                                }
                            });
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                    else {
                        // The URI matches lastBadHtml, so no loader runs and the dialog opens with
                        // an empty result, giving the plain title and no status text.
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                }
            }
            else {
                // Without an item there is nothing to load, so the progress dialog is taken down
                // right after it is shown.
                if (handler != null) {
                    handler.post(new Runnable () {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                }
            }
        }
    }
    
    /**
     * False for a null URL, so a stream item without a URI skips loading.
     */
    private boolean isDifferentFromLastHtml(String htmlUrl) {
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag to detect config changes
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds and resets both bind flags so the next onStart binds again,
     * and unregisters all three receivers. Finally it drops the cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio13811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next onStart looks the views up afresh and updatePlaybackUi rewrites the
        // title.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }
    
    /**
     * Writes to this activity's own preferences the first fully visible list row, falling back to
     * 0 when findFirstCompletelyVisibleItemPosition returns -1. It also writes the playlist's
     * player state name and current index. refreshPlaylistAdapter reads listIndex back, and commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            
            // Save the list to restore index
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Load most-recently set option for player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 3 travel with the bind intent.
        if (!this.serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when it is null, so repeated onStart calls
        // never register twice; onStop sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Restore current state (if any)
        updatePlaybackUi();
    }
    
    private static String getAnalyticsEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Seeds the manager's current playlist with a list built from the path and modes only, without
     * loading the resource arrays. The arrays' ids are sent instead, so the manager builds the
     * items itself and saves after expanding. The refresh animation runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio13811_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio13811/radio_playlist_226431_241078_13811";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist loaderPlaylist = expander.build();
        Radio13811_PlaylistManager.setCurrentPlaylist(loaderPlaylist);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID",
                R.array.radio13811_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID",
                R.array.radio13811_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.radio13811_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.radio13811_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13811_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false also reach super.onOptionsItemSelected, which is why the
        // two play-order entries change the mode and still pass on.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries only count as handled when a playlist is loaded; otherwise super
            // handles the item.
            case R.id.repeat_mode_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else handled = false;
                break;

            case R.id.repeat_mode_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else handled = false;
                break;

            // The forward_button id doubles as a menu entry and sends the service's stop action.
            case R.id.forward_button: {  // Stop
                if (audioService != null) {
                    startService(new Intent(audioService
                            .getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Share text comes from the service's now-playing text when it is active, skipping the
            // no_selection placeholder and adding the URI of a downloadable current item.
            // Otherwise it comes from the playlist's current item, and if both are empty it falls
            // back to a snippet with the app name.
            case R.id.shareAction: {   // Share
                String toolbarTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String mediaText = audioService.getNowPlayingText();
                    if (mediaText != null && mediaText.length() > 0 &&
                        !mediaText.equals(getString(R.string.no_selection))) {
                        toolbarTitle = getString(R.string.listening_snippet, mediaText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isDownloadable()) {
                        if (toolbarTitle.length() > 0)
                            toolbarTitle += " ";
                        toolbarTitle += item2.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    toolbarTitle = formatTrackText(item2);
                }
                if (toolbarTitle.length() == 0) {
                    toolbarTitle = getString(
                        R.string.listening_snippet, ThemeHelper
                            .getAppName(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, toolbarTitle);
                startActivity(intent);
				handled = true;
                break;
            }

            // The settings entry only shows the msg_TestCompleted toast.
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.expandAction: {
                // Saves the scroll position first, so the list returns to the same row once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
            
        if (!handled)
            handled = super.onOptionsItemSelected(item);
		
        return handled;
	}

    /**
     * Returns early when the service or the list is missing. A service list that is another object
     * but matches by isSameAs has its current item located in the new list, and a matching service
     * list of any kind gives its player state to the new list. The new list is then handed to the
     * service, including when the service had none. A service list that does not match makes the
     * method return without touching the service.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (audioService == null || playlist == null) return;
        Playlist source = audioService.getPlaylist();
        if (source != null) {
            Playlist.ensureInitialized();
            if (!source.equals((Object) this.playlist)) {
                if (!source.isSameAs(playlist)) return;
                // The service's index is trusted only when it points at the item actually playing.
                // For example, index 2 holding the playing item keeps 2; otherwise the playing
                // item is searched by identity, then by URI, and the index is set only when that
                // search finds a valid position.
                int currentTrack = source.getCurrentIndex();
                if (currentTrack == -1 ||
                        !AudioItem.areSame(source.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem expectedItem = audioService.getCurrentItem();
                    if (expectedItem != null) {
                        currentTrack = playlist.indexOf(expectedItem);
                        if (currentTrack == -1)
                            currentTrack = playlist.indexOfUri(expectedItem.uri);
                    }
                    else currentTrack = -1;
                }
                if (playlist.isValidIndex(currentTrack)) {
                    playlist.setCurrentIndex(currentTrack);
                }
            }
            // Update status
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Each entry's item id is the list position and its group id selects the action in
     * onContextItemSelected: 6 shows info, 1 ringtone, 2 notification, 3 alarm and 4 share. The
     * header falls back to context_song when the item is null. Invalid positions or a missing list
     * add nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.action_play);
            }
            else menu.setHeaderTitle(R.string.context_song);

            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.menu_item_set_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.menu_item_set_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.menu_item_set_alarm);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.menu_item_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to position before any check, so the index changes even when nothing
     * plays. With an adapter item and a bound service, the list is handed over and a play intent
     * with the index is started. titleView is cleared so updatePlaybackUi rewrites the title, or,
     * if the service is not bound, the same intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent,
                        audioConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlaybackUi();
        }
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's status:
     * EXPANDED runs the expansion again and SAVED reloads the saved file with a one-day maximum
     * age. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus playlistStatus =
                    Radio13811_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist if needed
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and the
     * playback state. The activity field must be set before execute, because doInBackground reads
     * the activity's playlist and services from a worker thread. It returns true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13811 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                // canPlayOffline below needs this readable-storage flag and the cached file to
                // exist; queued downloads start only when isDownloadAllowed reports true.
                boolean networkAvailable = NetworkState.isStorageReadable();
                boolean networkUsageMetered = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean usingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and the status update at the end of the loop also requires
                    // usingPlaylist.
                    AudioItem currentItem = usingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) continue;
                        String path = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // A record marked cached whose file is gone, or whose storage is
                        // unreadable, loses the cached flag. A DOWNLOADED record becomes cached
                        // when its file is present, and falls back to NONE when it is not.
                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                boolean canPlayOffline = networkAvailable &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!canPlayOffline) {
                                    activity.audioCacheService.setCached(path, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canPlayOffline = networkAvailable &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                if (canPlayOffline) {
                                    activity.audioCacheService.setCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            // The state is read from the cacheItem fetched above, so the checks
                            // below see the record as it was before the updates in this iteration.
                            CacheItem.CacheState localState = cacheItem.state;
                            if (networkUsageMetered && (localState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() &&
                                        !item.trackType.isStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((localState == CacheItem.CacheState.PLAYING ||
                                    localState == CacheItem.CacheState.STREAMING)
                                    && (!usingPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. Any other service state skips
                        // the update for that item.
                        if (usingPlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(path, newState);
                            cacheUpdated = true;
                        }
                    }
                }
                else {
                    // Without the playback service only the cached flag is reconciled. Items whose
                    // cached file is still available, and records neither cached nor DOWNLOADED,
                    // are skipped without counting as changes.
                    int size = activity.playlist.size();
                    for (int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item == null) continue;

                        String path = item.uri;

                        if (activity.audioCacheService.isDownloaded(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached) {
                                boolean canPlayOffline = networkAvailable &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                if (canPlayOffline) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(path, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean canPlayOffline = networkAvailable &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);
                                if (canPlayOffline) {
                                    activity.audioCacheService.setCached(path, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return new Boolean(cacheUpdated);
        }
        
        @Override
        protected final void onCancelled() { }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_13811);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * The item id carries the list position and the group id the action. Groups 1 to 3 set sounds
     * after the write-settings check, 4 shares, and 6 opens track info. Groups 11 to 19 play,
     * download, cancel, pause, stop, reset progress or delete. Any listed group whose checks fail
     * breaks out of the switch and still returns true; only unknown groups or position -1 reach
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; without it, the request is
                        // parked and the system screen is opened, and onActivityResult resumes it.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else requestWriteSettings(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else requestWriteSettings(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else requestWriteSettings(3, position);
                        return true;
                    }
                    break;
                case 4:
                    // Shares the selected item's formatted text as plain text; a missing item or
                    // playlist gives a toast and no intent.
                    if (shareMenuEnabled) {
                        Intent intent = null;
						if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = formatTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(
                                        R.string.listening_snippet, ThemeHelper
                                            .getAppName(this, themeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            }
                            else Toast.makeText(this, R.string.list_index_error,
                                    Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.playlist_not_loaded,
                                Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
							return true;
						}
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog starts the loader
                // for trackInfoItem.
                case 6:
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.trackType.isStream();
							
							trackInfoItem = audioItem;
							
							showDialog(DIALOG_PROGRESS);
						}
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() &&
                                !item2.trackType.isStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(), because PendingIntents with equal intents
                            // and the same request code would share one identity and overwrite
                            // each other's extras.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            String title = item2.title;
                            Intent audioIntent = new Intent(
                                    "com.mivorio.dev241078.app226431.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID",
                                        playlist.id);
                            audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio13811_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                            // The manager's load intent travels inside the play intent as its own
                            // PendingIntent, so the playback service can reload this playlist file
                            // when autoplay fires.
                            Intent loadIntent = Radio13811_PlaylistManager.createLoadIntent(
                                    this, "Radio13811_playlist.json");
                            audioIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(),
                                            loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode,
                                    audioIntent, 0);
                            if (intent != null) {
                                // A bound cache service is called directly with the autoplay
                                // intent; otherwise the same download is requested through an
                                // intent carrying the URI, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .download(item2.uri, false, true, intent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev241078.app226431.extra.FROM_URI",
                                            item2.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() &&
                                !item2.trackType.isStream()) {
                            // Plain download without autoplay, either direct or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev241078.app226431.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the position is the current index of the list
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService
                            .setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService
                            .setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Resets the stored progress of the track to 0, also stopping playback first when
                // that track is the current one of the service's list. The list is redrawn only if
                // something was reset and an adapter exists.
                case 18: {
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService
                                .setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev241078.app226431.extra.FROM_URI",
                                        item2.uri);
                                startService(intent);
                            }
                            return true;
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
     * Records the text even when the status view is missing, so it can be saved and shown again
     * after recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(
                R.id.status);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Updates the controls from playback-service broadcasts. Every broadcast is ignored while the
     * service does not hold a list matching ours, so a player for another list does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String state = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and rewinds the time display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeLabel("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it shows the no_selection
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_selection))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                    {
                        // Refresh UI
                        updatePlaybackUi();
                        
                        // Reset pause blinking
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's state is current.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0, shown as "0:00" only if
                    // TimeFormatter formats 0 that way.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeLabel(TimeFormatter
                            .format(position));
                }
                else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeLabel(TimeFormatter
                            .format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_selection placeholder. A real text is blanked
                // instead when the service is stopped and the title is not already the
                // placeholder.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_selection);
                else {
                    if (audioService != null) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(
                                R.string.no_selection))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // Handle playback error
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so the check passes; from 23 on,
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the request and, on OK, opens the system's write-settings screen for this package. The
     * result comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, while any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettings(final int type,
                                      final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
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
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // its absence.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed as request
     * codes. A cancelled request delivers empty results, which the length check treats as a
     * denial. The pending fields are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtoneService(pendingTrackIndex,
				            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtoneService(pendingTrackIndex,
				            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    startSetRingtoneService(pendingTrackIndex,
				            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Applies the mode to the service and to the shown list and stores its name under REPEAT_MODE;
     * a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the order on our list and on the service's list, which may be the same object, and
     * stores its name under PLAYLIST_MODE; a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null)
            playlist.playOrder = playOrder;
        
        Playlist modePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (modePlaylist != null) {
            modePlaylist.playOrder = playOrder;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
        // -1 means no primary swatch is available, so the title bar keeps its current background.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;

            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.title_bar);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondarySwatch);
    }

    /**
     * With -1, the foreground color is the contrast color of a theme attribute's color; otherwise
     * the given swatch is used. secondaryColor is a blend of that theme color with the foreground
     * color, or equals the foreground color when the attribute does not resolve. The foreground
     * color tints the three buttons and the status and time text.
     */
    private void applyThemeColor(int secondarySwatch) {
        if (secondarySwatch == -1) {
            // A result of 0 means the attribute did not resolve, so primaryColor keeps its
            // previous value.
            int attrResId = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (attrResId != 0) {
                int themeAttrValue = ThemeAttributes.getColor(this, attrResId);
                this.primaryColor = ThemeAttributes.getContrastColor(themeAttrValue);
            }
        }
        else {
            primaryColor = secondarySwatch;
        }

        secondaryColor = this.primaryColor;

        int attrResId = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (attrResId != 0) {
            int themeAttrValue = ThemeAttributes.getColor(this, attrResId);
            secondaryColor = ThemeAttributes.blend(themeAttrValue, primaryColor);
        }

        // Set the audio UI text and button foreground color
        ImageView play = (ImageView) findViewById(R.id.play_button);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.backward_button);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView) findViewById(R.id.status);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.forward_button);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Possible parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }
    
    /** Set the content layout */
    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is checked again rather than trusting resultCode. The parked request resumes
        // only if both pending fields are still set, and is dropped if access is still missing.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds each managed dialog once. The info dialog's OK and cancel both clear
     * showingTrackInfo, so it is not rebuilt after recreation. Cancelling the progress dialog
     * cancels the loader and removes the dialog, but only while a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView =
                        factory.inflate(R.layout.track_info,
                                null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                    R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (trackInfoTask != null) {
                                        trackInfoTask.cancel(true);
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                }
                            });
                return progressDialog;
        }
        
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The expand
     * action is kept only when needRefreshAction is set, and a progress request made before the
     * menu existed is started now. Otherwise refreshMenuItem is cleared so the animation methods
     * leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(
        R.id.shareAction);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set the share icon
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        }
        else {
            menu.removeItem(
        R.id.shareAction);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.expandAction);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.expandAction);
        }

        // Passes the inflater and menu to the parent's three-argument overload with false, rather
        // than the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the parent signals a delayed ad load.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
    }
    
    /**
     * Looks up the time view on first use and ignores the text if the layout has none.
     */
    private void setTimeLabel(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(
        R.id.time);
        if (timeView != null)
            timeView.setText(text);
    }
    
    /**
     * The play button is hidden and the pause button shown only when the service is playing and
     * holds a list matching ours; any other case shows play and hides pause.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean stateLoaded =
                (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(
        R.id.play_button);
        if (playButton != null) {
            if (stateLoaded)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(
        R.id.backward_button);
        if (pauseButton != null) {
            if (stateLoaded)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service is bound and holds a list matching ours, by isSameAs, whether or not
     * audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Dispatches the title-bar controls by view id. Play, pause and stop go to the service. The
     * clear and shuffle ids step to the previous or next track, through the service when it holds
     * our list and locally in the playlist otherwise. The repeat id toggles the play order and the
     * loop id cycles the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play_button) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                // Plays the list's current index, or 0 when no playlist is loaded.
                serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.backward_button) {
            if (audioService != null) {
                startService(new Intent(audioService
                        .getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.forward_button) {
            if (audioService != null) {
                startService(new Intent(audioService
                        .getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.clear) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService
                        .getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else {
                // With no matching service list, only the local index moves and the rows are
                // redrawn; nothing starts playing.
                if (playlist != null) {
                    playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.playlist_not_loaded,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.shuffle) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService
                        .getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.playlist_not_loaded,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.repeat) {
            // Toggles between SEQUENTIAL and SHUFFLE from the current order, showing a toast that
            // names the new mode.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.shuffle_toast));
            else
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.play_all_toast));
        }
        else if (viewId == R.id.loop) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the list's mode or
            // OFF when no list is loaded.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.loop_one_toast));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.loop_playlist_toast));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.loop_off_toast));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
}
