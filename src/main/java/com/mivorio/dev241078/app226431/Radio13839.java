/*
 * Activity that lists an audio playlist in a RecyclerView and controls playback through a bound
 * AudioService. The playlist comes from one of two places. A playlist that does not need expanding
 * is built directly from resource arrays. An expandable one is loaded or expanded by
 * Radio13839_PlaylistManager, which hands it back through a static shared slot and a local
 * broadcast. onStart binds the player service and registers three local receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the two calls must stay paired. Player
 * state returns through AudioServiceReceiver broadcasts and a self-reposting progress runnable.
 * Context-menu actions for ringtones pass through a settings-permission step and a
 * storage-permission step before SetRingtoneService is started, with the pending request held in
 * two fields between steps.
 */
package com.mivorio.dev241078.app226431;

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

public class Radio13839 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 as "not chosen yet"; onCreate fills it from ThemeHelper.getDefaultColor, and
     * both share paths pass it to ThemeHelper.getAppName for the fallback text.
     */
    int colorIndex = -1;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind in onStop; playTrack checks it
     * to decide whether it must bind before the UI can follow the service.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart or
     * playTrack does not issue a duplicate bind; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Tint for the player buttons, status and time text; applyColorScheme replaces it and keeps
     * this starting value only when the theme attribute cannot be resolved.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * These permission flags gate both which context-menu entries onCreateTrackContextMenu adds
     * and whether onContextItemSelected acts on them; with these defaults only the share entry
     * appears.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Holds the request while permission dialogs are open: 1 ringtone, 2 notification, 3 alarm, -1
     * for none. The same value is reused as the runtime-permission request code so
     * onRequestPermissionsResult knows which type to set.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position whose ringtone request is pending, or -1; always cleared together with
     * pendingRingtoneType.
     */
    private int pendingRingtoneTrack = -1;
    /**
     * May be replaced by the service's own instance when the contents match, or by the playlist
     * the manager publishes, so references to it should not be cached elsewhere.
     */
    private Playlist playlist;
    /**
     * Last text given to setStatusText; saved in the bundle and also compared with the "no track"
     * placeholder before the status is cleared.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastRegistry;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for every showToast message, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast statusToast = null;
    /**
     * Flipped on every blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker;
    /**
     * Created with the activity instance, so posted runnables such as showTrackInfo's dialog work
     * run on the UI thread even when a loader task calls back from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across rotation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Position to start once both the playlist and the service are ready, or -1; read only on a
     * fresh launch from the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, playback starts from track 0 once both playlist and service are available;
     * onServiceConnected and refreshPlaylistView clear it after handling.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton extraButton;
    private View trackInfoView;
    /**
     * The track-info dialog state: whether it is showing, its description scroll offset and the
     * texts for its rows. All of it is saved in onSaveInstanceState so the dialog can be rebuilt
     * after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView timeTextView;
    private TextView statusTextView;
    private CacheLoader pendingDialogTask;
    /**
     * Track whose info is being loaded behind the progress dialog; it is parcelled into the bundle
     * so that after rotation onPrepareDialog can start the load again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask currentTask;
    /**
     * Compared by isNewHtml with a track URI; a stream whose URI equals it skips the network load
     * and shows empty info. It is volatile because loader callbacks may touch it off the UI
     * thread.
     */
    volatile String lastBadHtml;
    private SeekBar progressBar;
    private CacheSyncTask infoTask;
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; every later use still tests
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the time, status and buttons up to date with whatever the service was already
            // doing before this activity bound to it.
            refreshPlayerState();
            // A paused playback of this playlist is shown by blinking the time label, matching the
            // Paused case in AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist cachedPlaylist = audioService.getPlaylist();
                // Three outcomes: the service has no tracks and takes ours; it holds the same
                // tracks and we adopt its instance so the shown index and state are the live ones;
                // or it holds another playlist and is left alone.
                if (cachedPlaylist == null || cachedPlaylist.size() == 0) {
                    // Service doesn't have a playlist; load ours into it.
                    audioService.setPlaylist(playlist);
                    // The same player type 3 is written at every place this activity hands a
                    // playlist to the service or starts it.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(cachedPlaylist)) {
                    // Playing the same tracks; use the service's playlist instance.
                    playlist = cachedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // The adapter still points at the old instance, so it must be repointed or the
                    // rows would show a stale current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(cachedPlaylist);
                    }
                }
                // Autoplay is handled here as well as in refreshPlaylistView because playTrack
                // needs both the playlist and the service. Whichever of the two arrives last runs
                // the request, and both places clear the request afterwards.
                if (autoPlayTrack >= 0) {
                    // Autoplay command.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autostart brand new playlist.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is switched first, then mergeAndDelete is called with the
            // activity-named file; the two calls run in this order on every connect.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio13839_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the dialog task tied to the cache service once that service is gone.
            pendingDialogTask = null;
        }
    };

    public Radio13839() {
        // Each blinker tick toggles the time label. It does nothing until the label has been
        // looked up, so blinking before setTimeText has run shows no change.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (timeTextView != null) {
                    timeTextView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position, shows it on the seek bar and the time label, and reposts
        // itself after 1000 ms only while the service reports playing. The chain therefore ends by
        // itself once playback pauses or stops, and refreshPlayerState restarts it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the label then shows "0:00"
                        // instead of a formatted time.
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        // Without a seek bar only the label is updated, and the next run is posted
                        // on the label's view.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeTextView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text as the title followed by the present parts of artist, album and year in
     * parentheses. The item's link is then appended and the whole is wrapped in the playTrackTitle
     * format. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
     * plus " " and the URI when hasLink. With no title the URI alone is used, and a null track
     * formats an empty string.
     */
    private String buildTrackTitle(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (track.hasLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                trackTitle = track.uri;
            }
        }
        return getString(R.string.playTrackTitle, trackTitle);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-flight track-info load is parcelled; onCreate treats its presence as a load
        // to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, because the field is
        // only updated here and reset when new info arrives.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.descriptionView);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key written here is read back under the same name in onCreate, so a rename must
        // change both places.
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

    private static String getEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_audio);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed name "material".
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.parentAudioActivities);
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

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_stub);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(lightColor);
    }

    /**
     * Picks the primary tint and then applies it to the player controls.
     */
    private void applyColorScheme(int newColor) {
        // Without a given color, fall back to the theme's color.
        if (newColor == -1) {
            // With -1, the primary colour becomes the contrast of the theme's alertColor. If that
            // attribute does not resolve, primaryColor keeps its previous value.
            int fallbackResId = ThemeAttributes.resolveAttribute(this, R.attr.alertColor);
            if (fallbackResId != 0) {
                newColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, fallbackResId));
                primaryColor = newColor;
            }
        } else {
            primaryColor = newColor;
        }

        accentColor = primaryColor;
        int resId = ThemeAttributes.resolveAttribute(this, R.attr.alertColor);
        if (resId != 0) {
            // The accent blends the theme's alertColor with the primary; without the attribute it
            // equals the primary.
            accentColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, resId), primaryColor);
        }

        // Player buttons.
        ImageView view = (ImageView) findViewById(R.id.imageButtonPlay);
        if (view != null) {
            // SRC_IN keeps the icon's shape and replaces its colour, so each button takes exactly
            // the primary tint.
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.imageButtonPrev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.textViewStatus);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.textViewTime);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.imageButtonEnd);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_radio_13839);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastRegistry = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_audio);

        // The toolbar layout is inflated into the stub at runtime; if inflation yields no view the
        // stub is hidden so no empty bar remains.
        ViewStub toolbar = (ViewStub) findViewById(R.id.toolbar_stub);
        if (toolbar != null) {
            toolbar.setLayoutResource(R.layout.include_audio_toolbar);
            toolbar.setInflatedId(View.NO_ID);
            View ret = toolbar.inflate();
            if (ret == null) {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Button references are looked up only when still null, the same lazy pattern
        // updatePlayButtons uses, so either method can run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.imageButtonPrev);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        if (extraButton == null) {
            extraButton = (ImageButton) findViewById(R.id.imageButtonEnd);
        }
        if (extraButton != null) {
            extraButton.setOnClickListener(this);
        }

        // The layout must provide this RecyclerView; the calls below dereference it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.playlistRecyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorIndex == -1) {
            colorIndex = ThemeHelper.getDefaultColor(this);
        }
        boolean retainedPlayingTask = false;
        // A restored pendingTrackInfoItem means a track-info load was running. retainedPlayingTask
        // then forces a fresh playlist load (max age 0) so the list matches what the load refers
        // to.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                retainedPlayingTask = true;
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
                // Pushes the restored status straight into the view so it survives rotation before
                // the service reconnects.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra; after rotation savedInstanceState is
        // non-null, so the track is not restarted.
        if (intent != null && savedInstanceState == null) {
            // Track to play right after creating the activity.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Runs only when the manager is neither loading nor expanding, so a request already under
        // way is not doubled.
        if (!Radio13839_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create the playlist from resources, or load it if it needs expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.types13839, R.array.resources13839);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cached playlist may be up to 86,400,000 ms (24 × 60 × 60 × 1000, one day)
                // old. The age is 0 when the info dialog or a pending info load is being restored.
                loadPlaylist((!showingTrackInfo && !retainedPlayingTask) ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays. It gets automatic expand mode, the current play order and repeat off,
                // and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio13839/radio_playlist_226431_241078_13839";
                Playlist.PlaylistExpander builder = expander.loadResources(this, R.array.resources13839, R.array.titles13839, R.array.descriptions13839, R.array.types13839);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags, and a restore keeps
            // the saved ones. Progress on the refresh action is shown only when an expand is the
            // running job.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.types13839, R.array.resources13839);
                needRefreshAction = playlistExpandable;
            }
            if (Radio13839_PlaylistManager.isExpanding(this)) {
                refreshActionState();
            }
        }

        // The hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_layout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }
        // Initial tint from the theme, replaced later if onToolbarSwatchReady supplies a colour.
        applyColorScheme(-1);
    }

    /**
     * Stores the request first so permission callbacks can resume it. If storage writing is not
     * granted, it either explains and asks, or asks directly. If writing is granted, it sets the
     * ringtone now and clears the request.
     */
    private void requestRingtoneSet(int ringtoneType, int track) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request waits until the user confirms the
            // dialog; Cancel, any other button or dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.alertMessageRingtoneRationale),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel request.
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                    // The pending type doubles as the request code, which
                                    // onRequestPermissionsResult switches on.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request access.
                                        ActivityCompat.requestPermissions(Radio13839.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // Ignore it.
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Ignore it.
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        }
                );
            } else {
                // Request access.
                ActivityCompat.requestPermissions(Radio13839.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission granted; proceed.
            switch (ringtoneType) {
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
    }

    /**
     * Asks the manager service to load the playlist file if it is no older than offsetMS. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long offsetMS) {
        Intent loadPlaylist = new Intent("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.LOAD", null,
                this, Radio13839_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13839_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", offsetMS);
        startService(loadPlaylist);
    }

    /**
     * Callback target of every track-info loader. It clears the task fields first so that a cancel
     * from the progress dialog no longer finds a task. It then posts the dialog switch to the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the loading dialog so that the next showDialog(3) builds a new one.
                    // It also resets the description scroll to the top for newly loaded info.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and an optional load result. A null result or the
     * LoadResult.empty() value gives only the item title and no stream section. Otherwise the song
     * title goes under the item title after two line separators, for example "Station", blank
     * line, "Now Song".
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Append to track title.
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The header line depends on whether the result reports a stream on air
            // (streamStatus != 0), followed by one line each for current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcast = getString(result.streamStatus != 0 ? R.string.streamInfo : R.string.downloadInfo)
                    + separator
                    + getString(R.string.bitrateInfo, result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.channelsInfo, result.peakListeners)
                    + separator
                    + getString(R.string.sampleRateInfo, result.maxListeners)
                    + separator
                    + getString(R.string.skippedInfo, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every loaded track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing goes to the cancel listener instead.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Radio13839.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);
        alertDialogBuilder.create().show();
    }

    /**
     * The service's playing state counts only if the service holds this playlist. While playing,
     * the play button hides and the button sending the pause action shows; otherwise the reverse,
     * so one of the two is visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.imageButtonPrev);
        }
        if (previousButton != null) {
            if (playing) {
                previousButton.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests only that the service holds a playlist matching ours, not whether anything is playing;
     * receivers and menu actions use it to ignore events about other playlists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not connected or the name is null or empty. Otherwise true
     * when the file exists at the path the service maps the name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.cachePath(path)).exists();
    }

    /**
     * Needed on API 23 and later before a ringtone can be written. On confirm it opens the system
     * page for this package with request code 50. onActivityResult then retries
     * requestRingtoneSet, which may still ask for storage access.
     */
    private void showSettingsPermissionDialog(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = position;
        showConfirmDialog(getString(R.string.alertMessageSettingsRationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel request.
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Handle Settings permission; flow continues in onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Ignore it.
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Ignore it.
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds exactly our current instance, no index mapping is done. When it holds a different
     * playlist whose contents do not match the new one, the method returns without touching the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: index -1 while the current item's URI sits at position
                    // 2 of the new list gives index 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track absent from the new list leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows drawn from the new list show the
                // same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Radio13839.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Caches the text and looks the view up lazily. playTrack and onStop set statusTextView to
     * null, and refreshPlayerState then treats that as the cue to pull fresh now-playing text.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.textViewStatus);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeTextView == null) {
            timeTextView = (TextView) findViewById(R.id.textViewTime);
        }
        if (timeTextView != null) {
            timeTextView.setText(text);
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types;
     * setRingtone is only given those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * stream, and a phone present for ringtones. Each failure shows its own long toast. Only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Streams cannot become ringtones; the toast names the type the user asked
                    // for.
                    if (item.trackType.isStream()) {
                        String format = getString(R.string.ringtoneErrorNotCachedFormat, getRingtoneTypeName(type));
                        Toast.makeText(Radio13839.this, format, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio13839.this, R.string.ringtoneErrorNotPhone, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Radio13839.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio13839.this, R.string.trackErrorInvalid, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio13839.this, R.string.ringtoneErrorNoPlaylist, Toast.LENGTH_LONG).show();
            }
        } else {
            String format = getString(R.string.ringtoneErrorNoStorageFormat, getRingtoneTypeName(type));
            Toast.makeText(Radio13839.this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves our playlist's index first, so even without a service the list shows the chosen track.
     * Playback starts only when the adapter has an item at that position and the service is
     * connected.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item comes from the adapter rather than the playlist, so a position the adapter
        // cannot resolve does not start anything.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio13839.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", track);
            startService(playIntent);
            // Clearing the cached view makes the next refreshPlayerState fetch the service's
            // now-playing text for the new track.
            statusTextView = null;
            // If not yet bound, bind now and let onServiceConnected refresh the UI; refreshing
            // here would find no service state to show.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Builds a skeleton playlist with the same path, order and repeat settings as onCreate and
     * publishes it through the manager's static slot. The intent carries only resource ids and the
     * file name. The manager expands the tracks, saves the file because SAVE_AFTER_EXPANDING is
     * true, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13839_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio13839/radio_playlist_226431_241078_13839";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio13839_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.resources13839);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.titles13839);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions13839);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.types13839);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13839_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Refresh must be after starting service.
        refreshActionState();
    }

    // Refresh the playlist view from the in-memory playlist.
    private void refreshPlaylistView() {
        // Does nothing until onCreate has set up the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only repointed, so the list keeps its listeners
        // when the playlist instance changes.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.row_audio_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the first fully visible row that savePlaybackPosition stored, or to 0 if none
        // was stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Handle a pending auto-play request.
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist, so it never interrupts active playback of ours. The request is dropped
            // even when it does not start.
            if (autoPlayTrack >= 0) {
                // Autoplay command.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Autostart brand new playlist.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared file holding the play order and repeat mode; the list position uses getPreferences, a
     * separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistOrder() {
        Playlist.PlayOrder order = null;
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
     * Writes the order to our playlist and to the service's playlist, which may be a different
     * instance, and persists its name synchronously with commit. The toast appears only when a
     * message is given; the options menu passes null.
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
        SharedPreferences prefs = getPrefs();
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
     * Same pattern as setPlaylistMode. The service is updated through its own setter, and the mode
     * name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Records the first fully visible row, using 0 when none is fully visible. With a playlist, it
     * also stores the playlist's player state name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the item's position in the list.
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

    /**
     * API 23 and later need the runtime Settings.System.canWrite check; earlier versions grant it
     * at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone
        // service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent; the intent
     * names only the target file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.action.SAVE", null,
                Radio13839.this, Radio13839_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13839_playlist.json");
        Radio13839_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows progress on the refresh item if it exists. Otherwise it sets a flag so that
     * onCreateOptionsMenu starts the progress once the menu is built.
     */
    private void refreshActionState() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not restart progress that has
     * already ended.
     */
    private void hideActionProgress() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the time label is known, and forces it visible so a pause that ends
     * mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeTextView != null) {
            blinker.stop();
            timeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only while the service holds our playlist. The status is set only when the view
     * reference was cleared. The updater is removed before being reposted so that only one 1000 ms
     * chain runs at a time.
     */
    private void refreshPlayerState() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (statusTextView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeTextView != null) {
                    timeTextView.removeCallbacks(progressUpdater);
                    timeTextView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag even when the service is inactive.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id names the action, which
     * onContextItemSelected decodes. Group 6 is handled there as a track-info request; groups 1 to
     * 4 appear only when their allow flag is set.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.menu_item_set_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.menu_item_set_notification);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.menu_item_set_alarm);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.menu_item_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by showSettingsPermissionDialog. If writing settings is now
        // allowed, the saved request is resumed; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Starts the service on the playlist's current index, or 0 without a playlist, after
        // handing it our playlist.
        if (id == R.id.imageButtonPlay) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.imageButtonPrev) {
            // This button sends the pause action, the counterpart of the play button that
            // updatePlayButtons shows in its place.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.imageButtonEnd) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.clear) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.ringtoneErrorNoPlaylist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.ringtoneErrorNoPlaylist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat) {
            // Toggles between sequential and shuffle play, based on the order the playlist or
            // service currently reports.
            if (getPlaylistOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                return;
            }
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
        } else if (id == R.id.loop) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast. OFF
            // is assumed when there is no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Item id is the track position and group id is the action; an item id of -1 goes to the
     * superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the track and opens the loading dialog; onPrepareDialog for id 3 then picks and
        // starts the loader.
        if (groupId == 6) {
            // Show track info.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.trackType.isStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The three ringtone types share one path: settings permission first if missing, then
            // requestRingtoneSet for storage access. Every handled group returns true even when
            // its allow flag blocks it.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, itemId);
                    } else {
                        showSettingsPermissionDialog(1, itemId);
                    }
                }
                return true;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, itemId);
                    } else {
                        showSettingsPermissionDialog(2, itemId);
                    }
                }
                return true;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, itemId);
                    } else {
                        showSettingsPermissionDialog(3, itemId);
                    }
                }
                return true;
            // Shares the track's built title as plain text, or falls back to the app-name text; an
            // invalid track or missing playlist shows a toast and no chooser.
            case 4: {
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildTrackTitle(track);
                            if (text.length() == 0) {
                                text = getString(R.string.playTrackTitle, ThemeHelper.getAppName(this, colorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.trackErrorInvalid, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.ringtoneErrorNoPlaylist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download-then-play applies only to downloadable non-stream tracks. The play intent
            // is wrapped in a PendingIntent that the cache service fires when the download
            // finishes.
            case 11: {
                // Download and play when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                        // Two separate NotificationIds.next() codes keep the reload and play
                        // PendingIntents distinct, since PendingIntents with the same code and
                        // target would match and reuse one another.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13839_PlaylistManager.getLogId());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file, so the service can restore the tracks if this activity is gone.
                        Intent loadIntent = Radio13839_PlaylistManager.createLoadIntent(this, "Radio13839_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With no PendingIntent there is nothing to fire after the download, so a
                        // toast is shown and nothing is queued.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise the cache
                        // service is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Same eligibility as download-and-play, but the DOWNLOAD intent sets AUTOPLAY to
            // false.
            case 12: {
                // Download only.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the service's current track of our playlist, so these
            // entries are ignored on other rows.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the track's saved progress to 0. If it is the track now playing, playback
            // stops first. The list is redrawn only when a reset happened, which needs the cache
            // service unless the track was the current one.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy directly when the cache service is bound, and otherwise
            // through a DELETE intent to that service.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * These are managed dialogs: each is created once, and onPrepareDialog fills it on every show.
     * Id 2 is the track-info dialog and id 3 the loading spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog is not reopened
                                // after the next rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running loader and removes the dialog
                        // so that the next load builds a fresh one. With no task running, the
                        // dialog closes and the fields stay as they are.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the saved fields. Each of the five sections shows its header,
        // separator and value only when its text is non-empty, and hides all three otherwise. A
        // missing title becomes no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.no_title));
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_bar1);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_bar2);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_bar1);
                View albumSeparator = trackInfoView.findViewById(R.id.album_bar2);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_bar1);
                View yearSeparator = trackInfoView.findViewById(R.id.year_bar2);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_bar1);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_bar2);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.info_bar1);
                View descriptionSeparator = trackInfoView.findViewById(R.id.info_bar2);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.info);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.descriptionView);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // before layout would clamp the offset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a loader for the pending track. A stream with a new URI gets a
            // TrackInfoLoadTask, and a stream whose URI matches lastBadHtml shows empty info at
            // once. Assets are read through a file descriptor, and everything else goes to
            // HtmlLoadTask. Every loader reports back to showTrackInfo.
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                if (track.trackType.isStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackInfoItem = track;
                        TrackInfoTask.Listener htmlCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(track, result);
                            }
                        };
                        TrackInfoLoadTask loadTask = new TrackInfoLoadTask(htmlCallback);
                        currentTask = loadTask;
                        loadTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = track;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result) {
                        showTrackInfo(track, result);
                    }
                };
                if (track.isAsset()) {
                    AssetDownloadTask assetTask = new AssetDownloadTask(callback);
                    currentTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the URI. For example folder
                        // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the task is dropped and the dialog still
                        // opens with the title and description only.
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                currentTask = htmlTask;
                htmlTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, as after a restore without one, the spinner is removed
            // instead of waiting for nothing.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the ad container when the superclass signals a delayed ad load.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_layout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to Service
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; onServiceConnected completes the setup.
        // The guard keeps a bind that is already pending from being repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null,
                    Radio13839.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audioServiceReceiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastRegistry.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtoneReceiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastRegistry.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlistReceiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastRegistry.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; on a first start the real refresh happens
        // in onServiceConnected.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on leaving unless the manager is already saving or
        // expanding, so two writes to the same file do not overlap.
        if (playlistExpandable && !Radio13839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbind from Services.

        if (serviceBound) {
            // Both bind flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the audioServiceReceiver.

        if (audioServiceReceiver != null) {
            broadcastRegistry.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtoneReceiver.

        if (ringtoneReceiver != null) {
            broadcastRegistry.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlistReceiver.

        if (playlistReceiver != null) {
            broadcastRegistry.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops cached view references so they are looked up again after restart, which also makes
        // refreshPlayerState pull the status text afresh.
        statusTextView = null;
        progressBar = null;

        hideActionProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info loader and clears the service reference as the activity is
        // destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, only expandable playlists check the manager's stored status. EXPANDED re-runs
        // the expand, and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdBannerHelper.reset();

            // See if we completed a background expand operation.
            PlaylistStatus status = Radio13839_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_audio, menu);

        // The share item is always shown as an action with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        // Keeps the refresh item only when needed, and starts progress that was requested before
        // the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.actionRefresh);
            if (startProgressWhenReady) {
                refreshActionState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.actionRefresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled are consumed here; any other item goes to the superclass. The
     * play-order items leave handled false, so they reach the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.masterVolume:
                Toast.makeText(Radio13839.this, R.string.useMusicVolume, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, because refreshPlaylistView scrolls to it after
            // the expanded playlist arrives.
            case R.id.actionRefresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeatAll:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeatNone:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeatTrack:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.action_share: {
                String text = "";
                // While the service is active, the share text is its now-playing text, skipping
                // the no-track placeholder, plus the current item's link. Otherwise it is the
                // built title of our current item, and the app name is used when both are empty.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.titleNoTrack))) {
                        text = getString(R.string.playTrackTitle, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.playTrackTitle, ThemeHelper.getAppName(this, colorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.sequentialPlaylist:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shufflePlaylist:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.imageButtonEnd:
                if (audioService != null) {
                    Intent previousIntent = new Intent(audioService.getStopAction(), null,
                            Radio13839.this, audioService.getClass());
                    startService(previousIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Let other items be handled by superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the pending ringtone type. A grant sets that type for the pending track,
     * and the pending request is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and player state each time the activity leaves the foreground.
        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the manager's answers: a loaded or expanded playlist replaces ours, a
            // missing file starts an expand, and an expand error ends the refresh progress.
            boolean playNewPlaylist = false;
            if ("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service takes the new playlist only if it has none
                // or holds one matching our old playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, since getPlaylistOrder returns the old
                // playlist's order; repeat is always reset to OFF.
                Playlist.PlayOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio13839_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back right away. The expanded branch below skips
                    // this because the manager already saved after expanding.
                    savePlaylist();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getPlaylistOrder();
                Playlist newPlaylist = Radio13839_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends after an expand whether or not the shared playlist was present.
                hideActionProgress();
                return;
            }
            if (!"com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226431.Radio13839.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideActionProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service holds our playlist, so another screen's
            // playback does not change this one.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState; valueOf throws on a null or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's text, the playing buttons, and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the status is cleared unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.titleNoTrack))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // Playing runs refreshPlayerState, which restarts the one-second updater.
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each track shows its current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position defaults to 0 when the extra is missing; the label is
                    // updated even without a seek bar.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is suppressed while
                // the service is stopped and the status shows something other than the
                // placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.titleNoTrack))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.titleNoTrack);
                }
                setStatusText(text);
                return;
            }
            if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the status line; a missing message leaves
                // it as it was.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingOurs = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem current = playingOurs ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each track, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setCached(url, true);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isStream()) {
                                    audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingOurs || !isCurrent)) {
                                audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state it is left untouched.
                        if (playingOurs && isCurrent) {
                            CacheItem.CacheState playerState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                playerState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setStatus(url, playerState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service connection only the file-versus-record check is done; no
                    // queued downloads or playback states change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        if (audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setCached(url, true);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
