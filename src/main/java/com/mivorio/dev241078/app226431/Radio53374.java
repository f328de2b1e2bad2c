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

/**
 * An activity that plays back an audio playlist.
 */
public class Radio53374 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached with the "material" tag.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Keys in this activity's own preferences from getPreferences: savePlaybackState writes the
     * first fully visible list row, the playlist's player state name and its current index, and
     * refreshPlaylistView reads the row back to restore the scroll.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the shared audio preferences file from getAudioPreferences, holding PlayOrder and
     * RepeatMode constant names written by setPlaylistMode and setRepeatMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * -1 means no theme has been resolved yet; onCreate then asks ThemeHelper for a default, and
     * the share fallbacks pass this value on to get the app name.
     */
    int themeId = -1;

    /**
     * Hold a ringtone request while it waits for the write-settings or storage permission; -1 in
     * either field means nothing is pending. The type is the context-menu group 1, 2 or 3, and it
     * doubles as the runtime-permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text given to setTitleText, saved in the bundle and compared with the loading text
     * when playback stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;

    /**
     * One Toast, created on first use and reused by showToast, so a new mode message replaces the
     * text of the toast already on screen.
     */
    private Toast toast = null;

    /**
     * Tint for the player icons and texts; applyThemeColor replaces the starting value during
     * onCreate and again when the toolbar colours arrive.
     */
    private int defaultColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound turns true when playbackConnection connects; bindRequested keeps onStart from
     * binding a second time while a bind is still in progress. onStop resets both so the next
     * start binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which of them
     * onContextItemSelected acts on.
     */
    private boolean canShowRingtone = false;
    private boolean canShowBulkAction = false;
    private boolean canShowCacheAction = false;
    private boolean canShowShare = true;

    private boolean showSaveAction = true;

    /**
     * The receivers are created and registered in onStart and unregistered and set to null in
     * onStop; the null checks keep each one registered at most once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource playlist has to be expanded by the playlist manager; it decides
     * whether onStop saves the playlist, whether onRestart reloads it and whether the refresh
     * action stays in the menu.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack comes from the launching intent, -1 meaning none; refreshPlaylistView and the
     * service connection play it once both a playlist and the service exist, then set it back to
     * -1. autoPlayPending asks for track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Taken from the binder in playbackConnection; null until the bind completes and set to null
     * again in onDestroy.
     */
    private AudioService audioService;

    /**
     * The playlist shown in the list; when the service already holds the same playlist,
     * onServiceConnected swaps this for the service's instance so both work on one object.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private boolean retainingConfig;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread; the
     * track-info code posts dialog changes through it.
     */
    private final Handler handler = new Handler();
    private PlaylistCacheTask cacheTask;


    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;


    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh-spinner request made before the options menu
     * existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
     * item is kept in the menu. Both are saved in the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The current phase of the paused-state blink of the time text, flipped by the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * hasNewHtml compares against this URI; a stream whose URI equals it gets an empty result
     * without a new load.
     */
    volatile String lastBadHtml;
    /**
     * The track whose information the progress dialog is loading; a non-null value means a load is
     * in progress, so it is saved in the bundle and onCreate then avoids an expiry for the stored
     * playlist.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Track-info dialog state: showTrackInfo fills it, onPrepareDialog writes it into the dialog,
     * and the bundle keeps it so a recreated dialog shows the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    int scrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Builds the event name by lower-casing a fixed prefix and adding "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Tells the base activity not to apply its own window colour handling to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the player screen: inflates the media toolbar, wires the transport buttons, restores
     * the saved dialog and status state, reads the auto-play track on a fresh launch, and then
     * either builds the playlist from resources at once or asks the playlist manager for it. When
     * the manager is already loading or expanding, nothing new is started and a later
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.activity_title);

        ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbar_stub);
        if (toolbarStub != null) {
            // The stub is replaced by the media toolbar layout; NO_ID leaves the inflated view
            // with the id from its own layout instead of giving it a new one.
            toolbarStub.setLayoutResource(R.layout.material_media_player_toolbar);
            toolbarStub.setInflatedId(View.NO_ID);
            if (toolbarStub.inflate() == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already held, and this activity becomes its click
        // listener, so onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.button_next);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.button_previous);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.track_list);
        // A fixed size lets the RecyclerView skip a full relayout when the adapter reports
        // changes, which happens on every playback state broadcast.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultColor(this);
        }

        boolean autoShowTrackInfo = false;
        // Only present on recreation; these reads mirror what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // autoShowTrackInfo feeds the expiry choice below when the playlist is reloaded.
            autoShowTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the title text before the service reports anything.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Get the track of the item that we need to automatically play when we load.
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation doesn't start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;

        Playlist.PlaylistExpander expander;
        final String playlistId = makePlaylistId();
        // The manager's static state tells whether a load or expansion started by an earlier
        // instance is still running; if so, starting another one is skipped.
        if (!Radio53374_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.audio_playlist_track_types,
                    R.array.audio_playlist_items);
            if (playlistExpandable) {
                // Since we are expandable we need the refresh action.
                needRefreshAction = true;

                // Don't let the stored playlist expire while track info is being shown.
                long expireMills = 0;
                // Worked case: on a first launch no info dialog is involved, so 86400000 ms is
                // passed; on a recreation with the info dialog open or loading, 0 is passed
                // instead.
                if (!showingTrackInfo && !autoShowTrackInfo) {
                    expireMills = 86400000; // Expire after 24 hours.
                }
                loadPlaylist(expireMills);
            } else {
                // A playlist that needs no expansion is built synchronously from four string
                // arrays with the same id the manager would use, and shown at once.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = playlistId;
                Playlist.PlaylistExpander loaded = expander
                        .loadResources(this, R.array.audio_playlist_items, R.array.playlist_item_titles,
                                R.array.audio_playlist_descriptions, R.array.audio_playlist_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved play order is applied, and repeat always starts OFF for a freshly
                // built playlist.
                loaded.playOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the bundle already restored these flags, so they are worked out again
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.audio_playlist_track_types,
                        R.array.audio_playlist_items);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it until the menu item exists.
            if (Radio53374_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ads_container);
        AdBannerHelper.loadBanner(this, adLayout);

        // The display's current rotation is stored in the rotation field.
        final WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = winMan.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyThemeColor derive the colour from the theme's colorAccent;
        // onToolbarSwatchReady calls it again later with real colours.
        applyThemeColor(-1);
    }

    /**
     * Receives colours taken from the toolbar; a primaryColor of -1 leaves the toolbar background
     * as it is, and an accentColor of -1 falls back to the theme attribute in applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_stub);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Inflates the player menu, then keeps or removes the save and refresh items. Holding
     * refreshItem lets startRefreshProgress turn it into a spinner, and a request made before this
     * point is replayed here from startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_play_menu_items, menu);

        // If we should show the save action then set that up now.
        if (showSaveAction) {
            MenuItem item = menu.findItem(R.id.item_save);
            if (item != null) {
                // 2 corresponds to MenuItem.SHOW_AS_ACTION_ALWAYS
                item.setShowAsAction(2);
                if (item != null) {
                    // 2 corresponds to MenuItem.SHOW_AS_ACTION_ALWAYS
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.item_save);
        }

        // Hook the refresh icon so we can show it as a progress bar.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.item_refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.item_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles menu choices; handled decides whether super is also asked. The two play-order cases
     * leave handled false, so super also sees those items, and the repeat cases count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.item_set_playlist_auto_advance:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.item_set_playlist_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.item_set_playlist_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.item_set_playlist_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.item_set_playlist_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.button_previous:
                if (audioService != null) {
                    // Tell the audio service to stop.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text is chosen in order: the service's now-playing title plus the current
            // item's link when the service is active, otherwise the formatted current item of the
            // local playlist, otherwise the app name. Example: an active service playing "Morning
            // Show" from a linked item gives the playing_text string for that title, a space and
            // the item URI.
            case R.id.item_save: {
                String trackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    final String npTitle = audioService.getNowPlayingText();
                    // The loading placeholder isn't a real title, so it is not shared.
                    if (npTitle != null && npTitle.length() > 0 &&
                            !npTitle.equals(getString(R.string.loading_text))) {
                        trackInfo = getString(R.string.playing_text, npTitle);
                    }
                    final AudioItem pItem = audioService.getCurrentItem();
                    if (null != pItem && pItem.hasLink()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += pItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = getItemText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.playing_text,
                            ThemeHelper.getAppName(Radio53374.this, themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.item_send_feedback:
                Toast.makeText(this, R.string.no_feedback_system, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // refreshPlaylistView later scrolls back to the row saved here once the expanded
            // playlist arrives.
            case R.id.item_refresh:
                // Save the player state before the playlist gets replaced.
                savePlaybackState();

                // Tell the playlist manager to expand the playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the banner again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ads_container);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds to AudioService once per start, with the START action and the player-type extra, and
     * registers the three local receivers; onStop undoes each of these. refreshPlaybackUi runs now
     * so an already bound service shows its state at once; before the bind completes it does
     * nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Intent intent;
        sourceMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if we haven't already asked for it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it isn't running, and playbackConnection
            // receives the binder.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Get any broadcasts from the audio player service and update our UI state
        // according to the information in these broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            // The default category is added so broadcasts that carry it still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // If we haven't already done it register to receive notifications on when
        // a ringtone has been set.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI to show what the player service is doing.
        refreshPlaybackUi();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED starts a new expansion, SAVED reloads the stored file with the same
     * 24-hour expiry onCreate uses, and any other status keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53374_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on every pause, including before a configuration change, so the stored list position
     * and player state match the last pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position and the player state.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining state; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called from the info task listener with the loaded result. Clearing currentTask and
     * pendingItem first ends the loading state, and the dialog work is posted to the handler. A
     * result with a song title puts it under the item title after two line separators, and the
     * stream figures become five lines of text; a null result or the empty result keeps just the
     * item title with no stream text. Artist, album and year are set blank here, so
     * onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The result is compared by reference with LoadResult.empty().
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackTitle = (result.getSongTitle().length() > 0) ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;
                        String shoutCast = getString(result.streamStatus != 0 ?
                                R.string.shoutcast_stream :
                                R.string.non_shoutcast_stream);
                        trackShoutcast = shoutCast + newLine +
                                getString(R.string.frequency_format, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.bitrate_format, result.peakListeners) + newLine +
                                getString(R.string.quality_format, result.maxListeners) + newLine +
                                getString(R.string.brightness_format, result.bitrate);

                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new item starts the dialog at the top.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index. commit writes synchronously, so the values are stored
     * before onPause or the refresh action continues.
     */
    private void savePlaybackState() {
        // Save the current track and list position to the preferences so that
        // we can resume at the same point in the list.
        if (layoutManager != null) {
            final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index;
            if (firstVisible != RecyclerView.NO_POSITION) {
                index = firstVisible;
            } else {
                index = 0;
            }
            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
                if (activityPrefsEditor != null) {
                    activityPrefsEditor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        activityPrefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        activityPrefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    activityPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, since they can be
     * different objects, then stores it so getPlaylistMode returns it for the next build. A null
     * or empty message suppresses the toast, which is how the menu paths call it.
     */
    private void setPlaylistMode(Playlist.PlayOrder newMode, String messageForToast) {
        // Set the required playlist mode.
        if (playlist != null) {
            playlist.playOrder = newMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.playOrder = newMode;
        }

        // Save the new mode to our preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        // Show a toast to indicate what mode we are now in.
        if (messageForToast != null && messageForToast.length() > 0) {
            showToast(messageForToast);
        }
    }

    private Playlist.PlayOrder getPlaylistMode() {
        // The saved PLAYLIST_MODE preference is used first. Without one, the playlist, then the
        // service, then SEQUENTIAL decides the mode.
        Playlist.PlayOrder retPlayOrder = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a string that isn't a PlayOrder name, so
            // only names written by setPlaylistMode belong under this key.
            retPlayOrder = Playlist.PlayOrder.valueOf(savedMode);
        }

        if (retPlayOrder == null) {
            if (playlist != null) {
                retPlayOrder = playlist.playOrder;
            } else if (audioService != null) {
                retPlayOrder = audioService.getPlayOrder();
            } else {
                retPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return retPlayOrder;
    }

    /**
     * Updates the service first, then the local playlist, then the stored preference; a null or
     * empty message suppresses the toast, as the menu paths use it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageForToast) {
        // Set the new repeat mode of the service if we are connected.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Store the new repeat mode in our local playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the new repeat mode to our preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show a toast to indicate what mode we are now in.
        if (messageForToast != null && messageForToast.length() > 0) {
            showToast(messageForToast);
        }
    }

    /**
     * Empty messages are ignored; the single Toast is created once with blank text and then only
     * its text changes.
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
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds the service and unregisters the receivers. titleView and seekBar are
     * dropped so they are looked up again on next use, and the refresh spinner is stopped because
     * the receiver that would stop it is gone.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is busy with it.
        if (playlistExpandable && !Radio53374_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening to the audio service if we have bound to it since we
        // are going into the background.
        if (serviceBound) {
            // bindRequested is cleared too, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening to broadcasts from the audio player service.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to ringtone setting broadcasts.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Writes the dialog and status state that onCreate reads back. The scroll offset is read from
     * the live dialog view only while the dialog is showing; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while an info load is in progress; its presence tells onCreate
        // that the info dialog is involved.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scroll_view);
            if (trackInfoScroll != null) {
                scrollY = trackInfoScroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, scrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Fills a managed dialog each time it is shown. For the track-info dialog, each of the five
     * rows (artist, album, year, stream, description) shows its value when the string is non-empty
     * and is hidden otherwise, and the title falls back to a default string. For the progress
     * dialog, showing it is what starts the info load for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                titleText = (TextView) trackInfoView.findViewById(R.id.trackTitle);
                if (titleText != null) {
                    titleText.setText(
                            (trackTitle != null && trackTitle.length() > 0) ?
                                    trackTitle : getString(R.string.default_resource_title_text));
                }


                View artistNameIcon =
                        trackInfoView.findViewById(R.id.artistNameIcon);
                View artistNameText =
                        trackInfoView.findViewById(R.id.artistNameText);
                TextView artistNameValue =
                        (TextView) trackInfoView.findViewById(R.id.artistNameValue);
                // Icon, label and value change visibility together, so a blank field leaves no
                // empty row.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistNameIcon != null) {
                        artistNameIcon.setVisibility(View.VISIBLE);
                    }
                    if (artistNameText != null) {
                        artistNameText.setVisibility(View.VISIBLE);
                    }
                    if (artistNameValue != null) {
                        artistNameValue.setText(trackArtist);
                        artistNameValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistNameIcon != null) {
                        artistNameIcon.setVisibility(View.GONE);
                    }
                    if (artistNameText != null) {
                        artistNameText.setVisibility(View.GONE);
                    }
                    if (artistNameValue != null) {
                        artistNameValue.setVisibility(View.GONE);
                    }
                }


                View trackAlbumIcon =
                        trackInfoView.findViewById(R.id.albumNameIcon);
                View trackAlbumText =
                        trackInfoView.findViewById(R.id.albumNameText);
                TextView trackAlbumValue =
                        (TextView) trackInfoView.findViewById(R.id.albumNameValue);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (trackAlbumIcon != null) {
                        trackAlbumIcon.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumText != null) {
                        trackAlbumText.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumValue != null) {
                        trackAlbumValue.setText(trackAlbum);
                        trackAlbumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumIcon != null) {
                        trackAlbumIcon.setVisibility(View.GONE);
                    }
                    if (trackAlbumText != null) {
                        trackAlbumText.setVisibility(View.GONE);
                    }
                    if (trackAlbumValue != null) {
                        trackAlbumValue.setVisibility(View.GONE);
                    }
                }

                View trackYearIcon =
                        trackInfoView.findViewById(R.id.yearIcon);
                View trackYearText =
                        trackInfoView.findViewById(R.id.yearText);
                TextView trackYearValue =
                        (TextView) trackInfoView.findViewById(R.id.yearValue);
                if (trackYear != null && trackYear.length() > 0) {
                    if (trackYearIcon != null) {
                        trackYearIcon.setVisibility(View.VISIBLE);
                    }
                    if (trackYearText != null) {
                        trackYearText.setVisibility(View.VISIBLE);
                    }
                    if (trackYearValue != null) {
                        trackYearValue.setText(trackYear);
                        trackYearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearIcon != null) {
                        trackYearIcon.setVisibility(View.GONE);
                    }
                    if (trackYearText != null) {
                        trackYearText.setVisibility(View.GONE);
                    }
                    if (trackYearValue != null) {
                        trackYearValue.setVisibility(View.GONE);
                    }
                }


                View trackShoutcastIcon =
                        trackInfoView.findViewById(R.id.shoutcastIcon);
                View trackShoutcastText =
                        trackInfoView.findViewById(R.id.shoutcastText);
                TextView trackShoutcastValue =
                        (TextView) trackInfoView.findViewById(R.id.shoutcastValue);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (trackShoutcastIcon != null) {
                        trackShoutcastIcon.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastText != null) {
                        trackShoutcastText.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastValue != null) {
                        trackShoutcastValue.setText(trackShoutcast);
                        trackShoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastIcon != null) {
                        trackShoutcastIcon.setVisibility(View.GONE);
                    }
                    if (trackShoutcastText != null) {
                        trackShoutcastText.setVisibility(View.GONE);
                    }
                    if (trackShoutcastValue != null) {
                        trackShoutcastValue.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionIcon =
                        trackInfoView.findViewById(R.id.descriptionIcon);
                View trackDescriptionText =
                        trackInfoView.findViewById(R.id.descriptionText);
                TextView trackDescriptionValue =
                        (TextView) trackInfoView.findViewById(R.id.descriptionValue);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (trackDescriptionIcon != null) {
                        trackDescriptionIcon.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionText != null) {
                        trackDescriptionText.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionValue != null) {
                        trackDescriptionValue.setText(trackDescription);
                        trackDescriptionValue.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the content height, so scrolling before
                        // layout could stop short of the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scroll_view);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (trackDescriptionIcon != null) {
                        trackDescriptionIcon.setVisibility(View.GONE);
                    }
                    if (trackDescriptionText != null) {
                        trackDescriptionText.setVisibility(View.GONE);
                    }
                    if (trackDescriptionValue != null) {
                        trackDescriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Routing: a stream loads its info with TrackInfoLoadTask unless its URI is the one
            // that last failed, in which case the dialog gets the empty result; an asset is opened
            // from the APK, prefixed with the playlist folder; anything else is loaded with
            // HtmlLoadTask. Each path ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(final LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        TrackInfoLoadTask task = new TrackInfoLoadTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfoLoaded(final LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetDownloadTask task = new AssetDownloadTask(listener);
                        currentTask = task;
                        final String htmlUri;
                        try {
                            htmlUri = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder uses the uri alone.
                            final String folderPath = playlist != null ? playlist.folder : null;
                            String assetUri = htmlUri;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetUri = folderPath + '/' + htmlUri;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        hasNewHtml(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a recreation with nothing in progress,
                // the progress dialog just closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs; the activity keeps each one and calls onPrepareDialog before
     * every show, and removeDialog drops the kept dialog so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.track_description, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_information)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_PROGRESS:
                // Busy dialog shown while the track information is loaded.
                final ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_information));
                busyDialog.setIndeterminate(true);
                // Cancelling while a task runs aborts the task and discards the dialog; with no
                // task the dialog simply closes.
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = busyDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The transport buttons send service intents. The previous and skip buttons move within the
     * service's queue when it plays this playlist, and otherwise only move the local selection and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.button_play:
                    if (audioService != null) {
                        // Make sure that we point to our playlist so that the service plays
                        // the right thing!
                        audioService.setPlaylist(playlist);

                        // Tell the audio service to play this track.
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // The play intent carries the playlist's current index, 0 when there is no
                        // playlist.
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.button_next:
                    if (audioService != null) {
                        // Tell the audio service to pause.
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.button_previous:
                    if (audioService != null) {
                        // Tell the audio service to stop.
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.button_playlist:
                    if (isPlayingOurPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.no_playlist_selected, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.button_skip_forward:
                    if (isPlayingOurPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.no_playlist_selected, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between the two orders, and the toast names the new one.
                case R.id.button_playlist_mode:
                    if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                                getString(R.string.playing_order_toast_shuffle));
                    } else {
                        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                                getString(R.string.playing_order_toast_fixed));
                    }
                    break;

                case R.id.button_repeat:
                    // A missing playlist or a null repeat mode counts as OFF, so the first tap
                    // then selects ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap moves on from the playlist's current repeat mode.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_text_one_track));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_text_all_tracks));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_text_off));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback of that track.
     */
    @Override
    public void onTrackClick(final int track) {
        if (track < 0) {
            return;
        }
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Example: long-pressing track 5 with sharing allowed adds an
     * entry with group 4 and id 5. Nothing is added for an invalid index, and the ringtone entry
     * also needs a device with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, track, 0, R.string.audio_show_track_info);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }
            if (canShowRingtone && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_use_as_ringtone);
            }
            if (canShowBulkAction) {
                menu.add(2, track, 0, R.string.audio_download_tracks_action);
            }
            if (canShowCacheAction) {
                menu.add(3, track, 0, R.string.podcast_cache_locally_action);
            }
            if (canShowShare) {
                menu.add(4, track, 0, R.string.podcast_share_track_action);
            }
        }
    }

    /**
     * Decodes an entry built in onCreateTrackContextMenu: the item id is the track and the group
     * id is the action. An id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting pendingItem and showing the progress dialog starts the info load in
            // onPrepareDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (pItem != null) {
                        pItem.trackType.isStream();
                        pendingItem = pItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // The user wants the track as a ringtone, notification sound or alarm. Without
            // permission to write the system settings explain that first.
            case 1:
                // Without write-settings permission the rationale dialog comes first, and
                // onActivityResult resumes the request when the user returns.
                if (canShowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        showPermissionDialog(1, trackIndex);
                    }
                }
                break;

            // Groups 2 and 3 take the same permission path, passing their group number as the
            // permission type.
            case 2:
                if (canShowBulkAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        showPermissionDialog(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (canShowCacheAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        showPermissionDialog(3, trackIndex);
                    }
                }
                break;

            // The share text comes from formatItemText; a missing playlist or item gives a toast
            // instead of a share.
            case 4: {
                if (canShowShare) {
                    final String shareTitle;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(trackIndex);
                        if (pItem != null) {
                            shareTitle = formatItemText(pItem);
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.podcast_unknown_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist_selected, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Builds a pending play intent for the track and hands it to the cache service with
            // the download, so playback can start once the file is stored. The play intent also
            // carries the playlist id, the manager's action prefix and a pending load intent for
            // the stored playlist file. Each PendingIntent gets its own NotificationIds number as
            // request code, so it isn't merged with an earlier one for the same component.
            case 11: {
                // Download the track and play it once the download is done.
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (null != pItem && pItem.isDownloadable() && !pItem.trackType.isStream()) {
                        int index = NotificationIds.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = pItem.title;
                        Intent autoPlayIntent = new Intent(
                                "com.mivorio.dev241078.app226431.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53374_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                                Radio53374_PlaylistManager.createLoadIntent(this, "Radio53374_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        final PendingIntent autoPlayPi = PendingIntent.getService(this, index, autoPlayIntent, 0);
                        if (autoPlayPi != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the URI, the
                            // auto-play flag and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(pItem.uri, false, true, autoPlayPi);
                            } else {
                                final Intent cacheIntent =
                                        new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", pItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlayPi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.internal_error_occurred, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without auto-play; streams and items that aren't downloadable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (null != pItem && pItem.isDownloadable() && !pItem.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(pItem.uri);
                        } else {
                            // No bound cache service, so ask the service through an intent.
                            final Intent cacheIntent =
                                    new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", pItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem pItem = playlist.getItem(trackIndex);
                    if (null != pItem) {
                        audioCacheService.cancelDownload(pItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service is playing; auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track the service stops and its stored resume position is set to 0;
            // for another track only the stored resume position is set to 0, which needs the cache
            // service. The list is redrawn only when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    boolean trackValid = playlist.isCurrentIndex(trackIndex);
                    boolean changed = false;
                    if (sameAs && trackValid) {
                        // Reset the position of the current track.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();


                        // Cancel any resume bookmark for this track.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        // This isn't the current track so just reset its stored resume position.
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // Force a playlist view update if we need to.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it isn't bound.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem pItem = playlist.getItem(trackIndex);
                if (null != pItem) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(pItem.uri);
                        break;
                    }

                    // If we can't address the audio cache service directly then ask it
                    // through an intent.
                    final Intent deleteIntent =
                            new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", pItem.uri);
                    startService(deleteIntent);
                    break;
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PLAYER_ANALYTICS_KEY;
    }

    /**
     * Starts an expansion in the playlist manager. The playlist built here goes into the manager's
     * static slot before startService, the resource array ids say what to expand, and
     * SAVE_AFTER_EXPANDING asks for the result to be stored under the playlist file name. The
     * PLAYLIST_EXPANDED broadcast then stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio53374_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        final String playlistId = makePlaylistId();
        expander.path = playlistId;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Hand the new playlist to the manager so that it can be found on return.
        Radio53374_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.audio_playlist_items);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_item_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio_playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio_playlist_track_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53374_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then handles a pending
     * auto-play. A requested track plays only when the service is stopped, or paused on a
     * different playlist, so a paused session of this playlist isn't restarted. Example: launched
     * with AutoPlayTrack 2 while the service is stopped, track 2 plays and autoPlayTrack goes back
     * to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.playlist_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // If we are given a list index preference the restore that rather
        // than leaving it set to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both; onServiceConnected repeats the auto-play step once the service
        // arrives.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // Start the requested track unless this playlist is already playing.
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Selects the track, then starts it through the service's play action with the track index.
     * The item is taken from the adapter, so nothing plays when the adapter has no item at that
     * index or the service isn't bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem pItem = null;
        if (adapter != null) {
            pItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (pItem != null && audioService != null) {
            // Make sure that we point to our playlist so that the service plays
            // the right thing!
            audioService.setPlaylist(playlist);

            // Tell the audio service to play this track.
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Let the title be looked up again once the service reports it.
            titleView = null;

            // Without a bound service a new bind is requested with the same intent, and
            // onServiceConnected refreshes the UI when it connects.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update our UI now so that feedback appears immediately.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist file, passing the expiry as the max-age extra.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(final long expireTimeMilliSecs) {
        final Intent intent =
                new Intent("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.LOAD",
                        null, this, Radio53374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53374_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist is put into the manager's slot before the SAVE intent starts, the same
     * hand-over expandPlaylist uses.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.SAVE",
                        null, this, Radio53374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53374_playlist.json");
        Radio53374_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time view is looked up on first use; a missing view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * With -1 the base colour is the contrast colour of the theme's colorAccent; otherwise it is
     * the given colour. accentColor then becomes that colour blended with colorAccent. SRC_IN
     * tints only the drawn pixels of each icon, so the icon shapes stay.
     */
    private void applyThemeColor(int accentColor) {
        // Update the UI colour for the player controls.
        if (accentColor == -1) {
            int styleId = ThemeAttributes.resolveAttribute(this, R.attr.colorAccent);
            if (styleId != 0) {
                int colour = ThemeAttributes.getColor(this, styleId);
                defaultColor = ThemeAttributes.getContrastColor(colour);
            }
        } else {
            defaultColor = accentColor;
        }
        this.accentColor = defaultColor;
        int styleId = ThemeAttributes.resolveAttribute(this, R.attr.colorAccent);
        if (styleId != 0) {
            int colour = ThemeAttributes.getColor(this, styleId);
            this.accentColor = ThemeAttributes.blend(colour, defaultColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.button_play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.button_next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time);
        if (timeText != null) {
            timeText.setTextColor(defaultColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.button_previous);
        if (previousIcon != null) {
            previousIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The controls show as playing only when active is true and the service is on this playlist.
     * The play and next buttons swap: while playing the play button is hidden and the next button
     * shown, and the reverse otherwise.
     */
    private void setPlayingControls(final boolean active) {
        boolean showAsPlaying = active;
        if (showAsPlaying) {
            showAsPlaying = isPlayingOurPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.button_next);
        }
        if (nextButton != null) {
            if (showAsPlaying) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Does nothing unless the service is bound and on this playlist. The title is set only while
     * titleView is null, and setTitleText then fills titleView, so later calls leave the title to
     * the broadcasts until playTrack or onStop clears it. While playing, the progress updater is
     * scheduled one second out; removing it first keeps just one copy queued.
     */
    private void refreshPlaybackUi() {
        // Show the state of the player service if it is playing our playlist.
        if (audioService != null && isPlayingOurPlaylist()) {

            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 means the service has no position yet, shown as 0:00.
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            setPlayingControls(audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays: sets the seek bar when there is one, sets the
     * time text, and posts itself again on the same view. When playback is no longer running it
     * stops posting itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the time text between visible and invisible; the Paused state starts it, and
     * the other states stop it and force the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        final public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A named preferences file for play order and repeat mode, separate from the activity-private
     * file getPreferences returns.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_alert_title;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound_title;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.phone_ringtone_title;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the permission counts as
     * held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains why settings access is needed. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult matches; cancel, any other button or
     * backing out clears the pending request.
     */
    private void showPermissionDialog(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showMessageDialog(getString(R.string.ringtone_permission_rationale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as ours; isSameAs is used
     * rather than identity, since the service can hold another instance.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Ignores broadcasts while the service plays another playlist. STATE_CHANGED must carry a
     * PlaybackState name, since valueOf throws on anything else; each state sets the seek bar,
     * time text, controls and blink to match, and the list is then redrawn so its rows show the
     * new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopping clears the title unless it currently shows the loading text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayingControls(false);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.loading_text))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        setPlayingControls(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        setPlayingControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the loading string; while the service is stopped
                // a real text becomes blank unless the title is showing the loading text.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.loading_text);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.loading_text))) {
                        newText = "";
                    }
                }
                setTitleText(newText);
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position also updates the time text when there is no seek bar.
                if (seekBar != null) {
                    int curSeek = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curSeek);
                    setTimeText(TimeFormatter.format(curSeek));
                } else {
                    int curSeek = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(curSeek));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last one whose info failed.
     */
    private boolean hasNewHtml(String htmlUri) {
        return (htmlUri != null && !htmlUri.equals(lastBadHtml));
    }

    // Returning from the system's write settings screen: carry on with the pending
    // ringtone request if the permission was granted.
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cancelled dialog will already have
                    // reset them.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    /**
     * The request code is the pending permission type from setRingtoneWithPermission: 1 ringtone,
     * 2 notification, 3 alarm. A denial or an empty result, which means the request was
     * interrupted, starts nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // The permission was to use as a ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // The permission was to use as a notification.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // The permission was to use as an alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request has been dealt with.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the system's rationale hint decides whether an
     * explanation dialog comes before the request; either way the request code is the permission
     * type and onRequestPermissionsResult finishes the job. With the permission held, the type
     * maps straight to a ringtone type and the pending state is cleared.
     */
    private void setRingtoneWithPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We need to request permission to write to external storage before we can set the
            // ringtone.  Determine whether we need to explain the rationale behind this to our
            // user before they make up their mind...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.ringtone_external_permission_rationale), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio53374.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                return;
            }
        }
        // We already have permission to write to external storage so start the
        // set ringtone service directly.
        switch (permissionType) {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order and each failure ends with a toast: storage mounted, playlist present,
     * valid track, not a stream, and telephony when the type is a phone ringtone. Then
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void startRingtoneService(final int trackIndex, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.ringtone_failed,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.no_playlist_selected, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the corresponding audio track to be set as the ringtone.
        AudioItem pItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            pItem = playlist.getItem(trackIndex);
        }
        if (pItem == null) {
            Toast.makeText(this, R.string.podcast_unknown_track, Toast.LENGTH_LONG).show();
            return;
        }
        if (pItem.trackType.isStream()) {
            Toast.makeText(this, getString(R.string.ringtone_no_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A phone ringtone needs a device with telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.ringtone_no_telephony,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ask the SetRingtoneService to use the selected track.
        Intent intent = new Intent(Radio53374.this,
                SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", pItem);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Show a message dialog with OK and Cancel buttons.
     *
     * @param message        the message to be shown in the dialog.
     * @param listener       a listener which responds to both buttons.
     * @param cancelListener a listener called when the dialog is cancelled.
     */
    private void showMessageDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Shown at once, not as a managed dialog, so it isn't rebuilt after a recreation.
        final AlertDialog alert =
                new AlertDialog.Builder(Radio53374.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alert.show();
    }


    /**
     * Formats a track as "title (artist, album, year)" with missing parts left out, adds the link
     * URI when the item has one, and wraps the text in the playing_text string. Example: title
     * "Song", artist "A", no album, year "1999" and no link give "Song (A, 1999)". A track without
     * a title uses its URI, and a null item puts an empty string into the template.
     */
    private String getItemText(final AudioItem pItem) {
        String retText = "";
        if (null != pItem) {
            String title = pItem.title;
            if (null != title && title.length() > 0) {
                final String artist = pItem.artist;
                final String album = pItem.album;
                final String year = pItem.year;
                final boolean hasArtistName = (null != artist && artist.length() > 0);
                final boolean hasAlbumName = (null != album && album.length() > 0);
                final boolean hasYear = (null != year && year.length() > 0);
                if (hasArtistName || hasAlbumName || hasYear) {
                    String details = title + " (";
                    if (hasArtistName) {
                        details += artist;
                        if (hasAlbumName) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (pItem.hasLink()) {
                    retText = (title.length() > 0 ? title + " " : title) + pItem.uri;
                } else {
                    retText = title;
                }
            } else if (null != pItem.uri && pItem.uri.length() > 0) {
                retText = pItem.uri;
            }
        }
        return getString(R.string.playing_text, retText);
    }

    /**
     * Uses the app name when the formatted text is empty.
     */
    private String formatItemText(final AudioItem pItem) {
        String retText = getItemText(pItem);
        if (retText.length() == 0) {
            retText = getString(R.string.playing_text,
                    ThemeHelper.getAppName(Radio53374.this, themeId));
        }
        return retText;
    }

    /**
     * Makes the service use the given playlist, keeping the track the service is on
     * selected when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another instance of the same playlist, its current track is
        // carried over: the service's index is kept if it still points at the service's current
        // item, otherwise that item is looked up in the new playlist by identity and then by URI.
        // Example: the service's index is 4 but the playing track sits at index 6 of the new list,
        // so 6 is selected. A service playlist that is a different playlist returns early and is
        // left in place; otherwise the player state is copied and the service takes the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new playlist's selection
                    // as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's cache
     * path for it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cachePath(fileName)).exists();
    }


    /**
     * On connect the service is taken from the binder's weak reference, which can be empty, and
     * the UI is refreshed. An empty service playlist receives ours; one that is the same playlist
     * replaces ours, so both share one object and the adapter shows the service's copy. Then a
     * pending auto-play runs, which refreshPlaylistView could not do without the service.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused session of this playlist starts the time text blinking again.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist argPlaylist = audioService.getPlaylist();
            if (null == argPlaylist || argPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            } else if (playlist.isSameAs(argPlaylist)) {
                playlist = argPlaylist;
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(argPlaylist);
                }
            }
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio53374_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and compared
     * later; the view is looked up on first use.
     */
    private void setTitleText(final String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Brings each track's cache record in line with the files on disk and with the service. For a
     * downloaded entry: one marked cached whose file is gone, or whose storage is unreadable,
     * loses the cached flag; one in DOWNLOADED state becomes cached when its file exists and goes
     * back to NONE when not. With the service bound, queued downloads start when downloading is
     * allowed, PLAYING or STREAMING entries the service isn't on become STOPPED, and the service's
     * current track gets STREAMING, PLAYING or PAUSED from the live player. The result says
     * whether anything changed, and cancellation is checked before each track.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Boolean, Boolean> {
        Radio53374 activity;

        @Override
        protected Boolean doInBackground(final Object[] unused) {
            Playlist playlist = activity.playlist;
            boolean isModified = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean mediaAvailable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service is on another
                    // playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            final String path = item.uri;
                            final boolean equals = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(path)) {
                                // Make the cache state agree with the files that are really there.
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (!(mediaAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(path, false);
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                // Start queued downloads now if downloading is possible.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !equals)) {
                                    // Anything marked as playing that the service isn't playing has stopped.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }

                            // The service knows the real state of the track it is on.
                            if (isCurrentPlaylist && equals) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps the
                                    // state set by the checks above.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(path, newState);
                                isModified = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the disk checks run.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            final String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return (isModified);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Refresh the list if any cache state changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private String makePlaylistId() {
        // The same id on every call; it is used for the playlist built from resources and for the
        // one handed to an expansion.
        return "Radio" + "53374/radio_playlist_226431_241078_53374";
    }

    private int rotation = -1;

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle and intent keys; the track-info keys match the fields written in onSaveInstanceState
     * and read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYER_ANALYTICS_KEY = "Radio";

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
     * Receives the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the playlist
     * from the manager's static slot, apply the saved play order with repeat OFF, sync it with the
     * service and redraw the list; a load also saves the playlist again and refreshes the playback
     * UI. PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service is on our playlist so that it can be moved
                // to the loaded one.
                boolean resetService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode is always OFF for the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playMode = getPlaylistMode();

                final Playlist currentPlaylist = Radio53374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;
                    syncServicePlaylist(playlist);

                    // Now we have a new playlist so we can refresh the view.
                    refreshPlaylistView();

                    // Store the newly loaded playlist.
                    savePlaylist();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update our playing/resume actions.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if the manager couldn't load a stored one.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, taken before the expanded playlist replaces the old
                // one.
                boolean resetService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playMode = getPlaylistMode();

                final Playlist currentPlaylist = Radio53374_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion has finished.
                stopRefreshProgress();
                return;
            }
            // Only the ERROR broadcast gets past this test, and only ERROR_EXPANDING has an
            // effect: it stops the spinner that expandPlaylist started. The STATUS extra must be a
            // PlaylistStatus name, since valueOf throws on anything else.
            if (!"com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // We are no longer expanding the playlist.
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item ready the spinner shows now; otherwise the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            ActionProgressHelper.showProgress(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared as well, so a later menu build doesn't show the spinner
     * again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            ActionProgressHelper.hideProgress(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parentClassNames);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the player layout that onCreate then searches for its views.
        setContentView(R.layout.player_screen);
    }

}
