/*
 * Shows a radio station playlist, drives playback through a bound audio service and persists the
 * list through a playlist manager service. onCreate builds the list from resource arrays or asks
 * the manager to load it; manager broadcasts then replace the list, hand it to the audio service
 * and refresh the RecyclerView. Buttons and track taps send action intents to the audio service,
 * whose state broadcasts drive the buttons, time text and a blinking paused display. Track info
 * loads behind a progress dialog into fields kept across rotation, and ringtone requests wait in
 * pendingRequestCode and pendingTrackIndex through permission steps.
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
import android.text.format.DateUtils;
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
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.NotificationIds;
import unnamed.ServiceBinder;
import unnamed.ThemeAttributes;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoadTask;
import unnamed.TrackInfoTask;

/**
 * The activity is the click listener for the control-bar buttons and also the adapter's track
 * click and track context-menu listener; refreshPlaylistView passes this for all three roles when
 * it creates the PlaylistAdapter.
 */
public class Radio13812 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Dialog id for the track info dialog; showTrackInfo opens it once a load has finished, and
     * onPrepareDialog fills it from the cached trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Dialog id for the indeterminate please-wait dialog. Preparing it starts the track info load,
     * and the finishing paths remove it with removeDialog, so the next request builds a fresh
     * dialog.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean enabled = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker sAnalyticsHelper = new MivorioActivity.ParentChecker();

    /**
     * Kept so that saveListPosition can read the first fully visible row and refreshPlaylistView
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    /**
     * The playlist this screen shows. It stays null until onCreate builds it or a playlist manager
     * broadcast delivers it, so most uses check for null. After onServiceConnected it may be the
     * very instance the audio service holds.
     */
    private Playlist playlist;

    // The audio service instance
    private AudioService audioService;

    // Is the service bound?
    private boolean serviceBound;

    // Service is bound or bind was requested
    private boolean serviceBindRequested;

    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, the progress updater and position broadcasts update just the time text.
     */
    private SeekBar seekBar;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and nulled in onStop; the null check in onStart keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioStateReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The control buttons are looked up lazily and cached. Code that uses them looks them up again
     * while the field is null, so a layout without a given button leaves the field null instead of
     * failing.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton skipButton;

    private TextView timeView;

    private TextView nowPlayingView;

    /**
     * Last text passed to setNowPlayingText. It is saved across rotation and compared with the
     * no-track-playing string when playback stops.
     */
    private String statusText;

    /**
     * Starting values for the control text colors; applyThemeColor overwrites both once the theme
     * attribute or the toolbar swatch is known.
     */
    private int textColor = -536870913;

    private int secondaryTextColor = -536870913;

    private int toolbarColor;

    /**
     * A value of -1 means no accent has been chosen yet. onCreate then takes the default from
     * ThemeHelper, and the share actions pass the accent to getAppName.
     */
    int accentColor = -1;

    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
     * onContextItemSelected; with the values set here, only sharing is enabled.
     */
    private boolean showRingtoneMenu = false;

    private boolean showNotificationMenu = false;

    private boolean showAlarmMenu = false;

    private boolean showShareMenu = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, the share
     * item is removed from the menu.
     */
    private boolean showOptionsIcon = true;

    /**
     * When true, the first track starts as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;

    /**
     * The visibility that the blinker applies on its next tick; the runnable flips it after each
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is being built, so runnables
     * posted to it run on the main thread. Background load callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    // View shown in track info dialog
    private View trackInfoView;

    // Cached info about the current track
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Holds the multi-line stream status text built by fillTrackInfo. It is an empty string when
     * nothing was found, which hides that section of the dialog.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    // Scroll position in track info
    int trackInfoScrollY;

    // Is the track info dialog showing?
    boolean showingTrackInfo;

    // Track whose info is being loaded
    AudioItem pendingTrackItem;

    /**
     * The background load behind the please-wait dialog. It is cancelled in onDestroy and when
     * that dialog is cancelled, and showTrackInfo sets it to null so the finished task is not kept
     * alive.
     */
    TrackInfoTask trackInfoTask;

    // Last URL where no info could be found
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager service has to load
     * or expand. In that case onStop saves the list through the manager, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    // Index of a track to auto-play, passed with the intent that started the activity
    private int autoPlayTrackIndex = -1;

    // Set while the activity retains a non-configuration instance
    private boolean retainingInstance;

    /**
     * Rotation of the default display at the time onCreate ran, or -1 if no display was available.
     */
    private int initialRotation = -1;

    /**
     * Read again from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The download action item that doubles as the refresh indicator. It is null whenever
     * needRefreshAction is false, because onCreateOptionsMenu removes the item in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * checks it and starts the progress then. It is saved across rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the options menu keeps the download item. It follows playlistExpandable and
     * is saved across rotation.
     */
    private boolean needRefreshAction;

    /**
     * Repeat mode given to a list built in onCreate and to each list the playlist manager
     * delivers, so a replaced list starts with repeat off.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    // Current Toast to display status messages
    private Toast toast = null;

    /**
     * Evaluates to "radio_event": the lower-cased activity type followed by the suffix.
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.act_Radio);
    }

    /**
     * Parent class names come from a string array resource, so they can change without any code
     * change.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.parentClassNames);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper, using the "material" key for this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sAnalyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the base class to install the radio layout, which holds the controls stub, the
     * playlist view and the ad area that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.radio_activity);
    }

    /**
     * Wires the controls first, then restores the saved dialog and status state, then either asks
     * the playlist manager for the list or builds it locally; binding to the audio service is left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.act_Radio);

        // The controls bar is inflated from a ViewStub; setting the inflated id to View.NO_ID
        // keeps whatever id the root of the inflated layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.stub_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.controls_bar);
            stub.setInflatedId(View.NO_ID);

            // Inflate and set the layout for the controls bar
            View inflated = stub.inflate();
            // A null inflation result hides the stub, so the empty placeholder takes up no space.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // A button may already have been found, so each lookup runs only while the field is still
        // null, and a listener is attached only to a button that exists.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.PlayButton);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.PauseButton);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (skipButton == null)
            skipButton = (ImageButton) findViewById(R.id.SkipButton);

        if (skipButton != null)
            skipButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.PlaylistView);
        // The list's size does not depend on its contents, which lets RecyclerView skip full
        // relayouts when the data changes.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 is the unset marker for the accent, so the theme default applies until something else
        // assigns one.
        if (accentColor == -1)
            accentColor = ThemeHelper.getDefaultColor(this);

        AudioItem gettingTrackInfo = null;

        // Restores the fields written by onSaveInstanceState. Each key here must match the one
        // used there, including the "LastBad7Html" spelling.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // Only a saved pending track replaces the field; a missing key leaves it null.
            if (gettingTrackInfo != null)
                pendingTrackItem = gettingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status back on screen at once rather than waiting for the service to
            // report it.
            if (statusText != null)
                setNowPlayingText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after a rotation the saved state is used
        // instead, so the requested track is not played a second time.
        if (intent != null && savedInstanceState == null)
        {
            // Track to auto-start when entering activity
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, its result will arrive as a
        // broadcast, so no second request is sent.
        if (!Radio13812_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.playlistTypes,
                            R.array.playlistFiles);

            if (playlistExpandable)
            {
                // Playlist can be expanded - start service to load and maybe expand it
                needRefreshAction = true;

                // The max age sent is 86400000 milliseconds, the same value as
                // DateUtils.DAY_IN_MILLIS used in onRestart. It is 0 instead when the track info
                // dialog was showing or loading before the restart.
                requestPlaylistLoad(!showingTrackInfo && (gettingTrackInfo == null) ? 86400000 : 0);
            }
            else
            {
                // Expand the playlist in this activity thread
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio13812/radio_playlist_226431_241078_13812";

                // The expander reads the file, track, directory and type arrays from resources,
                // and its return value is used from here on.
                expander = expander.loadResources(this,
                        R.array.playlistFiles,
                        R.array.playlistTracks,
                        R.array.playlistDirs,
                        R.array.playlistTypes);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh create, the playlist and the service are both still null at this
                // point, so getPlaylistMode returns SEQUENTIAL.
                expander.playOrder = getPlaylistMode();
                expander.repeatMode = getPlaylistRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Display the newly-expanded list
                refreshPlaylistView();
            }
        }
        else
        {
            // After a rotation, the restored playlistExpandable and needRefreshAction are kept;
            // only a fresh start recomputes them from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.playlistTypes,
                                R.array.playlistFiles);

                needRefreshAction = playlistExpandable;
            }

            // The manager is in the middle of an expansion, so the refresh progress starts now, or
            // is deferred until the menu exists.
            if (Radio13812_PlaylistManager.isExpanding(this))
            {
                syncRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adArea));

        WindowManager windowMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMan.getDefaultDisplay();

        // Without a display, initialRotation keeps its -1 value.
        if (display != null)
            initialRotation = display.getRotation();

        // Passing -1 makes applyThemeColor take the text color from the audioControlsColor theme
        // attribute.
        applyThemeColor(-1);
    }

    /**
     * Reloads the banner into the same ad area when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adArea));
    }

    /**
     * A swatch color other than -1 also tints the controls header. The text color is applied in
     * every case, and a text value of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout header = (LinearLayout) findViewById(R.id.stub_controls);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(text);
    }

    /**
     * Derives the primary and secondary control colors and applies the primary one to the play,
     * pause and skip icons and to the status and time text. With color -1, the primary is the
     * contrast color of the theme's audioControlsColor; if that attribute does not resolve,
     * textColor keeps its previous value. The secondary color starts as a copy of the primary and
     * becomes a blend of the controls color with it when the attribute resolves.
     */
    private void applyThemeColor(int color)
    {
        int attr;

        if (color == -1)
        {
            attr = ThemeAttributes.resolveAttribute(this, R.attr.audioControlsColor);
            if (attr != 0)
            {
                color = ThemeAttributes.getColor(this, attr);
                color = ThemeAttributes.getContrastColor(color);

                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        secondaryTextColor = textColor;

        attr = ThemeAttributes.resolveAttribute(this, R.attr.audioControlsColor);
        if (attr != 0)
        {
            int secondaryColor = ThemeAttributes.getColor(this, attr);

            secondaryColor = ThemeAttributes.blend(secondaryColor, textColor);

            secondaryTextColor = secondaryColor;
        }

        // Views are looked up again here rather than through the cached fields, so tinting also
        // works before those fields are set.
        ImageView playView = (ImageView) this.findViewById(R.id.PlayButton);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) this.findViewById(R.id.PauseButton);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView statusView = (TextView) this.findViewById(R.id.TrackStatus);
        if (statusView != null)
            statusView.setTextColor(textColor);

        TextView timeTextView = (TextView) this.findViewById(R.id.TimeView);
        if (timeTextView != null)
            timeTextView.setTextColor(textColor);

        ImageView skipView = (ImageView) this.findViewById(R.id.SkipButton);
        if (skipView != null)
            skipView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Connection for the audio service bound in onStart and playTrackAt. On connect it refreshes
     * the controls, then reconciles the activity's list with the service's list and runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service that may already be gone, so
            // audioService is checked for null below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Runs before the lists are reconciled, so it compares the activity's current list
            // with whatever the service already holds.
            updatePlaybackUi();

            if (audioService != null)
            {
                // A service that is already paused on this list starts the blinking time display
                // right away, matching what the Paused broadcast does in AudioServiceReceiver.
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList != null && serviceList.size() != 0)
                    {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance so that both share one current index and play
                        // state, and the adapter is pointed at it.
                        if (playlist.isSameAs(serviceList))
                        {
                            playlist = serviceList;

                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    }
                    else
                    {
                        // A service with no list, or with an empty one, is given this activity's
                        // list.
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }

                    // An index from the starting intent wins over the generic pending flag; both
                    // are cleared so that the auto-play happens once.
                    if (autoPlayTrackIndex >= 0)
                    {
                        playTrackAt(autoPlayTrackIndex);

                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrackAt(0);

                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // The audio cache service instance
    private AudioCacheService audioCacheService;

    // Is the cache service bound?
    private boolean cacheBound;

    /**
     * Connection for the audio cache service. On connect it switches the cache to the shared data
     * file and then merges in and deletes the activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio13812_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            pendingDialog = null;
        }
    };

    // Track index of the pending ringtone request
    private int pendingTrackIndex = -1;

    // Task that synchronizes cache status with playback status
    private CacheSyncTask syncTask;

    private CacheLoader pendingDialog;

    /**
     * Supports flashing time view to indicate paused playback
     */
    private BlinkController blinker =
            new BlinkController(new Runnable()
            {
                // Each tick shows or hides the time text according to blinkVisible and then flips
                // the flag, so consecutive ticks alternate; a null timeView makes the tick do
                // nothing.
                @Override
                public void run()
                {
                    if (timeView != null)
                    {
                        int state = blinkVisible ? View.VISIBLE : View.INVISIBLE;

                        timeView.setVisibility(state);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates progress - elapsed time bar and text
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position into the seek bar and time text, or into the time text alone
        // when there is no seek bar. It reposts itself one second later only while the service is
        // playing, so pausing or stopping ends the loop. A getPosition result of -1 is shown as
        // 0:00.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int offset = audioService.getPosition();

                    if (offset != -1)
                    {
                        seekBar.setProgress(offset);
                        setTimeText(TimeFormatter.format(offset));
                    }
                    else
                    {
                        seekBar.setProgress(offset);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int offset = audioService.getPosition();
                    if (offset != -1)
                    {
                        setTimeText(TimeFormatter.format(offset));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Update again in a second
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so the value saved in
     * onSaveInstanceState stays current.
     */
    private void setNowPlayingText(String text)
    {
        statusText = text;

        if (nowPlayingView == null)
            nowPlayingView = (TextView) findViewById(R.id.TrackStatus);
        if (nowPlayingView != null)
            nowPlayingView.setText(text);
    }

    /**
     * Looks up the time view lazily; the text is dropped if the layout has no such view.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.TimeView);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * The pause button shows only when playback is on and the service plays this activity's list;
     * otherwise the play button shows. For example, playing=true while the service plays another
     * list still shows play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.PlayButton);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.PauseButton);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * max-age extra in milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // Request the service to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.LOAD",
                null,
                this,
                Radio13812_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13812_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Reuses a single Toast, so rapid messages replace each other instead of queueing; null or
     * empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);

                toast.show();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. The transport buttons need a bound service and send it
     * action intents, while the next and previous buttons move only the local selection when the
     * service is playing another list.
     */
    @Override
    public void onClick(View theView)
    {
        if (theView != null)
        {
            int viewId = theView.getId();

            Intent intent;

            if (viewId == R.id.PlayButton)
            {
                if (audioService != null)
                {
                    // Ensure that playlist property is set
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // The index is the list's current track, or 0 when no list has been loaded
                    // yet.
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.PauseButton)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.SkipButton)
            {
                // The skip button sends the service's stop action.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.NextButton)
            {
                // When the service plays another list, the two buttons only step the local
                // selection: NextButton back and PrevButton on, as controls_bar lays them out.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Stepping locally and then notifying the adapter redraws the highlighted
                    // current row.
                    if (playlist != null)
                    {
                        playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.msg_PlaylistNotLoaded, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.PrevButton)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.msg_PlaylistNotLoaded, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.ShuffleButton)
            {
                // Toggles the order: SEQUENTIAL becomes SHUFFLE, and any other order becomes
                // SEQUENTIAL, with a toast naming the new order.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.cap_PlayOrder_Shuffle));
                else
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.cap_PlayOrder_Sequential));
            }
            else if (viewId == R.id.RepeatButton)
            {
                // Without a list, the cycle starts from the fixed default of OFF. The cycle goes
                // OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getPlaylistRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.cap_RepeatMode_One));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.cap_RepeatMode_All));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.cap_RepeatMode_Off));
                        break;
                }
            }
        }
    }

    /**
     * For the info dialog, copies the cached trackInfo fields into the inflated view and hides
     * each section, together with its two rule views, when its text is empty. For the progress
     * dialog, starts the load that fits the pending track: a stream URL load, an asset load or an
     * HTML load.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled unless showingTrackInfo is set; showTrackInfo sets it before
            // calling showDialog.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoTitle);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;

                        // An empty or missing title falls back to the generic station title
                        // string.
                        if (title == null || title.length() == 0)
                            title = getString(R.string.cap_StationTitle);

                        textView.setText(title);
                    }

                    View artistRuleFront = trackInfoView.findViewById(R.id.InfoRuleFront1);
                    View artistRuleBack = trackInfoView.findViewById(R.id.InfoRuleBack1);

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoArtist);

                    // All sections follow one pattern: for a non-empty value the text and both
                    // rules are visible, otherwise all three are GONE, so empty fields leave no
                    // gaps.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistRuleFront != null) artistRuleFront.setVisibility(View.VISIBLE);
                        if (artistRuleBack != null) artistRuleBack.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistRuleFront != null) artistRuleFront.setVisibility(View.GONE);
                        if (artistRuleBack != null) artistRuleBack.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumRuleFront = trackInfoView.findViewById(R.id.InfoRuleFront2);
                    View albumRuleBack = trackInfoView.findViewById(R.id.InfoRuleBack2);

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoAlbum);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumRuleFront != null) albumRuleFront.setVisibility(View.VISIBLE);
                        if (albumRuleBack != null) albumRuleBack.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumRuleFront != null) albumRuleFront.setVisibility(View.GONE);
                        if (albumRuleBack != null) albumRuleBack.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearRuleFront = trackInfoView.findViewById(R.id.InfoRuleFront3);
                    View yearRuleBack = trackInfoView.findViewById(R.id.InfoRuleBack3);

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoYear);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearRuleFront != null) yearRuleFront.setVisibility(View.VISIBLE);
                        if (yearRuleBack != null) yearRuleBack.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearRuleFront != null) yearRuleFront.setVisibility(View.GONE);
                        if (yearRuleBack != null) yearRuleBack.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastRuleFront = trackInfoView.findViewById(R.id.InfoRuleFront4);
                    View shoutcastRuleBack = trackInfoView.findViewById(R.id.InfoRuleBack4);

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoShoutcast);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastRuleFront != null) shoutcastRuleFront.setVisibility(View.VISIBLE);
                        if (shoutcastRuleBack != null) shoutcastRuleBack.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastRuleFront != null) shoutcastRuleFront.setVisibility(View.GONE);
                        if (shoutcastRuleBack != null) shoutcastRuleBack.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descRuleFront = trackInfoView.findViewById(R.id.InfoRuleFront5);
                    View descRuleBack = trackInfoView.findViewById(R.id.InfoRuleBack5);

                    textView = (TextView) trackInfoView.findViewById(R.id.InfoDescription);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descRuleFront != null) descRuleFront.setVisibility(View.VISIBLE);
                        if (descRuleBack != null) descRuleBack.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.InfoScroller);

                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the description text
                                // has been laid out; an earlier scroll would be limited by the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descRuleFront != null) descRuleFront.setVisibility(View.GONE);
                        if (descRuleBack != null) descRuleBack.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            // Uses the track set by onContextItemSelected, or the one restored after a rotation.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.trackType.isStream())
                {
                    // A stream URL is fetched only if it is not the URL that last returned
                    // nothing; otherwise the dialog goes straight to empty info.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        TrackInfoLoadTask loadTask =
                                new TrackInfoLoadTask(new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfoLoaded(LoadResult result)
                                    {
                                        // Remember the URL where no info could be found
                                        if (result == null || result == LoadResult.empty())
                                            lastBadHtml = item.uri;

                                        showTrackInfo(item, result);
                                    }
                                });

                        trackInfoTask = loadTask;

                        loadTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // No info was found at this URL before
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };

                    // Local asset tracks are read from the app's assets; all other tracks go
                    // through an HTML load of their URI.
                    if (item.isAsset())
                    {
                        AssetDownloadTask loadTask = new AssetDownloadTask(callback);

                        trackInfoTask = loadTask;

                        try
                        {
                            String assetPath = item.uri;

                            // The asset path has to include the playlist folder
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset path: folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3". An empty or missing folder
                            // leaves the uri unchanged.
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the task is dropped and the dialog
                            // is swapped for empty info on the main thread.
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Remove the please-wait dialog from screen
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HtmlLoadTask loadTask = new HtmlLoadTask(callback);

                        trackInfoTask = loadTask;

                        loadTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Remove the please-wait dialog from screen
                if (mainHandler != null)
                {
                    // With no pending track there is nothing to load, so the please-wait dialog is
                    // removed in a posted runnable, after this preparation call has returned.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Entry point for every track info result, and it may be called from a task callback. The task
     * and pending item are cleared at once; the dialog swap, the field fill and showDialog run
     * together in one posted runnable on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Clear pending task so AsyncTask can be garbage-collected
        trackInfoTask = null;
        pendingTrackItem = null;

        // We need to display the results in the main thread
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the please-wait dialog from screen
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    fillTrackInfo(item, result);

                    // A new result opens the info dialog scrolled to the top, unlike a restore
                    // after rotation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the cached dialog fields from a load result. A non-empty result adds the song title
     * after a blank line, so item title "Station" and song "Song" give "Station", two line
     * separators, then "Song", and it builds the stream status block. A null or empty result keeps
     * just the item title and blanks the status. Both paths empty the artist, album and year and
     * take the description from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast;

        if (result != null && result != LoadResult.empty())
        {
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Status 0 selects the "ICY line not found" message, any other value "receiving". The
            // current and unique listeners, peak and maximum listeners and bitrate follow, one per line.
            shoutcast = getString(result.streamStatus != 0
                    ? R.string.msg_StreamReceiving :
                    R.string.msg_IcyLineNotFound) + newline +
                    getString(R.string.msg_StreamCounts,
                            result.currentListeners,
                            result.uniqueListeners) + newline +
                    getString(R.string.msg_BufferPeak, result.peakListeners) + newline +
                    getString(R.string.msg_BufferSize, result.maxListeners) + newline +
                    getString(R.string.msg_CacheErrors, result.bitrate);
        }
        else
        {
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
     * Refreshes the controls only when the bound service plays this activity's list; otherwise
     * they keep their current state.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                boolean hasTrack = audioService.isActive();

                if (hasTrack)
                {
                    // The now-playing text is fetched only when the view reference has been
                    // cleared; playTrackAt and onStop clear it so that the next refresh takes the
                    // service's text.
                    if (nowPlayingView == null)
                        setNowPlayingText(audioService.getNowPlayingText());

                    int offset = audioService.getPosition();
                    String status = offset != -1
                            ? TimeFormatter.format(offset) : "0:00";

                    setTimeText(status);

                    // Removing any queued updater before posting keeps a single progress loop
                    // running even when this method runs several times.
                    if (audioService.isPlaying())
                    {
                        if (timeView != null)
                        {
                            // Update again in a second
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                // Reflect playback state in UI

                boolean isPlaying = audioService.isPlaying();

                updatePlayButtons(isPlaying);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * list's play state and current index, into this activity's private preferences;
     * refreshPlaylistView scrolls back to the saved row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Save the state of the playlist

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * (Non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is saved so that onCreate can restore it and the progress dialog can
        // load it again.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no scroll key is written and the default of 0 in onCreate applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.InfoScroller);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        // The list position is saved every time the screen leaves the foreground.
        super.onPause();

        saveListPosition();

        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * (Non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // A running load is cancelled, so its result is not delivered to this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers the three local
     * receivers, then refreshes the controls from a service that may already be connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode =
                PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first is still pending; onStop clears
        // both flags after unbinding.
        if (!serviceBound)
        {
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;

                Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioStateReceiver == null)
        {
            IntentFilter stateFilter =
                    new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            stateFilter.addAction(
                    "com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();

            if (audioStateReceiver != null)
                broadcastManager.registerReceiver(audioStateReceiver, stateFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Hands the list to the manager for saving unless it is already saving or expanding, cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views, so that onStart
     * begins from a clean state.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio13812_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioStateReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioStateReceiver);

            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Clearing these fields makes later code look the views up again; clearing nowPlayingView
        // also makes the next updatePlaybackUi fetch fresh text from the service.
        nowPlayingView = null; // TextView
        seekBar = null; // SeekBar

        resetRefreshAction();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * last status: EXPANDED runs the expansion again and SAVED requests a load with a one-day max
     * age, while other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBannerHelper.reset();

            PlaylistStatus status = Radio13812_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand playlist again, then save it
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Check if playlist has expired
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stops the progress animation of the refresh action.
     */
    private void resetRefreshAction()
    {
        if (refreshMenuItem != null)
            ActionProgressHelper.hideProgress(refreshMenuItem);

        // Clearing the deferred flag keeps a later onCreateOptionsMenu from starting the progress
        // again.
        startProgressWhenReady = false;
    }

    /**
     * Starts the progress animation of the refresh action, or defers it until the menu exists.
     */
    private void syncRefreshAction()
    {
        // Defer rotation of refresh action until onCreateOptionsMenu is called
        boolean deferred = true;

        // With the menu item present, the progress starts at once and the flag is cleared;
        // otherwise the flag is set and saved, and onCreateOptionsMenu calls back here once the
        // item exists.
        if (refreshMenuItem != null)
        {
            ActionProgressHelper.showProgress(refreshMenuItem);

            deferred = false;
        }

        startProgressWhenReady = deferred;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one showSettingsPermissionDialog uses when it opens the
        // write-settings screen. If the grant is now present and a request is pending, the flow
        // continues to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the audio menu, pins or removes the share item, keeps or removes the download item,
     * and picks up any deferred refresh progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio, menu);

        MenuItem item;

        if (showOptionsIcon)
        {
            item = menu.findItem(R.id.menu_share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_preferences);
                }
            }
        }
        else
            menu.removeItem(R.id.menu_share);

        // The download item is kept only when needRefreshAction is set. Keeping its reference lets
        // syncRefreshAction start progress that was requested before the menu was created.
        if (needRefreshAction)
        {
            item = menu.findItem(R.id.menu_download);
            refreshMenuItem = item;

            if (startProgressWhenReady)
                syncRefreshAction();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.menu_download);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for a null uri and for the uri that last returned no info. For example, after
     * "u1" failed, "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Repeat and play-order choices are stored in this shared preferences file under REPEAT_MODE
     * and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode()
    {
        Playlist.PlayOrder result = null;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.playOrder;
            else if (audioService != null)
                result = audioService.getPlayOrder();
            else
                result = Playlist.PlayOrder.SEQUENTIAL;
        }

        return result;
    }

    /**
     * (Non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Items that leave result false, including the two shuffle
        // items, run their code and then also reach the superclass.
        boolean result;

        int itemId = item.getItemId();

        // Handle item selection
        switch (itemId)
        {
            case R.id.menu_settings:
            {
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            // The position is saved before expanding, so refreshPlaylistView can scroll back to
            // the same row when the expanded list arrives.
            case R.id.menu_download:
            {
                // Save the list position of the current top row
                saveListPosition();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            // The repeat items apply their mode without a toast, and they report the item as
            // unhandled when no list is loaded.
            case R.id.menu_btn_repeat_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }

            case R.id.menu_btn_repeat_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }

            case R.id.menu_btn_repeat_once:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }

            case R.id.menu_share:
            {
                // Get the stored audioService status text
                String status = "";

                // When the service is active, the share text uses its now-playing text unless that
                // text is empty or the no-track string, and it appends the stream URI for a stream
                // track. For example, text "X" from stream "u" gives the shareStatusLine template
                // filled with "X", then a space and "u". Otherwise the current list track is
                // described by buildTrackTitle.
                if ((audioService != null) && audioService.isActive())
                {
                    String serviceText = audioService.getNowPlayingText();

                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.status_NoTrackPlaying)))
                    {
                        // Insert the audioService status text into the sharing template

                        status = getString(R.string.shareStatusLine, serviceText);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.trackType.isStream())
                    {
                        // Append the stream URI which is being played
                        if (status.length() > 0)
                            status += " ";

                        status += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    status = buildTrackTitle(playlist.getCurrentItem());
                }

                // An empty text falls back to the template filled with the app name.
                if (status.length() == 0)
                {
                    final String product = ThemeHelper.getAppName(this, accentColor);

                    status = getString(R.string.shareStatusLine, product);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(intent);

                result = true;
                break;
            }

            // The shuffle items switch the order without a toast and leave the item unhandled
            // here.
            case R.id.menu_btn_shuffle_cancel:
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.menu_btn_shuffle:
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                result = false;
                break;
            }

            // The SkipButton id can also arrive as a menu item, and it then sends the same stop
            // action as the button does.
            case R.id.SkipButton:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }

            default:
                result = false;
                break;
        }

        if (!result)
            return super.onOptionsItemSelected(item);

        return true;
    }

    // Does the service play this activity's playlist?
    private boolean isPlayingThisPlaylist()
    {
        // Most controls and the service receiver use this to ignore playback that belongs to other
        // lists; it needs a bound service and a loaded list.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and to the activity's list when each is present, and stores
     * the mode's name in the audio preferences. The toast shows only for non-empty text, so menu
     * callers that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Sets the order on the activity's list and on the service's list, which can be separate
     * objects, then stores it the same way as the repeat mode.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String toast)
    {
        if (playlist != null)
            playlist.playOrder = order;

        Playlist serviceList;

        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;

        if (serviceList != null)
            serviceList.playOrder = order;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * On API 23 and later the app needs the write-settings grant; earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only a TelephonyManager that is present and reports PHONE_TYPE_NONE means no telephony; a
     * null manager is treated as supported.
     */
    private boolean isTelephonySupported()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at its cache
     * path exists; it is called from the background sync task.
     */
    private boolean isCacheFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.cachePath(path)).exists();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current list, scrolls to the
     * saved row, then runs a pending auto-play. Auto-play starts only when the service is stopped,
     * or paused on a different list, so a session already playing or paused on this list is left
     * alone; the index and flag are cleared either way.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.track_layout));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Retrieve the position of the list before rotation
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            // Scroll list to its position before rotation
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrackIndex >= 0)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList))
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList))
                    {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void mergeServicePlaylist(Playlist loaded)
    {
        // When the service holds a list other than the activity's (the caller has already set that
        // to the loaded one), it returns without changes unless the two are the same list. It then
        // sets the loaded list's current index to the track the service is on: the service's own
        // index when it still points at the current item, else a lookup by item and then by URI.
        // The play state is copied when the service has a list, and the service adopts the loaded
        // list.
        if (audioService != null && loaded != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSameAs(loaded))
                        return;

                    int serviceTrack = serviceList.getCurrentIndex();
                    if (serviceTrack == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceTrack),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            serviceTrack = loaded.indexOf(audioItem);
                            if (serviceTrack == -1)
                                serviceTrack = loaded.indexOfUri(audioItem.uri);
                        }
                        else
                            serviceTrack = -1;
                    }

                    // An index of -1 or any other invalid index leaves the loaded list's own
                    // current index in place.
                    if (loaded.isValidIndex(serviceTrack))
                        loaded.setCurrentIndex(serviceTrack);
                }

                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);

            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * storage and, when the service plays this list, with the live playback state. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on the background thread.
         */
        Radio13812 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;

            boolean dataChanged = false;

            // Nothing is done without a list and a bound cache service.
            if (playlist != null &&
                    activity.audioCacheService != null)
            {
                boolean cacheAllowed = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                int count;

                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // For another list the playing track is AudioItem.empty(), so no item in this
                    // list matches it.
                    AudioItem playingTrack = isActivePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    count = activity.playlist.size();

                    // isCancelled is checked on every track, so the cancel in onStop ends the loop
                    // early.
                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean playing = item.isSameAs(playingTrack);

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem details = activity.audioCacheService.getItem(uri);

                                // A record flagged as cached loses the flag when storage is
                                // unreadable or its file is missing.
                                if (details.cached)
                                {
                                    boolean isCached = cacheAllowed &&
                                            activity.isCacheFilePresent(details.fileName);

                                    // Clear "cached" flag if the cached file is gone
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, false);

                                        dataChanged = true;
                                    }
                                }
                                else if (details.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record becomes cached when its file exists;
                                    // otherwise its state goes back to NONE. Either way the record
                                    // changed.
                                    boolean isCached = cacheAllowed &&
                                            activity.isCacheFilePresent(details.fileName);

                                    // Clear "download complete" if a cached file has been deleted
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState status = details.state;

                                // Queued tracks are downloaded only when downloads are allowed and
                                // the item is a downloadable, non-stream file.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    // Is this the track playing in our audioService?
                                    if (!isActivePlaylist || !playing)
                                    {
                                        // A record still marked playing or streaming is set to
                                        // stopped unless it is the track the service is on.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        dataChanged = true;
                                    }
                                }
                            }

                            // The service's current track mirrors playback as streaming, playing
                            // or paused; any other state moves on without marking a change.
                            if (isActivePlaylist && playing)
                            {
                                // Show the playback state of this track
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                    continue;

                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; continue skips the
                    // change flag for records that need no update.
                    count = activity.playlist.size();

                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem details = activity.audioCacheService.getItem(uri);

                                if (details.cached)
                                {
                                    boolean isCached = cacheAllowed &&
                                            activity.isCacheFilePresent(details.fileName);

                                    // Clear "cached" flag if the cached file is gone
                                    if (!isCached)
                                        activity.audioCacheService.setCached(uri, false);
                                    else
                                        continue;
                                }
                                else if (details.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = cacheAllowed &&
                                            activity.isCacheFilePresent(details.fileName);

                                    // Clear "download complete" if a cached file has been deleted
                                    if (isCached)
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean booleanResult = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && booleanResult)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Puts a list built by an expander set up only with path, modes and owner into the manager's
     * static slot, then sends EXPAND with the resource array ids, the playlist file name and the
     * save-after-expanding flag. The refresh progress starts now; resetRefreshAction stops it on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio13812_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio13812/radio_playlist_226431_241078_13812";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio13812_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID",
                R.array.playlistFiles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID",
                R.array.playlistTracks);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.playlistDirs);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.playlistTypes);

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13812_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        syncRefreshAction();
    }

    /**
     * The list travels through the manager's static slot, and the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        // Save playlist to disk
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.action.SAVE",
                null, this,
                Radio13812_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME",
                "Radio13812_playlist.json");

        Radio13812_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo, so the dialog is not
     * reopened after rotation. Cancelling the progress dialog cancels a running load and removes
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.track_info, null);

                result =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.cap_StationInfo)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.msg_IdentifyingStream));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    // Self-cancel AsyncTask
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingTrackItem = null;

                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                }
                            }
                        });

                result = dialog;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Builds share text for a track: the title followed by a parenthesised list of the non-empty
     * artist, album and year, plus the URI for a stream, or the URI alone when the title is empty.
     * The result always goes through the shareStatusLine template. For example, title "Song",
     * artist "A", album "B" and no year give "Song (A, B)".
     */
    private String buildTrackTitle(final AudioItem item)
    {
        String track = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasTime = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasTime)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasTime)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasTime)
                            title += ", " + year;
                    }
                    else if (hasTime)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.trackType.isStream())
                {
                    // Append the stream URI which is being played
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                track = title;
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    track = item.uri;
            }
        }

        track = getString(R.string.shareStatusLine, track);

        return track;
    }

    /**
     * (Non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context-menu item id is the track index, set in onCreateTrackContextMenu; -1 is passed to
        // the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Group 6 is the track info entry; it stores the track and opens the progress dialog, and
        // preparing that dialog starts the load.
        int groupId = item.getGroupId();

        if (groupId == 6)
        {
            if (playlist != null)
            {
                // Show progress dialog while querying stream info
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null)
                {
                    item2.trackType.isStream();

                    pendingTrackItem = item2;

                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }

            return true;
        }

        // Groups 1 to 4 are the ringtone, notification, alarm and share entries that
        // onCreateTrackContextMenu adds. A case that breaks out reaches the final return true, so
        // apart from item id -1 only unmatched groups reach the superclass.
        switch (groupId)
        {
            case 1:
            {
                if (showRingtoneMenu)
                {
                    // Without the write-settings grant, a dialog first sends the user to the
                    // system screen, and onActivityResult then resumes the request.
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(1, trackIndex);
                    else
                        showSettingsPermissionDialog(1, trackIndex);

                    return true;
                }
                break;
            }

            case 2:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(2, trackIndex);
                    else
                        showSettingsPermissionDialog(2, trackIndex);

                    return true;
                }
                break;
            }

            case 3:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(3, trackIndex);
                    else
                        showSettingsPermissionDialog(3, trackIndex);

                    return true;
                }
                break;
            }

            case 4:
            {
                if (showShareMenu)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String title = buildTrackTitle(audioItem);

                            if (title.length() == 0)
                            {
                                final String product = ThemeHelper.getAppName(this, accentColor);

                                title = getString(R.string.shareStatusLine, product);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.msg_TrackNotFound, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.msg_PlaylistNotLoaded, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);

                        return true;
                    }
                }
                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    // Only downloadable non-stream tracks can be downloaded.
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIds, so a
                        // later download does not replace the extras of an earlier auto-play
                        // intent.
                        int requestCode = NotificationIds.next();
                        Playlist list = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);

                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", list.id);

                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13812_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);

                        // A pending intent that reloads the playlist file travels with the play
                        // intent and has its own request code.
                        Intent loadIntent = Radio13812_PlaylistManager.createLoadIntent(this,
                                "Radio13812_playlist.json");

                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.msg_DownloadFailed, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carries the URI, the autoplay flag and the pending
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item2.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isStream())
                    {
                        // Same as the group above but without auto-play: a direct call when the
                        // cache service is bound, otherwise a DOWNLOAD intent with autoplay false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item2.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);

                        startService(intent);

                        return true;
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling a download needs a bound cache service; otherwise the case breaks
                // out.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }

            // Both groups play the selected track the same way as a track tap does.
            case 14:
            case 15:
            {
                playTrackAt(trackIndex);

                getEventPrefix();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16:
            {
                // Pause, and stop in the next group, act only on the track the service is on, and
                // only while it plays this list.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Pause button does same thing as main PauseButton
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Skip button does same thing as main SkipButton
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
                break;
            }

            case 18:
            {
                // Resets the track's saved progress to 0, stopping playback first when it is the
                // service's current track in this list. Without the cache service, only the
                // current-track case does anything, and then no progress reset happens.
                if (audioService != null && playlist != null)
                {
                    boolean updateCacheState = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                        updateCacheState = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                        updateCacheState = true;
                    }

                    if (updateCacheState)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item2.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item2.uri);

                        startService(intent);

                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds entries only for a valid index. Each entry's item id is the track index and its group
     * id selects the action in onContextItemSelected; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.menu_TrackInfo);
            }
            else
                menu.setHeaderTitle(R.string.msg_TrackNotLoaded);

            if (showRingtoneMenu && isTelephonySupported())
                menu.add(1, trackIndex, 0,
                        R.string.menu_SetRingtone);
            if (showNotificationMenu)
                menu.add(2, trackIndex, 0,
                        R.string.menu_SetNotification);
            if (showAlarmMenu)
                menu.add(3, trackIndex, 0,
                        R.string.menu_SetAlarm);
            if (showShareMenu)
                menu.add(4, trackIndex, 0,
                        R.string.menu_ShareTrack);
        }
    }

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then, if the adapter has an item there and the service is
     * bound, gives the service this list and sends the play action with the index. The same intent
     * is used to bind when the service is not bound; otherwise the controls refresh right away.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track that was pressed
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Provide track index with the play Intent
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            nowPlayingView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Stores the request in the pending fields before checking, so the permission callbacks can
     * finish it. Without WRITE_EXTERNAL_STORAGE it asks for the permission, explaining first when
     * the system says a rationale should be shown, and uses the menu group as the permission
     * request code. With the permission it starts the ringtone service at once, mapping groups 1,
     * 2 and 3 to types 1, 2 and 4.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.ringtoneWriteExternalStorage),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio13812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio13812.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    // Start the ringtone service for this type
                    startRingtoneService(trackIndex, 1);
                    break;
                }

                case 2:
                {
                    startRingtoneService(trackIndex, 2);
                    break;
                }

                case 3:
                {
                    startRingtoneService(trackIndex, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant;
     * back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks; declining or cancelling clears the pending request.
     */
    private void showSettingsPermissionDialog(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Show the settings screen to modify Write System Settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.ringtoneSetAdjustableSettings),
                listener, cancelListener);
    }

    /**
     * Codes 1 to 3 are the menu groups passed as permission request codes; a grant starts the
     * service for the stored track with type 1, 2 or 4. The pending fields are cleared for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means no request is pending; it is always set together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;

    /**
     * Checks in order that external storage is mounted, the list is loaded, the index holds a
     * track, the track is not a stream and, for type 1, that the device has telephony; each failed
     * check shows a toast and returns. pType must be 1, 2 or 4, because the messages go through
     * getRingtoneTypeName.
     */
    private void startRingtoneService(int listIndex, int pType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.msg_ExternalStorageError, getRingtoneTypeName(pType)),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        AudioItem audioItem = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(listIndex))
                audioItem = playlist.getItem(listIndex);

            if (audioItem != null)
            {
                if (audioItem.trackType.isStream())
                {
                    Toast.makeText(this,
                            getString(R.string.msg_RingtoneSourceIsLocalFolder,
                                    getRingtoneTypeName(pType)),
                            Toast.LENGTH_LONG)
                            .show();

                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.msg_TrackNotFound, Toast.LENGTH_LONG).show();

                return;
            }
        }
        else
        {
            // Alert the user that the playlist has not been loaded
            Toast.makeText(this,
                    R.string.msg_PlaylistNotLoaded,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if ((!isTelephonySupported()) && (pType == 1))
        {
            // No telephony for setting ringtone
            Toast.makeText(this,
                    R.string.msg_NoRingtoneNoTelephony,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        Intent intent;

        intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", audioItem);
        // playlist is not null here, because the null case returned above.
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", pType);

        startService(intent);
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int pType)
    {
        int typeResId = -1;

        switch (pType)
        {
            case 1:
                typeResId = R.string.menu_Ringtone;
                break;

            case 2:
                typeResId = R.string.menu_Notification;
                break;

            case 4:
                typeResId = R.string.menu_Alarm;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + pType);
        }

        return getString(typeResId);
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity's list, is
     * merged into the service and is shown; a not-loaded result starts an expansion; an error
     * stops the refresh progress only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameOld is computed before the swap, while playlist still holds the old list. It
                // is true when the service had no list or held the old one, and in that case the
                // service moves to the new list.
                boolean sameOld = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                // The play order is read before the swap because getPlaylistMode takes it from the
                // current list, so the new list keeps the old order.
                Playlist.PlayOrder order = getPlaylistMode();

                Playlist loaded = Radio13812_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is saved back through the manager straight away.
                    savePlaylist();

                    if (sameOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list, except that nothing is saved and the refresh
                // progress stops afterwards.
                boolean sameOld = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.PlayOrder order = getPlaylistMode();

                Playlist loaded = Radio13812_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (sameOld)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                resetRefreshAction();
            }
            else if ("com.mivorio.dev241078.app226431.Radio13812.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusId = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");

                if (statusId != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

                    // Only ERROR_EXPANDING stops the progress; the other statuses break without
                    // acting.
                    switch (status)
                    {
                        default:

                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:

                            resetRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // Ignore state change from different playlist
                return;
            }

            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action))
            {
                String stateId = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateId))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi refreshes the time text and restarts the one-second
                        // progress loop.
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blinking time display; the other
                    // states stop it and make the time visible again.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }

                    case Stopped:
                    {
                        // This is the only place the seek bar is looked up.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.Progress);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the status is blanked, unless it already reads no-track
                        // playing, which then stays visible.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.status_NoTrackPlaying)))
                                setNowPlayingText("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn after any state change so that the row states follow
                // playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null)
                {
                    int offset = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(offset);

                    setTimeText(TimeFormatter.format(offset));
                }
                else
                {
                    // Get the track time
                    int offset = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(offset));
                }
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // service is stopped and the current status is not the no-track string.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");

                // Display No Track Playing when no track playing
                if (statusString == null || statusString.length() == 0)
                {
                    statusString = getString(R.string.status_NoTrackPlaying);
                }
                else
                {
                    // Hide track info when stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.status_NoTrackPlaying)))
                                statusString = "";
                        }
                    }
                }

                setNowPlayingText(statusString);
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action))
            {
                // A present error message replaces the status; a missing one leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (error != null)
                    setNowPlayingText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
