/*
 * Runs a radio playlist screen. It builds or loads a list of audio items, shows it in a
 * RecyclerView, and drives playback by sending play, pause, stop, next and previous intents to a
 * bound AudioService. Loading, saving and expanding the playlist happen in
 * Radio53376_PlaylistManager: the playlist passes both ways through its static current-playlist
 * slot, and results come back as local broadcasts caught by PlaylistManagerReceiver.
 * AudioServiceReceiver turns player broadcasts into updates of the title, time caption, play/pause
 * buttons and blinking. The service binding and the three receivers live only between onStart and
 * onStop. A per-track context menu and a track-info dialog add ringtone setting behind permission
 * checks, sharing, cache actions and background loading of stream, asset or HTML details.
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

public class Radio53376 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Track whose info dialog is being prepared or loaded. It is saved across recreation under
     * ST_GETTING_TRACK_INFO and cleared once the load ends, is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    /**
     * -1 means not chosen yet. onCreate fills it from ThemeHelper.getDefaultColor, and it is later
     * passed to ThemeHelper.getAppName when share text has to fall back to the app name.
     */
    int displayMode = -1;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Starting value that applyThemeColor overwrites in onCreate and again whenever a toolbar
     * swatch arrives, and that then tints the player buttons and captions.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private String statusText;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;
    private static boolean enabled = true;
    /**
     * -1 means no permission flow is in progress. Otherwise it holds 1, 2 or 3, which
     * onRequestPermissionsResult and setRingtoneWithPermission map to ringtone, notification and
     * alarm; the same number doubles as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending ringtone request applies to. It is kept alongside
     * pendingPermissionType while a dialog or system screen is open, and reset to -1 together with
     * it.
     */
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Background task currently fetching track info. It is cancelled when the loading dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * isNewHtml compares an item's uri against this to decide whether a stream needs a fresh info
     * load. It is volatile because it can be read outside the main thread, and it is saved under
     * ST_BAD7_HTML.
     */
    volatile String lastHtml;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource playlist has to be expanded through the manager service. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader pendingRequest;
    /**
     * When true and no explicit autoplay track is set, refreshPlaylistView or the service
     * connection starts track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Refresh menu item used to show a spinner while the playlist expands. It is null until the
     * menu exists, or when the refresh action was removed from the menu.
     */
    private MenuItem progressMenuItem;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice. serviceBinding is
     * set before bindService is called, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Running cache reconciliation task, if any. onStop cancels it so it does not keep touching
     * the activity after the screen stops.
     */
    private CacheSyncTask expandTask;
    private boolean retainingInstance;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and is kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it once progressMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * This flag and the next three gate which entries onCreateTrackContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean cacheEnabled = false;
    private boolean cacheDeleteEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink cycle; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Returns "radio_event", the lowercased screen type followed by a suffix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Screen title reported to analytics, taken from the same string resource as the toolbar
     * title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_53376);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Loads the layout that contains the player panel stub, the playlist and the ad banner.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the classes that count as this screen's parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    /**
     * Delegates to the shared ParentChecker and passes it the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (helper.isReachable(this, "material"));
    }

    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
     * reapplied through a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a
     * fresh result.
     */
    int trackInfoScrollY;

    /**
     * Looks up the time caption lazily and caches it. A layout without that view makes the call a
     * no-op instead of a crash.
     */
    private void setTimeText(String timeString) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.playerTimeCaption);
        }
        if (timeView != null) {
            timeView.setText(timeString);
        }
    }

    /**
     * Persists the first fully visible row, the player state name and the current track into this
     * activity's private preferences. refreshPlaylistView reads listIndex back to restore the
     * scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is completely visible, for example during
            // layout or with an empty list. Storing 0 instead keeps scrollToPosition valid.
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAgeMillis limits how old the
     * saved file may be: onCreate passes 0 when restoring an info dialog and 86400000 ms (24
     * hours) otherwise. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.action.LOAD", null, this, Radio53376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53376_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the service through the static setter, not the intent. It therefore has
     * to be published before startService, or the service would save whatever was published last.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.action.SAVE", null, this, Radio53376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53376_playlist.json");
        Radio53376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playlist to the RecyclerView, restores the scroll position and then applies any
     * pending autoplay request. A new adapter is created only the first time; after that the
     * existing adapter just swaps playlists, which keeps its view state.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio53376_playlist_item));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Autoplay only runs when both playlist and service are present. Example: autoPlayTrack 2
        // with the service stopped plays track 2; with the service paused on a different playlist
        // it also plays; with the service playing anything it does nothing. In every case the
        // request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences shared under a fixed name, which is separate from getPreferences; they hold the
     * playlist and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins over everything. Without one, the mode falls back to the current
     * playlist's order, then the service's order, then SEQUENTIAL. For example, with nothing saved
     * and no playlist or service yet, the result is SEQUENTIAL.
     */
    private Playlist.PlayOrder getDefaultPlaylistMode() {
        Playlist.PlayOrder order = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            order = Playlist.PlayOrder.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Sets the order on both the local playlist and the service's playlist, which may be separate
     * objects, and saves it so getDefaultPlaylistMode returns it next time. A null or empty
     * message skips the toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder order, String message) {
        if (playlist != null) {
            playlist.playOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors setPlaylistMode for repeat mode: it updates the service and the local playlist and
     * saves the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so a fast sequence of messages replaces the text instead of queuing
     * separate toasts.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_radio_53376);

        // Inflates the action bar layout in place of the audio panel stub. Passing -1 as the
        // inflated id lets the inflated root keep its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.audio_panel_stub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.action_bar_layout);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and skip buttons all route taps to onClick. Each lookup is null-checked,
        // so a layout without one of them still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playerPlay);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.playerPause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.playerSkip);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        // The layout must contain R.id.playlist: this lookup is used without a null check. Fixed
        // size lets the RecyclerView skip relayout when only item contents change.
        playlistView = (RecyclerView) findViewById(R.id.playlist);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (displayMode == -1) {
            displayMode = ThemeHelper.getDefaultColor(this);
        }

        // Becomes true when restoring an open or loading info dialog. It forces the playlist load
        // below to accept no cached file (max age 0).
        boolean didSearch = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ST_TRACK_INFO_FLAG);
            didSearch = showingTrackInfo;
            lastHtml = savedInstanceState.getString(ST_BAD7_HTML);
            // A non-null item here means the loading dialog was open when the activity was
            // recreated.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(ST_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                didSearch = true;
            }
            trackInfoTitle = savedInstanceState.getString(ST_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ST_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ST_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ST_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ST_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ST_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ST_TRACK_INFO_SCROLL_Y_FLAG, 0);
            statusText = savedInstanceState.getString(ST_STATUS_TEXT);
            // Restores the last title shown in the player panel.
            if (statusText != null) {
                setNowPlayingText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(ST_START_PROGRESS_DURING_LAYOUT_FLAG);
            needRefreshAction = savedInstanceState.getBoolean(ST_NEED_REFRESH_ACTION_FLAG);
            playlistExpandable = savedInstanceState.getBoolean(ST_EXPANDED_PLAYLIST);
        }

        // Extras are read only on a fresh launch. A recreation after rotation then does not replay
        // the autoplay request.
        Intent launchingIntent = getIntent();
        if (launchingIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchingIntent.getIntExtra(AutoPlayTrackExtra, -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, the playlist is either requested from it (expandable case) or
        // built here from the resource arrays and shown at once. If the manager is busy, the
        // activity waits for its broadcast and only restores the flags and spinner.
        if (!Radio53376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio53376_types, R.array.radio53376_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a plain launch the saved playlist may be up to 86400000 ms (24
                // hours) old. With an info dialog being restored, only a fresh load (0) is
                // accepted.
                long maxAge = (showingTrackInfo || didSearch) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from four parallel string arrays of files,
                // titles, descriptions and types, with repeat off and the remembered play order.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio53376/radio_playlist_226431_241078_53376";
                pe = pe.loadResources(this, R.array.radio53376_files, R.array.radio53376_titles, R.array.radio53376_descriptions, R.array.radio53376_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.playOrder = getDefaultPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = this.getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are already restored; they are computed again only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio53376_types, R.array.radio53376_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio53376_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerGroup);
        AdBannerHelper.loadBanner(this, bannerLayout);

        // Stores the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 selects the theme-derived accent, because no toolbar swatch exists yet.
        applyThemeColor(-1);
    }

    /**
     * Loads the ad banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerGroup);
        AdBannerHelper.loadBanner(this, bannerLayout);
    }

    /**
     * Binds the audio service with player type 3 and registers the three local receivers. Each
     * step is guarded by its own flag or null check, so a second onStart without onStop does not
     * bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null, so this does nothing; onServiceConnected
        // repeats the refresh. After a restart it uses the reference kept from the earlier
        // connection.
        refreshPlayerUi();
    }

    /**
     * True only when the service's playlist has the same contents as the one shown here. Player
     * broadcasts and UI refreshes are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Syncs the panel with the service only when the service is playing this playlist. The title
     * is set only when titleView has been dropped, as playTrack and onStop do. A position of -1
     * shows "0:00". While playing, the one-second progress ticker is restarted.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setNowPlayingText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    // Removing the ticker first prevents two copies from being queued when this
                    // runs twice.
                    timeView.removeCallbacks(progressTicker);
                    timeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayerButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when the service is playing and the playlist matches; otherwise
     * the play button shows. Example: the service plays another screen's playlist, so play stays
     * visible here even though audio is running.
     */
    private void setPlayerButtonsVisible(boolean isPlaying) {
        boolean valueMaybe = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playerPlay);
        }
        if (playButton != null) {
            if (valueMaybe) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.playerPause);
        }
        if (pauseButton != null) {
            if (valueMaybe) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the caption blink used while paused.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink and forces the caption visible, since the blink may have stopped in its
     * hidden phase.
     */
    private void stopBlink() {
        if (blinkTask != null && timeView != null) {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the caption, for example when playback stops.
     */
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
     * Saves the playlist unless the manager is already saving or expanding, then releases
     * everything onStart acquired. The cached title and seek bar views are dropped so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio53376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        // Removes the spinner; onCreate or onRestart shows it again if expansion is still running.
        hideProgressAction();
    }

    /**
     * Cancels any track-info load and drops the service reference before the base class tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only for expandable playlists: if the manager reports EXPANDED, the playlist is expanded
     * again; if it reports SAVED, the saved file is reloaded with a 24-hour age limit. Any other
     * status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53376_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and track here, before the activity can be killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(ST_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(ST_BAD7_HTML, lastHtml);
        outState.putBoolean(ST_TRACK_INFO_FLAG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroll);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(ST_TRACK_INFO_SCROLL_Y_FLAG, trackInfoScrollY);
            }
        }
        outState.putString(ST_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(ST_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(ST_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(ST_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(ST_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(ST_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(ST_START_PROGRESS_DURING_LAYOUT_FLAG, startProgressWhenReady);
        outState.putBoolean(ST_NEED_REFRESH_ACTION_FLAG, needRefreshAction);
        outState.putBoolean(ST_EXPANDED_PLAYLIST, playlistExpandable);
        outState.putString(ST_STATUS_TEXT, statusText);
    }

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same names
     * for state to survive recreation.
     */
    private static final String ST_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ST_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ST_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ST_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ST_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ST_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ST_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String ST_BAD7_HTML = "LastBad7Html";
    private static final String ST_TRACK_INFO_FLAG = "ShowingTrackInfo";
    private static final String ST_TRACK_INFO_SCROLL_Y_FLAG = "TrackInfoScrollY";
    private static final String ST_START_PROGRESS_DURING_LAYOUT_FLAG = "StartProgressWhenActionReady";
    private static final String ST_NEED_REFRESH_ACTION_FLAG = "NeedRefreshAction";
    private static final String ST_EXPANDED_PLAYLIST = "PlaylistIsExpandable";
    private static final String ST_STATUS_TEXT = "StatusText";
    /**
     * Launch-intent extra naming the track to start playing; absent means -1.
     */
    private static final String AutoPlayTrackExtra = "AutoPlayTrack";

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created on the main thread with the activity, so runnables posted from background callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    boolean showingTrackInfo;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Index of the track to start once both playlist and service are available; -1 means none.
     * Whichever of refreshPlaylistView and onServiceConnected runs first with both present
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the text in statusText as well as the view, so the title survives recreation through
     * onSaveInstanceState.
     */
    private void setNowPlayingText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.playerTitle);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Connection for the audio service binding started in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference object; the service instance is
            // read from it.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused service makes the caption blink right away instead of waiting for the next
            // state broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            // If the service has no tracks, it is handed this playlist. If it already holds the
            // same contents, this screen adopts the service's instance so the adapter shows the
            // live current index and state. A different playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playingPlaylist);
                    }
                }
                // A launch autoplay request takes precedence over the pending play-first-track
                // flag and clears both.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the stale audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it switches to the shared cache file and
     * merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio53376_cache.dat");
        }

        // Drops the pending cache request together with the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Toggles the time caption to make it blink while paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Flips the caption between visible and invisible on each tick. Nothing happens while
            // the caption has not been looked up.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share action always on the toolbar when showShareAction is set, and removes it
     * otherwise. The refresh item survives only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);
        // access the share action
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.ActionShare);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.ActionShare);
        }
        if (needRefreshAction) {
            progressMenuItem = menu.findItem(R.id.ActionRefresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.ActionRefresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Id 2 builds the track-info dialog around trackInfoView; id 3 builds an indeterminate loading
     * dialog. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the running load. removeDialog discards the
                // cached dialog, so the next showDialog(3) builds it again and onPrepareDialog
                // starts a fresh load.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri never counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Turns a load result into the strings onPrepareDialog shows. Artist, album and year are
     * always set to empty here, and the description comes from the playlist item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        // Any result other than the one LoadResult.empty() returns builds the status block.
        // Otherwise only the item title is shown and the block stays empty.
        if (result != null && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // Example: item title "Jazz" and song title "Blue" give "Jazz", two line separators,
            // then "Blue". An empty song title leaves just "Jazz".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
            // The first line picks one of two strings, depending on whether streamStatus is
            // non-zero.
            StringBuilder stringBuilder = new StringBuilder().append(getString(result.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing)).append(lineBreak);
            // The remaining lines are built one per format string, each followed by a line
            // separator except the last.
            stringBuilder.append(getString(R.string.title_port_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineBreak);
            stringBuilder.append(getString(R.string.title_listen_url, Integer.valueOf(result.peakListeners))).append(lineBreak);
            stringBuilder.append(getString(R.string.title_genre, Integer.valueOf(result.maxListeners))).append(lineBreak);
            stringBuilder.append(getString(R.string.title_bitrate, Integer.valueOf(result.bitrate)));
            shoutcast = stringBuilder.toString();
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
     * Clears the task fields right away, then posts the dialog swap to the main thread, because
     * the callback may arrive from a background task.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed before the info dialog is filled and shown.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the background load for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills nothing unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.trackInfoTitle);
                    if (titleView != null) {
                        // An empty or missing title falls back to the no-title string.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.no_title));
                    }

                    // Each row has a caption, a colon and a value, and all three are shown or
                    // hidden together depending on whether the value is non-empty. fillTrackInfo
                    // sets artist, album and year to empty, so after a fresh load their rows are
                    // hidden.
                    View artistCap = trackInfoView.findViewById(R.id.trackInfoArtistCaption);
                    View artistColon = trackInfoView.findViewById(R.id.trackInfoArtistColon);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.trackInfoArtist);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistCap != null) {
                            artistCap.setVisibility(View.VISIBLE);
                        }
                        if (artistColon != null) {
                            artistColon.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistCap != null) {
                            artistCap.setVisibility(View.GONE);
                        }
                        if (artistColon != null) {
                            artistColon.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumCap = trackInfoView.findViewById(R.id.trackInfoAlbumCaption);
                    View albumColon = trackInfoView.findViewById(R.id.trackInfoAlbumColon);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.trackInfoAlbum);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumCap != null) {
                            albumCap.setVisibility(View.VISIBLE);
                        }
                        if (albumColon != null) {
                            albumColon.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumCap != null) {
                            albumCap.setVisibility(View.GONE);
                        }
                        if (albumColon != null) {
                            albumColon.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearCap = trackInfoView.findViewById(R.id.trackInfoYearCaption);
                    View yearColon = trackInfoView.findViewById(R.id.trackInfoYearColon);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.trackInfoYear);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearCap != null) {
                            yearCap.setVisibility(View.VISIBLE);
                        }
                        if (yearColon != null) {
                            yearColon.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearCap != null) {
                            yearCap.setVisibility(View.GONE);
                        }
                        if (yearColon != null) {
                            yearColon.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastCap = trackInfoView.findViewById(R.id.trackInfoShoutcastCaption);
                    View shoutcastColon = trackInfoView.findViewById(R.id.trackInfoShoutcastColon);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.trackInfoShoutcast);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastCap != null) {
                            shoutcastCap.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastColon != null) {
                            shoutcastColon.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastCap != null) {
                            shoutcastCap.setVisibility(View.GONE);
                        }
                        if (shoutcastColon != null) {
                            shoutcastColon.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descCap = trackInfoView.findViewById(R.id.trackInfoDescriptionCaption);
                    View descColon = trackInfoView.findViewById(R.id.trackInfoDescriptionColon);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.trackInfoDescription);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descCap != null) {
                            descCap.setVisibility(View.VISIBLE);
                        }
                        if (descColon != null) {
                            descColon.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scroll);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and scrollTo can reach the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descCap != null) {
                            descCap.setVisibility(View.GONE);
                        }
                        if (descColon != null) {
                            descColon.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local so the listener and posted runnables keep
                // it even after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Every loader reports through this listener, which ends in showTrackInfo;
                    // cancellation needs no work here because the cancel listener already cleared
                    // the state.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };
                    // A stream is fetched again only when its uri differs from lastHtml; otherwise
                    // the dialog opens straight away with an empty result.
                    if (item.trackType.isStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoadTask streamTask = new TrackInfoLoadTask(callback);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    this.pendingItem = item;
                    // Assets are opened from the app package and handed to the task as a file
                    // descriptor.
                    if (item.isAsset()) {
                        AssetDownloadTask assetTask = new AssetDownloadTask(callback);
                        loadTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audio_folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. Example:
                            // folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String assetName = (audio_folder != null && !"".equals(audio_folder)) ?
                                    (audio_folder + "/" + filename) :
                                    filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither streams nor assets are read by uri through the HTML
                    // loader.
                    HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                    loadTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to load, the loading dialog is removed on the next main-loop pass.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions not marked handled fall through to the base class, whose result then decides the
     * return value. The previous and shuffle actions set the play order and still go on to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.ActionAlsoOn:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding, so the rebuilt list can scroll back to
            // the same row.
            case R.id.ActionRefresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.ActionRepeatAll:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.ActionRepeatOff:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.ActionRepeatOne:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.ActionShare:
                // The share text is built from the now-playing title plus the link if the service
                // is active, else from the playlist's current item, else from the app name.
                // Example: title "Song" with a link item gives the snippet followed by a space and
                // the item's uri.
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackFile = audioService.getNowPlayingText();
                    // The placeholder "no selection" text is not shared as a title.
                    if (trackFile != null && trackFile.length() > 0 && !trackFile.equals(getString(R.string.no_selection))) {
                        text = getString(R.string.listening_snippet, trackFile);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackLabel(playlist.getCurrentItem());
                }
                // An empty result falls back to the snippet that names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, displayMode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.ActionPrevious:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.ActionShuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            // Sends the service its stop action.
            case R.id.playerSkip:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the track current, resolves it through the adapter, hands the playlist to the service
     * and sends a play intent carrying the index. Without a service or a matching adapter item it
     * only moves the current index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is null until refreshPlaylistView has run, and then nothing plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping titleView makes the next refreshPlayerUi write the new title.
                titleView = null;

                // If the service is not bound yet, it is bound with the same intent;
                // onServiceConnected then refreshes the panel.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.cachePath(fileName)).exists();
    }

    // Brings the cache state of every playlist entry in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it has to be set before execute.
         */
        Radio53376 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist off the main thread and reports whether any cache entry changed. With
         * a player, it also corrects playing/paused marks and starts queued downloads; without
         * one, it only reconciles cached flags with files. Cancelling is checked before each item,
         * so onStop's cancel stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = owner.playlist;
            boolean changed = false;
            if (current != null && owner.cacheService != null) {
                // Both conditions are read once per run, not per item.
                boolean networkAvailable = NetworkState.isStorageReadable();
                boolean prefetchAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item becomes the
                    // comparison target.
                    AudioItem currentItem = playingSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0,
                         n = owner.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingCurrent = item.isSameAs(currentItem);

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if (ci.cached) {
                                    // A cached entry whose file check fails loses its cached flag.
                                    // Example: the file was deleted, so the cached flag becomes
                                    // false and the list needs a refresh.
                                    if (!(networkAvailable && owner.cacheFileExists(ci.fileName))) {
                                        owner.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && owner.cacheFileExists(ci.fileName)) {
                                        owner.cacheService.setCached(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading only when prefetch is allowed,
                                // and never for streams.
                                if (prefetchAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingSame || !playingCurrent)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while audio runs and
                            // PAUSED while paused, so its row matches the player.
                            if (playingSame && playingCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0,
                         n = owner.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if (ci.cached) {
                                    if (networkAvailable && owner.cacheFileExists(ci.fileName)) {
                                        // A cached entry whose file exists needs no change, so the
                                        // loop moves on without setting changed.
                                        continue;
                                    }
                                    owner.cacheService.setCached(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && owner.cacheFileExists(ci.fileName)) {
                                        owner.cacheService.setCached(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Refreshes the whole list only when the task finished normally and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an empty template with the same settings as onCreate, publishes it for the manager
     * and sends the resource array ids to expand from. The service is asked to save after
     * expanding, and the result returns as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53376_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio53376/radio_playlist_226431_241078_53376";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playOrder = getDefaultPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        Radio53376_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53376_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53376_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53376_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53376_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53376_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressAction();
    }

    /**
     * Starts the spinner if the menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showProgressAction() {
        boolean delayed = true;
        if (progressMenuItem != null) {
            ActionProgressHelper.showProgress(progressMenuItem);
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }

    /**
     * Clears any delayed request as well, so a later menu creation does not start the spinner
     * again.
     */
    private void hideProgressAction() {
        if (progressMenuItem != null) {
            ActionProgressHelper.hideProgress(progressMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the swatch has no body color, so the panel background is left unchanged. The spot
     * color goes to applyThemeColor, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBodyColor, int swatchSpotColor) {
        if (swatchBodyColor != -1) {
            toolbarColor = swatchBodyColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.audio_panel_stub);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchSpotColor);
    }

    /**
     * Picks the accent color and tints the play, pause and skip icons and both captions with it.
     * Without a swatch (-1), a contrast color derived from a theme attribute is used when the
     * attribute resolves; otherwise the accent keeps its previous value.
     */
    private void applyThemeColor(int swatchSpotColor) {
        if (swatchSpotColor == -1) {
            int accentRef = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (accentRef != 0) {
                accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, accentRef));
            }
        } else {
            accentColor = swatchSpotColor;
        }
        // The secondary color starts equal to the accent and is replaced by a blend with the theme
        // color when the attribute resolves.
        secondaryColor = accentColor;
        int secondaryRef = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (secondaryRef != 0) {
            secondaryColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, secondaryRef), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.playerPlay);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.playerPause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.playerTitle);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.playerTimeCaption);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }
        ImageView skipImage = (ImageView) findViewById(R.id.playerSkip);
        if (skipImage != null) {
            skipImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Dispatches panel taps by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.playerPlay) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when no playlist is loaded.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playingIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                    playingIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    startService(playingIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.playerPause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.playerSkip) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.playerForward) {
                // While the service plays this playlist, next and previous go to the service.
                // Otherwise only the local current index moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent ffIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(ffIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.playerBackward) {
                if (isPlayingThisPlaylist()) {
                    Intent rwIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(rwIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.playerShuffle) {
                // Toggles between sequential and shuffle based on the remembered mode, and toasts
                // the new mode.
                if (getDefaultPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
                }
            } else if (id == R.id.playerRepeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.loop_one_toast));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.loop_playlist_toast));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.loop_off_toast));
                        break;
                }
            }
        }
    }

    /**
     * Builds share text: the title with album, artist and year in parentheses, then the link, all
     * wrapped in the listening snippet. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". An empty title falls back to the uri.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String tags = name;
                if (hasAlbum || hasArtist || hasYear) {
                    tags = name + " (";
                    if (hasAlbum) {
                        tags += album;
                        if (hasArtist) {
                            tags += ", " + artist;
                        }
                        if (hasYear) {
                            tags += ", " + year;
                        }
                    } else if (hasArtist) {
                        tags += artist;
                        if (hasYear) {
                            tags += ", " + year;
                        }
                    } else if (hasYear) {
                        tags += year;
                    }
                    tags += ")";
                }
                // A linked item's uri is appended after a space.
                if (item.hasLink()) {
                    if (tags.length() > 0) {
                        tags += " ";
                    }
                    tags += item.uri;
                }
                trackName = tags;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_snippet, trackName);
    }

    /**
     * The request code is the ringtone type number from setRingtoneWithPermission. A grant
     * continues with the stored track, and the pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the permission type
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request, then either continues straight away when storage write access is
     * granted, or asks for it. If the system wants a rationale, a confirm dialog comes first and
     * its OK button requests the permission. The answer arrives in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int permType, int trackIndex) {
        pendingPermissionType = permType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_needed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult can tell which kind of sound was
                                // asked for.
                                ActivityCompat.requestPermissions(Radio53376.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permType);
            }
        } else {
            switch (permType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks mounted storage, a loaded playlist, a valid index, a non-stream item and, for
     * ringtones, telephony, toasting the first failure. Then it hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Permissions have already been checked
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    boolean isStreaming = item.trackType.isStream();
                    if (isStreaming) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        String folder = playlist.folder;
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.ringtone_install_error, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
     * no phone.
     */
    private boolean hasTelephony() {
        // Check whether telephony hardware is available
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * call site here passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone_description;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_description;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_description;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    /**
     * Negative positions are ignored; a valid tap plays that track.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Assume it is true for older versions
        return true;
    }

    /**
     * Called as the context menu for a track is shown.
     * @param menu The menu that is being constructed.
     * @param position The position of the track in the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry stores the track position as its item id and the action as its group id: 6
        // info, 1 ringtone, 2 and 3 the other sound types, 4 share. onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_item_set_ringtone);
            }
            if (cacheEnabled) {
                menu.add(2, position, 0, R.string.menu_item_set_notification);
            }
            if (cacheDeleteEnabled) {
                menu.add(3, position, 0, R.string.menu_item_set_alarm);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.menu_item_share);
            }
        }
    }

    /**
     * Called when the context menu item is selected.
     * @param item The item selected.
     * @return True if the selection was handled, false if not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks menu items that do not belong to a
        // track and goes to the base class.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the loading dialog, which loads the track info and then replaces itself
        // with the info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(track);
                if (item1 != null) {
                    item1.trackType.isStream();
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need the write-settings permission, then storage access. Group 4
        // shares; 11 to 13 download, download-and-play or cancel; 14 and 15 play; 16 and 17 pause
        // and stop; 18 resets progress; 19 deletes the cached file. A case that breaks still
        // returns true at the end.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, track);
                        return true;
                    }
                    showWriteSettingsDialog(1, track);
                    return true;
                }
                break;
            case 2:
                if (cacheEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, track);
                        return true;
                    }
                    showWriteSettingsDialog(2, track);
                    return true;
                }
                break;
            case 3:
                if (cacheDeleteEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, track);
                        return true;
                    }
                    showWriteSettingsDialog(3, track);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent advShareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            String label = formatTrackLabel(item1);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, displayMode));
                            }
                            advShareIntent = new Intent(Intent.ACTION_SEND);
                            advShareIntent.setType("text/plain");
                            advShareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }
                    if (advShareIntent != null) {
                        startActivity(advShareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null && item1.isDownloadable() && !item1.trackType.isStream()) {
                        // Two separate request codes keep the play and load PendingIntents apart,
                        // since PendingIntents with equal intents and codes replace each other.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53376_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio53376_PlaylistManager.createLoadIntent(this, "Radio53376_playlist.json");
                        // The manager's load intent travels with the play intent, so playback
                        // started after the download can reload this playlist.
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a service intent carrying the uri and the autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null && item1.isDownloadable() && !item1.trackType.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item1.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item1.uri);
                        cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(track);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause applies only when the chosen track is the current one of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent ffIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(ffIntent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Example: resetting the track that is playing stops playback and sets its
                    // saved progress to 0. For any other track only the progress is reset, which
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item1.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item1.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen. It opens with
     * request code 50, and onActivityResult resumes from there.
     */
    private void showWriteSettingsDialog(final int permType, final int trackIndex) {
        pendingPermissionType = permType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, told apart by its which argument; dismissing the dialog
     * calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, the stored request continues to the storage
        // check if permission is now granted. A denial drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Hands the new playlist to the service, keeping the track that is playing now
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the track it is playing when the playlist is replaced. If the
        // service's playlist differs from the shown one and has different contents, nothing is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if its item is still the service's current
                    // item. Otherwise the new playlist is searched by item and then by uri.
                    // Example: the current item was at index 4 but now sits at index 2, so index 2
                    // becomes current.
                    int playingTrack = oldPlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = newPlaylist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // An index that cannot be mapped leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Copies the player state so the new playlist reports the same state as the old
                // one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every player broadcast while the service plays another playlist. Otherwise it
     * updates the title, buttons, seek bar, caption and blink, and redraws the list after each
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name string and is parsed back here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed time, so the panel
                    // reacts before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        setPlayerButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayerButtonsVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayerButtonsVisible(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayerButtonsVisible(false);
                        stopBlink();
                        // On stop the title is cleared, unless it already shows the "no selection"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                            setNowPlayingText("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // The position updates the seek bar when present, and the caption in both cases.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the placeholder. While stopped, a real title
                // already on screen is replaced with empty text instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_selection);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                        nowPlaying = "";
                    }
                }
                setNowPlayingText(nowPlaying);
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area.
                String error = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (error != null) {
                    setNowPlayingText(error);
                }
            }
        }
    }

    /**
     * Reads the service position about once a second and updates the seek bar (if looked up) and
     * the caption. It reposts itself only while playing, so it stops once playback ends;
     * refreshPlayerUi restarts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" on the caption.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to manager results. A loaded or expanded playlist replaces the shown one, is synced
     * with the service and is redrawn. A missing saved playlist triggers expansion. An expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // previous playlist: true if the service has none or plays the same contents.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getDefaultPlaylistMode();
                Playlist currentPlaylist = Radio53376_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat is reset to OFF and the order comes from the saved preference,
                    // whatever the manager stored.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after loading writes the playlist back with the adjusted modes.
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, but without a save, since the expand request
                // already asked the manager to save. The spinner is hidden even when no playlist
                // came back.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getDefaultPlaylistMode();
                Playlist currentPlaylist = Radio53376_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideProgressAction();
            } else if ("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error needs work here, because expansion is the only step
                    // that shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
