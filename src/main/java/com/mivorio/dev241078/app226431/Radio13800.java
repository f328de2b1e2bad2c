/*
 * Shows a playlist of radio streams in a RecyclerView and drives a separately bound AudioService
 * that does the actual playback. onStart binds the service and registers three local broadcast
 * receivers; onStop unbinds and unregisters them, so service callbacks only reach the screen while
 * it is started. The playlist is either built at once from resource arrays or, when the arrays
 * mark it expandable, loaded or expanded by Radio13800_PlaylistManager, which hands the result
 * back through its static pending-playlist slot followed by a broadcast. The activity and the
 * service share one Playlist object whenever isSameAs matches, so play order, repeat mode and the
 * current index change for both. Track details are fetched in the background behind progress
 * dialog 3 and shown in dialog 2, and ringtone, notification and alarm requests pass through the
 * write-settings and storage permission checks before reaching SetRingtoneService.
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

public class Radio13800 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Intent extra holding the index of a track to start playing. It is read only on a fresh start
     * (no saved state), and -1 means nothing should play.
     */
    private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    /**
     * True while track-info dialog 2 is open. It is saved with the instance state and, when set
     * during onCreate, makes the playlist load ignore cached files by passing a maximum age of 0.
     */
    boolean showingTrackInfo;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Vertical scroll offset of the description area in dialog 2. It is captured from the live
     * view in onSaveInstanceState and applied again by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The trackInfo strings hold the text dialog 2 displays. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Track whose details are being fetched. Non-null means dialog 3 has outstanding work; the
     * item is saved as a Parcelable so a recreated activity reopens the flow, and showTrackInfo or
     * a cancel clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * Background fetch currently running for dialog 3, kept so a cancel or onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address compared by isNewHtml: a stream whose uri equals this value skips the network
     * fetch and gets an empty result. It is volatile because background callbacks and the main
     * thread can both touch it.
     */
    volatile String lastBadHtml;
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Last text put into the status view. It is recorded even when the view is missing, saved in
     * the bundle and restored in onCreate, and compared with the no_selection string to decide
     * whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager instead of built in place. It also decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both the playlist and the service exist. onCreate
     * clears it and whichever of onServiceConnected or refreshList acts on it clears it again.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem expandMenuItem;
    /**
     * Set when the expand progress indicator was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the expand item is found.
     */
    private boolean progressPending;
    /**
     * Whether the expand action stays in the options menu. It is only set for expandable playlists
     * and survives recreation through the bundle.
     */
    private boolean refreshActionPending;
    private View trackInfoView;
    /**
     * Shared across instances so every screen of this class asks the same checker whether a parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Index taken from EXTRA_AUTO_PLAY, or -1. Whichever of onServiceConnected or refreshList runs
     * with both playlist and service present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * audioBound follows the service connection, while bindRequested stops onStart from binding a
     * second time while a bind is still in flight. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * The ringtone type (one of the PERMISSION_ constants) and the track index waiting on a
     * permission or settings answer. Every refusal path resets them to PERMISSION_NONE and -1.
     */
    private int permissionRequestCode = PERMISSION_NONE;
    private int pendingTrackIndex = -1;
    private CacheLoader cacheBinder;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton nextButton;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    private CacheSyncTask cacheTask;
    private int textColor = -536870913;
    private int toolbarColor;
    private int tintColor = -536870913;
    int appLabelId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Switches for the context-menu entries. Nothing in this class assigns them after this point,
     * so only the share entry and the group 6 entry are added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean deleteMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Keys in the activity-private preferences written by savePlaybackPosition; only
     * PREFERENCE_INDEX is read back, by refreshList, to restore the list scroll position.
     */
    private static final String PREFERENCE_STATE = "playerState";
    private static final String PREFERENCE_INDEX = "listIndex";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that stores the chosen repeat mode and play order under
     * the two keys below.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev241078.app226431.AudioActivity";
    private static final String REPEAT_MODE_CHANGE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_CHANGE = "PLAYLIST_MODE";
    private static final String ANALYTICS_TYPE = "Radio";
    /**
     * The three PERMISSION_ values double as context-menu group ids and as permission request
     * codes, so onContextItemSelected and onRequestPermissionsResult can switch on the same
     * numbers.
     */
    private static final int PERMISSION_NONE = -1;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Delay in milliseconds between refreshes of the elapsed-time text while the service is
     * playing.
     */
    private static final int PROGRESS_TEXT_INTERVAL = 1000;
    private static final String ACTIVITY_PARENTS = "material";
    /**
     * Combined with the class name as the playlist path in both Playlist.PlaylistExpander setups.
     */
    private static final String PLAYLIST_ID = "radio_playlist_226431_241078_13800";
    /**
     * Default list index, used when no item is completely visible, when the player has no current
     * index, and for pending auto-play.
     */
    private static final int LIST_POSITION = 0;
    private int displayRotation = -1;
    /**
     * The first name is passed to the cache service's switchFile and the second to its
     * mergeAndDelete when that connection is made.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_SERVICE_NAME = "Radio13800_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio13800_playlist.json";

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; background fetch callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;

    /**
     * Connection for AudioService. On connect it syncs the controls, shares one playlist with the
     * service and then starts any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            // The binder holds the service through a reference that may be cleared; audioService
            // can therefore be null here, and every later use checks for that.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Brings the title, time and buttons up to date right away, before any broadcast
            // arrives.
            refreshPlayback();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist matching this one, the activity
            // adopts the service's instance so both sides share one current index. If the
            // service's list is empty or missing, the activity's list is pushed to it instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit track index takes priority over the generic pending auto-play; the
                // return skips the pendingAutoPlay branch after clearing both requests.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until
            // onServiceConnected replaces it or onDestroy clears it.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, then given this activity's
            // own cache file name to merge and delete, so the merge targets the shared file.
            cacheService.switchFile(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_SERVICE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Each time the controller runs this task, the time view flips between visible and invisible;
     * blinkVisible holds the state to apply on the next run.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, showing 0:00 when the position is
     * -1. It reposts itself every PROGRESS_TEXT_INTERVAL ms only while the service is playing, so
     * the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_TEXT_INTERVAL);
                    }
                    return;
                }
                // Layout without a seek bar: only the time text is updated, and timeView, which
                // setTimeText has just looked up, carries the repost.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, PROGRESS_TEXT_INTERVAL);
                }
            }
        }
    };

    /**
     * Receives the local broadcasts from AudioService and mirrors them in the title, time, seek
     * bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events about a playlist other than this one are ignored, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState, so
                // the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is preparing: show its title, show the stop control, cancel any
                    // paused blinking and reset the progress display to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayerButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // After a stop the progress is reset and the title cleared, except when it
                    // shows the no_selection text, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayerButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayback();
                        updatePlayerButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayerButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0, which shows 0:00.
            if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // A null or empty now-playing text becomes no_selection. A real text is blanked while
            // the service is stopped unless the status already shows no_selection; for example,
            // stopped with status "Station" and text "Song" sets "".
            if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_selection);
                }
                setTitleText(nowPlaying);
                return;
            }
            // Only the ERROR action with a non-null message reaches the title; TRACK_CHANGED and
            // every other action are not acted on here.
            if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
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

    /**
     * Receives the playlist manager's broadcasts and installs the playlist it produced. The
     * playlist itself is picked up from the manager's static pending slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because afterwards isSameAs would
                // compare against the new list. A service with no playlist at all also counts as a
                // match.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the replacement so the new list keeps the play order the current
                // list or service already uses, while repeat is always reset to OFF.
                Playlist.PlayOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio13800_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    // Runs after the assignment, so inside syncWithServicePlaylist the fields
                    // playlist and newPlaylist name the same object.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A playlist loaded from its file is written straight back through the
                    // manager, and the service only receives it when it was already playing this
                    // list or had none.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    // A paused session on this list resumes its blinking time display after the
                    // list swap.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file: fall back to rebuilding the list from the resource arrays.
            if ("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same installation as a load, but without saving here, since expandPlaylist asked the
            // manager to save after expanding; the progress indicator is hidden even when no
            // playlist came back.
            if ("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio13800_PlaylistManager.getPendingPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = order;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideProgress();
                return;
            }
            // Only the ERROR action is examined. Enum.valueOf throws on a status name that is not
            // a PlaylistStatus, and only ERROR_EXPANDING changes the screen, by stopping the
            // progress indicator.
            if (!"com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    /**
     * Reachability is decided by the shared checker for the "material" parent group.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, ACTIVITY_PARENTS);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name_common);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    /**
     * Builds the toolbar menu: the share item is either pinned to the bar with the grey share icon
     * or removed, and the expand item exists only while refreshActionPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.share_menu_res_226431, menu);
        if (showShareAction) {
            MenuItem shareitem = menu.findItem(R.id.shareAction);
            if (shareitem != null) {
                shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareitem != null) {
                    shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareitem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.shareAction);
        }
        // expandMenuItem is kept so progress can be shown on it later; when a progress request
        // arrived before the menu was built, progressPending makes it apply now.
        if (refreshActionPending) {
            expandMenuItem = menu.findItem(R.id.expandAction);
            if (progressPending) {
                updateExpandMenu();
            }
        } else {
            expandMenuItem = null;
            menu.removeItem(R.id.expandAction);
        }
        return super.onCreateOptionsMenu(inf, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes toolbar choices to the matching actions; anything left unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.expandAction:
                // The list scroll position is stored before expanding so refreshList can restore
                // it when the rebuilt list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat choices work only once a playlist exists; without one they fall
            // through to the superclass. They pass no toast text, so they change the mode
            // silently.
            case R.id.repeat_mode_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers live playback: with an active service it formats
            // listening_snippet with the now-playing text (unless it equals no_selection) and
            // appends " " plus the current item's uri when it has a link. Otherwise it uses the
            // playlist's current item through getShareText, and if the result is empty it falls
            // back to the snippet with the app name.
            case R.id.shareAction: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_selection))) {
                        text = getString(R.string.listening_snippet, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_snippet, ThemeHelper.getAppName(this, appLabelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both play-order choices update the order but report unhandled, so the superclass
            // also receives the item.
            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            // The toolbar next item sends the service's stop action, the same intent the next
            // button sends from onClick.
            case R.id.next:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * A bkColor of -1 leaves the bar background unchanged; the second argument is passed on as the
     * foreground colour for the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bkColor, int textColor) {
        if (bkColor != -1) {
            toolbarColor = bkColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.title_bar);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(textColor);
    }

    /**
     * Chooses the foreground colour for the player controls and applies it: -1 means derive it as
     * the contrast of the colour behind a theme attribute, keeping the old textColor when the
     * attribute does not resolve. The tint is a blend of that attribute's colour with the text
     * colour and is only stored.
     */
    private void applyColorScheme(int bgColor) {
        if (bgColor == -1) {
            int fontColorAttrib = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (fontColorAttrib != 0) {
                bgColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, fontColorAttrib));
                textColor = bgColor;
            }
        } else {
            textColor = bgColor;
        }
        tintColor = textColor;
        int accentColorAttrib = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (accentColorAttrib != 0) {
            tintColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, accentColorAttrib), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.status);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the screen and then obtains the playlist, either by building it in place or by
     * asking the playlist manager service, after restoring any saved dialog and status state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.app_name_common);
        // The title bar is found as a ViewStub and inflated with the action bar layout; -1 is
        // View.NO_ID, so the inflated view gets no id of its own.
        ViewStub actionStub = (ViewStub) findViewById(R.id.title_bar);
        if (actionStub != null) {
            actionStub.setLayoutResource(R.layout.action_bar_layout);
            actionStub.setInflatedId(-1);
            if (actionStub.inflate() == null) {
                actionStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when no reference is cached yet, and each found button sends
        // its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_main);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ThemeHelper.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was open or a fetch was pending, and later
        // forces a fresh playlist load with maximum age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS);
            refreshActionPending = savedInstanceState.getBoolean(STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, an expandable list is requested from the saved file with a
        // one-day maximum age (86,400,000 ms), or age 0 while track info is being restored. A
        // fixed list is built synchronously from the arrays.
        if (!Radio13800_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.types, R.array.files);
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio13800" + "/" + PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.files, R.array.titles,
                        R.array.descriptions, R.array.types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is already working from an earlier instance: recompute the expand flags
            // only on a fresh start, and show the progress indicator if it is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.types, R.array.files);
                refreshActionPending = playlistExpandable;
            }
            if (Radio13800_PlaylistManager.isBusy(this)) {
                updateExpandMenu();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_view);
        AdBannerHelper.loadBanner(this, adLayout);
        // The display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColorScheme to derive the foreground colour from the theme.
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the progress shown while they load; both
     * are managed dialogs, so onPrepareDialog runs before each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag when the dialog closes keeps a later
                                // recreation from reopening it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no task running, the cancel only
                        // dismisses.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the stored trackInfo fields, or starts the detail fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title);
                if (titleView != null) {
                    // An empty or null title falls back to the no_title string; each section after
                    // this shows its label bars and text only when its string is non-empty and is
                    // hidden with GONE otherwise.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.no_title));
                }
                View artistBar1 = trackInfoView.findViewById(R.id.artist_bar1);
                View artistBar2 = trackInfoView.findViewById(R.id.artist_bar2);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistBar1 != null) {
                        artistBar1.setVisibility(View.VISIBLE);
                    }
                    if (artistBar2 != null) {
                        artistBar2.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistBar1 != null) {
                        artistBar1.setVisibility(View.GONE);
                    }
                    if (artistBar2 != null) {
                        artistBar2.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumBar1 = trackInfoView.findViewById(R.id.album_bar1);
                View albumBar2 = trackInfoView.findViewById(R.id.album_bar2);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumBar1 != null) {
                        albumBar1.setVisibility(View.VISIBLE);
                    }
                    if (albumBar2 != null) {
                        albumBar2.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumBar1 != null) {
                        albumBar1.setVisibility(View.GONE);
                    }
                    if (albumBar2 != null) {
                        albumBar2.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearBar1 = trackInfoView.findViewById(R.id.year_bar1);
                View yearBar2 = trackInfoView.findViewById(R.id.year_bar2);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearBar1 != null) {
                        yearBar1.setVisibility(View.VISIBLE);
                    }
                    if (yearBar2 != null) {
                        yearBar2.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearBar1 != null) {
                        yearBar1.setVisibility(View.GONE);
                    }
                    if (yearBar2 != null) {
                        yearBar2.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastBar1 = trackInfoView.findViewById(R.id.shoutcast_bar1);
                View shoutcastBar2 = trackInfoView.findViewById(R.id.shoutcast_bar2);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastBar1 != null) {
                        shoutcastBar1.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastBar2 != null) {
                        shoutcastBar2.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastBar1 != null) {
                        shoutcastBar1.setVisibility(View.GONE);
                    }
                    if (shoutcastBar2 != null) {
                        shoutcastBar2.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View infoBar1 = trackInfoView.findViewById(R.id.info_bar1);
                View infoBar2 = trackInfoView.findViewById(R.id.info_bar2);
                TextView infoView = (TextView) trackInfoView.findViewById(R.id.info);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoBar1 != null) {
                        infoBar1.setVisibility(View.VISIBLE);
                    }
                    if (infoBar2 != null) {
                        infoBar2.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, when the stored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoBar1 != null) {
                        infoBar1.setVisibility(View.GONE);
                    }
                    if (infoBar2 != null) {
                        infoBar2.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingInfoItem, picking a loader by the kind of
            // track.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    // A stream is fetched by TrackInfoLoadTask only when its uri is not
                    // lastBadHtml; a matching uri goes straight to an empty result.
                    if (isNewHtml(item.uri)) {
                        // pendingInfoItem stays set while the task runs, so onSaveInstanceState
                        // can keep the request across a restart.
                        pendingInfoItem = item;
                        TrackInfoLoadTask task = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingInfoItem = item;
                TrackInfoTask.Listener trackCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // Asset tracks are opened from the APK with the playlist folder prefixed when it
                // is non-empty; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetDownloadTask task = new AssetDownloadTask(trackCallback);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither streams nor assets are fetched from their uri by
                // HtmlLoadTask.
                HtmlLoadTask task = new HtmlLoadTask(trackCallback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With nothing to fetch, the progress dialog is removed in a posted runnable that runs
            // after this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Returns false for a null url or one equal to lastBadHtml; for example, with lastBadHtml "x",
     * url "x" gives false and url "y" gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !(url.equals(lastBadHtml));
    }

    /**
     * Single exit for every fetch path: the request state is cleared at once, and the dialog work
     * is posted to the main thread because the callback can arrive from the loader.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first, then the fields are filled and
                    // showingTrackInfo is set before showDialog(2), so onPrepareDialog finds
                    // current data; the scroll offset is reset for the new content.
                    removeDialog(3);
                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns a fetch result into the dialog strings. Artist, album and year are always emptied, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
        String shoutcastInfo;
        // LoadResult.empty() is compared by identity, so only that exact instance counts as no
        // data.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String LS = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line; for example, item "Station"
            // with song "Tune" gives "Station", two separators, then "Tune".
            trackInfoTitle = loadResult.getSongTitle().length() > 0
                    ? item.title + LS + LS + loadResult.getSongTitle() : item.title;
            // Five lines joined by the system line separator: a status string chosen by whether
            // streamStatus is non-zero, then four formatted strings filled from the result's
            // listener and bitrate fields.
            shoutcastInfo = getString(loadResult.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing)
                    + LS + getString(R.string.title_port_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
                    + LS + getString(R.string.title_listen_url, loadResult.peakListeners)
                    + LS + getString(R.string.title_genre, loadResult.maxListeners)
                    + LS + getString(R.string.title_bitrate, loadResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share sentence for one item: the title with optional details in parentheses, then
     * its uri when it has a link, all wrapped in listening_snippet.
     */
    private String getShareText(AudioItem item) {
        String title;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in album, artist, year order, skipping empty ones;
                // for example, album "A" and year "1999" without artist give "Title (A, 1999)".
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and a null or empty uri becomes "".
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_snippet, title);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, which the adapter may report for a missing position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position, so
     * onContextItemSelected recovers the index from the id, and the group id selects the action.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }
            // The ringtone entry also needs telephony; the entries for groups 2 and 3 depend only
            // on their switches.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.menu_item_set_ringtone);
            }
            if (downloadMenuEnabled) {
                menu.add(2, position, 0, R.string.menu_item_set_notification);
            }
            if (deleteMenuEnabled) {
                menu.add(3, position, 0, R.string.menu_item_set_alarm);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.menu_item_share);
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id carrying the playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        Intent intent;
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.trackType.isStream();
                        // Group 6 stores the item and opens progress dialog 3, whose
                        // onPrepareDialog starts the detail fetch.
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 set the ringtone, notification or alarm sound; without write-settings
            // access the user is first sent to the system screen, and the request resumes in
            // onActivityResult.
            case PERMISSION_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINGTONE, position);
                    } else {
                        promptWriteSettings(PERMISSION_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (downloadMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        promptWriteSettings(PERMISSION_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case PERMISSION_ALARM:
                if (deleteMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM, position);
                    } else {
                        promptWriteSettings(PERMISSION_ALARM, position);
                    }
                    return true;
                }
                break;
            // Sharing builds the same text as the toolbar share but for the chosen row, with
            // toasts for a missing item or a missing playlist.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String text = getShareText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_snippet, ThemeHelper.getAppName(this, appLabelId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download followed by auto-play for a non-stream downloadable item: a PLAY intent for
            // AudioService is prepared with the index, player type, playlist id, manager prefix,
            // optional title and a pending intent that reloads the playlist file, and it is handed
            // to the download as the action to run when done.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        // Each pending intent gets its own request code from
                        // NotificationIds.next(), because pending intents that differ only in
                        // extras would otherwise be treated as the same one and reused.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13800_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio13800_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the request directly; otherwise the same
                        // request is sent as a DOWNLOAD intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Plain download without auto-play, through the bound cache service when present,
            // otherwise by intent.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 resets the saved progress to 0, stopping playback first when the row is the
            // service's current track, then redraws the rows.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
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
                break;
            // Deleting a cached copy goes through the bound service when present, otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every known group returns true even when its conditions failed and nothing happened;
        // only unknown groups reach the superclass.
        return true;
    }

    /**
     * Back from the write-settings screen: with access granted, the stored ringtone request
     * resumes; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != PERMISSION_NONE && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = PERMISSION_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first completely visible row (or LIST_POSITION when none is), the player state
     * name and the current index in the activity-private preferences. commit writes synchronously,
     * so the values are on disk before the screen goes away.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION) {
                savedIndex = LIST_POSITION;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_INDEX, savedIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Syncs the title, time, progress loop and buttons with the service, but only when it holds
     * this playlist.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is fetched only when no status view is cached; playTrack clears the
                // cache so a newly started track gets its title here.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing pending callbacks before posting keeps repeated calls from starting
                    // several update loops.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, PROGRESS_TEXT_INTERVAL);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayerButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands newPlaylist to the service, keeping the service's position and state. When the
     * service's list differs from the activity's but is the same playlist, the current index is
     * carried over; when it is a different playlist altogether, the method returns without handing
     * anything over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used unless it is -1 or points at an item
                    // other than the one actually playing; then the playing item is looked up in
                    // the new list, first as an item and then by uri. An index that stays invalid
                    // leaves newPlaylist's own index alone.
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
                // The new list takes over the service's playback state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping also makes the time view visible again so it is not left hidden mid-blink; without
     * a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeView != null) {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path built from it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cachePath(fileName)).exists();
    }

    /**
     * The play and stop buttons are mutually exclusive. A playing state counts only when the
     * service holds this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayerButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            if (isPlaying) {
                stopButton.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still has the latest
     * title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Shared by setPlaylistMode and setRepeatMode; unlike getPreferences, this named file is not
     * tied to the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Sets the sound once storage permission is held, otherwise requests it with the ringtone type
     * as the request code so onRequestPermissionsResult knows which sound to set. Type and
     * position are stored first because the answer arrives later.
     */
    private void setRingtoneWithPermission(int type, int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation, a confirm dialog comes first; declining or
            // cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio13800.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = PERMISSION_NONE;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = PERMISSION_NONE;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted: the type constant maps to the RingtoneManager type
            // and the pending request is cleared at once.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = PERMISSION_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package; its
     * result comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void promptWriteSettings(int type, int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = PERMISSION_NONE;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = PERMISSION_NONE;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The request code is the ringtone type set by setRingtoneWithPermission. An empty
     * grantResults array, as after an interrupted request, counts as a refusal, and the pending
     * request is cleared in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = PERMISSION_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers a back press or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_view);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the stored list position current whenever the screen leaves the
        // foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * The scroll offset is read from the live dialog view only while dialog 2 is open; otherwise
     * the previous value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.trackInfoScroll);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS, progressPending);
        outState.putBoolean(STATE_REFRESH, refreshActionPending);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the activity is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds the service once with a START intent, registers the
     * three local receivers if they are not already registered, and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection then finishes the
            // set-up when it connects.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayback();
    }

    /**
     * Undoes onStart: saves an expandable playlist the manager has not saved, cancels the cache
     * task, unbinds, unregisters every receiver and drops the cached views so they are looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio13800_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        hideProgress();
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.action.SAVE",
                null, this, Radio13800_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio13800_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running fetch is cancelled and its item dropped, so no callback opens a dialog on a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is younger than
     * maxAgeInMs; 0 is passed to ignore the saved copy.
     */
    private void loadPlaylistFile(long maxAgeInMs) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.action.LOAD",
                null, this, Radio13800_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    /**
     * Coming back to an expandable list: an expanded status triggers a fresh expansion, and a
     * saved status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus pmStatus = Radio13800_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Hides the spinner on the expand item and clears any deferred request.
     */
    private void hideProgress() {
        if (expandMenuItem != null) {
            ActionProgressHelper.hideProgress(expandMenuItem);
        }
        progressPending = false;
    }

    /**
     * Shows progress on the expand item, or defers it with progressPending until
     * onCreateOptionsMenu has found the item.
     */
    private void updateExpandMenu() {
        if (expandMenuItem != null) {
            ActionProgressHelper.showProgress(expandMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Shows the current playlist, creating the adapter only once, restores the stored scroll
     * position, then starts any requested auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.podcast_view_holder_with_context));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt(PREFERENCE_INDEX, LIST_POSITION);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different playlist,
            // so a session already on this list is not restarted; an explicit index is consumed
            // even when nothing plays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(LIST_POSITION);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Builds an empty list skeleton for the manager's static slot and asks the manager to fill it
     * from the resource arrays, save it to PLAYLIST_FILENAME, and broadcast PLAYLIST_EXPANDED,
     * which the receiver installs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio13800_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio13800" + "/" + PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio13800_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateExpandMenu();
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder newMode = null;
        if (newMode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            newMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return newMode;
    }

    /**
     * Applies the order to the activity's list and to the service's list object, then stores its
     * name in the shared preferences. A toast appears only when a name is given, so menu choices
     * passing null stay silent.
     */
    private void setPlaylistMode(Playlist.PlayOrder newMode, String modeName) {
        if (playlist != null) {
            playlist.playOrder = newMode;
        }
        Playlist notificationPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (notificationPlaylist != null) {
            notificationPlaylist.playOrder = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_CHANGE, newMode.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * The service is updated first, then the activity's list, then the stored setting, mirroring
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_CHANGE, newMode.name());
                editor.commit();
            }
        }
        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * One Toast is reused, so repeated taps replace the visible message instead of queuing new
     * toasts.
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
     * Maps each control id to a service action; the ids and the actions they send do not pair up
     * by name, so the mapping below is what the buttons actually do.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button first hands this playlist to the service, then sends PLAY with
                // the list's current index as is, which can be -1, or LIST_POSITION when there is
                // no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : LIST_POSITION);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.next) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.clear) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.reset();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // This toggles between sequential and shuffle.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
            }
        } else if (id == R.id.loop) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new mode;
            // without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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
     * Selects the index, then hands the playlist to the service and sends PLAY for it. Nothing is
     * sent when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayback fetch the new track's title.
            titleView = null;
            // If the connection has dropped, the same intent is used to bind again, and the rest
            // of the sync happens in onServiceConnected.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    /**
     * Checks storage, the playlist, the item and its kind, then hands the item, folder and type to
     * SetRingtoneService. "mounted" is the value of Environment.MEDIA_MOUNTED; streams are
     * refused, and the ringtone type also needs telephony.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                } else if (audioItem.trackType.isStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.cannot_set_offline_item, typeName), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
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
     * A missing TelephonyManager counts as having phone support; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone_description;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_description;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_description;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Background pass that reconciles the cache service's records with the files on storage and
     * the live playback state, so the list shows correct download and playing marks. The activity
     * field must be set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio13800 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // didChanges tells onPostExecute whether to redraw the list.
            boolean didChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                boolean networkReady = NetworkState.isDownloadAllowed();
                // With the service connected, the record check below also takes playback into
                // account; without it, only the file checks are done.
                if (activity.audioService != null) {
                    boolean relevant = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row here counts as current.
                    AudioItem current = relevant ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked for each item so onStop's cancel ends the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached whose file is gone, or whose storage is
                                // unreadable, is unmarked. A DOWNLOADED record not yet marked
                                // cached is marked when its file exists, and reset to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        didChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didChanges = true;
                                }
                                // Uses the state read before the updates above. Queued
                                // downloadable non-stream items are started when downloading is
                                // allowed; PLAYING or STREAMING marks on rows that are not the
                                // service's current track become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!relevant || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    didChanges = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave its record alone.
                            if (relevant && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    didChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    didChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Without the service, only file checks run: a cached record
                                    // with its file present is skipped, a cached record without it
                                    // is unmarked, and only DOWNLOADED records are re-checked.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChanges = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(didChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean didChanges) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && didChanges.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
