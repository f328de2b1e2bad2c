/*
 * Shows one radio playlist and drives playback through a bound AudioService, with cache
 * bookkeeping through AudioCacheService and playlist loading, expanding and saving through the
 * Radio53377_PlaylistManager service. onCreate either builds the playlist at once from resource
 * arrays or asks the manager to load or expand it. The manager's answer comes back as a local
 * broadcast that PlaylistManagerReceiver turns into a new playlist, which refreshTrackList pushes
 * into the PlaylistAdapter. Taps and menu choices become intents to the audio service, and
 * AudioServiceReceiver turns its broadcasts back into title, elapsed time, seek bar and button
 * changes. onStart binds the service and registers the receivers, and onStop undoes both, so all
 * service-driven UI updates happen between those two calls.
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
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.PlayerType;
import unnamed.ServiceBinder;
import unnamed.ThemeAttributes;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoadTask;
import unnamed.TrackInfoTask;

/**
 * Listens for clicks on its own transport buttons, and for row taps and context-menu creation from
 * the PlaylistAdapter it creates in refreshTrackList.
 */
public class Radio53377 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{

    /**
     * -1 means "not resolved yet". onCreate fills it once from ThemeHelper, and the share paths
     * pass it on when they fall back to the app name.
     */
    int              defaultColor       = -1;
    private Playlist playlist;
    /**
     * Carry a sound request (1 ringtone, 2 notification, 3 alarm) and its row index across the
     * storage-permission dialog and the write-settings screen. -1 means nothing pending, and every
     * path that finishes or refuses the request puts both back to -1.
     */
    private int      pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    protected RecyclerView     trackList;
    protected LinearLayoutManager layoutManager;
    private   Toast         toast   = null;
    private CacheLoader pendingLoad;
    /**
     * tintColor colours the transport icons and status texts. altTintColor is the tint blended
     * with the theme colour. applyColors recomputes both, and onToolbarSwatchReady sets
     * toolbarColor.
     */
    private   int           tintColor = -536870913, altTintColor = -536870913,
            toolbarColor;

    /**
     * Gate both the entries added to the row context menu and their handling in
     * onContextItemSelected. showToolbarAction decides whether the share action is pinned to the
     * toolbar or removed from the menu.
     */
    private boolean ringtoneEnabled = false,
            notificationEnabled = false,
            alarmEnabled        = false,
            shareEnabled        = true,
            showToolbarAction   = true;

    /**
     * Uses the podcast layout that includes the ad container, which onCreate and onDelayedAdLoad
     * fill through AdBannerHelper.
     */
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the fixed key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean enabled = true;

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    /**
     * A swatch of -1 leaves the title bar background alone. The text colour is applied either way,
     * and a -1 text colour makes applyColors derive a contrast colour from the theme instead.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.title_bar);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    protected void onUserLeaveHint() {}

    /**
     * One checker instance shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Runs when bindService succeeds. It reads the service out of the binder's serviceRef,
     * refreshes the playback views, and resumes blinking if this playlist is paused in the
     * service. It then reconciles the service's playlist with ours and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
            }
            // update the playlist
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // If the service holds no tracks, it is given our playlist. If it holds the same
                // playlist, we adopt the service's instance, so the list and the service share one
                // object and the list shows the service's current index and state.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // service has a playlist

                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                }
                // A track index from the launching intent takes priority over auto-playing the
                // first track. Both flags are cleared, so a later rebind does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its reference, so code that checks it
        // for null still reaches the old instance.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is switched to the shared cache file, and this activity's
     * own cache file is merged into it and removed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio53377_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Drops the pending cache load, because it belonged to the lost connection.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    private String statusText;

    /**
     * Records the request, then makes sure external storage can be written before the sound is
     * set. If a rationale is needed, a confirm dialog asks first, and OK requests the permission
     * under the stored code, with the answer arriving in onRequestPermissionsResult. If the
     * permission is already granted, the request code is mapped to a sound type. For example, an
     * alarm request with code 3 becomes setSoundAs(position, 4), the value getRingtoneLabel
     * expects for alarms.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.permission_needed), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any
                            // answer other than OK forgets the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio53377.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The permission request code is the sound request code (1 to 3), so
                // onRequestPermissionsResult can tell which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundAs(position, 1);
                    break;
                case 2:
                    setSoundAs(position, 2);
                    break;
                case 3:
                    setSoundAs(position, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a copy no older than
     * maxAge milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second case falls back to expanding. 86400000 ms, used by
     * callers, is 24 hours, and 0 accepts no saved copy of any age.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.action.LOAD", null, this,
                Radio53377_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53377_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver   playlistManagerReceiver;
    private LocalBroadcastManager          broadcastManager;
    private CacheSyncTask             cacheTask;
    /**
     * Each tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4). Blinking runs
     * while this playlist is paused, and stopBlinking forces the view visible again because a tick
     * may have left it hidden.
     */
    private BlinkController           blinker                 = new BlinkController(new Runnable() {
        public final void run() {
            if (elapsedView != null) {
                if (blinkOn) elapsedView.setVisibility(0);
                else elapsedView.setVisibility(4);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second. It updates the seek bar when one is known and the
     * elapsed text in every case, and shows "0:00" when the position is -1. It reschedules itself
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) setElapsedText(TimeFormatter.format(position));
                else setElapsedText("0:00");
                if (audioService.isPlaying()) elapsedView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * serviceBinding stops onStart and playTrack from issuing a second bindService while one is
     * already in progress. onStop clears it together with serviceBound. configChanging is set when
     * state is retained across a configuration change and cleared again in onPause.
     */
    private boolean                   autoPlayFirst, serviceBinding = false, cacheBound, serviceBound = false,
            configChanging;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. It is saved in the instance
     * state and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private boolean   blinkOn  = false;
    /**
     * The item whose info is being fetched behind the loading dialog (id 3). It is saved as a
     * parcelable, so a recreated activity can fetch it again.
     */
    AudioItem pendingItem;
    private final Handler   mainHandler                 = new Handler();
    /**
     * The running info fetch. Cancelling the loading dialog or destroying the activity cancels it.
     */
    TrackInfoTask loadTask;
    /**
     * The last stream URL whose info fetch failed, so isNotLastBad can skip fetching it again. It
     * is volatile, so a write made on any thread is seen by the UI thread.
     */
    volatile String lastBadUrl;

    private AudioService audioService;
    private AudioCacheService audioCacheService;


    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. The first
     * service connection or refreshTrackList consumes it.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;

    private MenuItem expandMenuItem;
    /**
     * progressPending remembers a spinner request made before the expand menu item existed.
     * refreshNeeded keeps the expand action in the menu. playlistExpandable marks a playlist that
     * comes from the manager service rather than straight from resources. All three survive
     * recreation through the instance state.
     */
    private boolean  progressPending, refreshNeeded, playlistExpandable;
    private View     infoView;
    /**
     * Texts for the track-info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
     * they survive recreation. infoScrollY restores the description's scroll offset.
     */
    String         infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int infoScrollY;


    /**
     * Sets up the views, restores saved state, and then chooses how the playlist is obtained.
     * Service binding and receiver registration are left to onStart.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_radio_53377);

        // Inflates the action bar layout into the title_bar stub. setInflatedId(-1) (View.NO_ID)
        // keeps the stub's id off the inflated view, and a failed inflate hides the stub (8 is
        // GONE).
        ViewStub stub = (ViewStub) findViewById(R.id.title_bar);
        if (stub != null) {
            stub.setLayoutResource(R.layout.action_bar_layout);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(8);
        }
        // The view with id backward_button acts as pause and forward_button as stop, matching the
        // ids onClick handles.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.backward_button);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.forward_button);
        if (stopButton != null) stopButton.setOnClickListener(this);
        trackList = (RecyclerView) findViewById(R.id.recycler_view_main);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultColor == -1) defaultColor = ThemeHelper.getDefaultColor(this);
        boolean showingTrack = false;
        if (bundle != null) {
            // A pending info item counts as showing track info. This forces a later load with max
            // age 0 instead of the 24-hour limit.
            showingTrack = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrack = true;
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh creation (bundle null), so recreating the activity
        // after rotation does not start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded through the service, and any
        // other playlist is built at once from the four resource arrays and shown. When the
        // manager is busy, a fresh start only recomputes the menu flags and shows the spinner if
        // expansion is running, and the manager's result broadcast supplies the playlist later.
        if (!Radio53377_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio53377_types, R.array.radio53377_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || showingTrack ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio53377/radio_playlist_226431_241078_53377";
                expander = expander.loadResources(this, R.array.radio53377_files, R.array.radio53377_titles, R.array.radio53377_descriptions, R.array.radio53377_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio53377_types, R.array.radio53377_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio53377_PlaylistManager.isExpanding(this)) startProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
        // Records the display rotation, which stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 makes applyColors derive the tint from the theme, because no toolbar swatch exists
        // yet.
        applyColors(-1);
    }

    /**
     * Fixed category string reported for this screen.
     */
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_53377);
    }

    /**
     * Pins the share action with SHOW_AS_ACTION_ALWAYS (2) and an icon, or removes it. The expand
     * action is kept only when refreshNeeded, and its reference is stored so startProgress can
     * animate it. A spinner requested before the menu existed is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);
        if (showToolbarAction) {
            MenuItem item = menu.findItem(R.id.shareAction);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.shareAction);
        }
        if (refreshNeeded) {
            expandMenuItem = menu.findItem(R.id.expandAction);
            if (progressPending) startProgress();
        } else {
            expandMenuItem = null;
            menu.removeItem(R.id.expandAction);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text prefers the service's now-playing title wrapped in the listening snippet,
     * followed by a space and the item's uri when the item has a link. Without an active service,
     * the playlist's current item is formatted instead. If the result is still empty, the snippet
     * names the app.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shareAction:
                String sendText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_selection)))
                        sendText = getString(R.string.listening_snippet, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (sendText.length() > 0) sendText += " ";
                        sendText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) sendText = formatTrackLabel(playlist.getCurrentItem());
                if (sendText.length() == 0) sendText = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, defaultColor));
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", sendText);
                startActivity(share);
                result = true;
                break;
            // This menu id sends the service's stop action, the same as the forward_button click
            // in onClick.
            case R.id.forward_button:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;
            case R.id.repeat_mode_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the scroll position before expanding, so refreshTrackList can scroll back to
            // it when the expanded list arrives.
            case R.id.expandAction:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // These two cases leave result false, so the superclass also sees the item after the
            // play order has been changed.
            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onTrackClick(int i) {
        if (i < 0) return;
        playTrack(i);
        String category = getEventName();
        if (category != null) getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.action_play);
            } else menu.setHeaderTitle(R.string.context_song);
            if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.menu_item_set_ringtone);
            if (notificationEnabled) menu.add(2, position, 0, R.string.menu_item_set_notification);
            if (alarmEnabled) menu.add(3, position, 0, R.string.menu_item_set_alarm);
            if (shareEnabled) menu.add(4, position, 0, R.string.menu_item_share);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built from the same path, expand mode, play order and repeat settings into
     * the manager's static slot, then sends EXPAND with the resource array ids and asks for a save
     * afterwards. PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio53377_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio53377/radio_playlist_226431_241078_53377";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio53377_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53377_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53377_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53377_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53377_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53377_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Background pass that makes the cache service's records agree with the files on disk and with
     * what the audio service is playing. It returns whether any record changed, so the list is
     * refreshed at most once. All access goes through the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53377 activity;

        protected final Object doInBackground(Object[] o) {
            Playlist list = activity.playlist;
            boolean refresh = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service, each downloaded item is checked. A cached flag is dropped
                    // when the file is gone, and a DOWNLOADED record is flagged as cached or reset
                    // to NONE. QUEUED items start downloading when the network allows, and a
                    // PLAYING or STREAMING mark on any item other than the service's current one
                    // becomes STOPPED.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean itemEquals = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        refresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) activity.audioCacheService.setCached(url, true);
                                    else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    refresh = true;
                                }
                                CacheItem.CacheState newStatus = item.state;
                                if (connected && newStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if ((newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !itemEquals)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The service's current item, only when it belongs to this playlist,
                            // gets STREAMING, PLAYING or PAUSED from the live service state. A
                            // stopped service leaves its record unchanged.
                            if (playlistActive && itemEquals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled. The continue statements skip records that already agree, so
                    // refresh turns true only on a real change.
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) continue;
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) activity.audioCacheService.setCached(url, true);
                                    else activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(refresh);
        }

        protected final void onCancelled() {}

        /**
         * Refreshes the adapter only for a finished, uncancelled run that changed something.
         */
        protected final void onPostExecute(Object o) {
            Boolean refresh = (Boolean) o;
            if (!isCancelled() && refresh.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. Then it scrolls
     * to the index saved by saveListPosition and handles pending auto-play. For example, with
     * autoPlayTrack 2 and the service paused on this same playlist, nothing is started but the
     * index is still cleared. A stopped service, or one paused on another playlist, would start
     * track 2.
     */
    private void refreshTrackList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio53377_playlist_item));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioServicePlaylist) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returns early and keeps autoPlayFirst set, so a later call or the service
                // connection can still honour it.
                if (!autoPlayFirst) return;
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioServicePlaylist) playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preference file where the repeat mode and play order choices are written by name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the playlist if one exists, otherwise from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder order = null;
        if (order == null) {
            if (playlist != null) return playlist.playOrder;
            if (audioService != null) return audioService.getPlayOrder();
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before the activity goes on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int child = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (child == -1) child = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", child);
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
     * Most UI updates pass through this check, so playback of another playlist in the shared
     * service does not change this screen.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant to ask for. From API 23 the user must allow it
     * on the system screen that requestWriteSettings opens.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void stopBlinking() {
        if (blinker != null && elapsedView != null) {
            blinker.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Looks up the seek bar again because onStop nulls it, then shows position zero.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setElapsedText("0:00");
    }

    /**
     * A null or empty file name counts as missing, and so does every file when the cache service
     * is not connected.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cachePath(fileName)).exists();
    }

    /**
     * Moves the service onto a freshly loaded instance of the same playlist while keeping its
     * place. If the service plays an unrelated playlist, it is left alone. Otherwise the old
     * current index is kept when it still points at the service's current item. If not, the new
     * list is searched by item and then by uri; for example, an item found only by uri at row 4
     * makes 4 the current index. The service's playback state is copied, and the new instance is
     * handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean wasActive = false;
            if (loaded) {
                // wasActive is computed before the playlist field is replaced. Afterwards the
                // comparison would only test the new list against itself.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    wasActive = true;
                // Loaded playlists always start with repeat off but keep the current play order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = Radio53377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded playlist is written back at once through savePlaylist. The expanded
                    // branch below does not do this, because expandPlaylist already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    wasActive = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist expandedPlaylist = Radio53377_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING stops the spinner,
            // and the other statuses leave the screen unchanged. PlaylistStatus.valueOf throws if
            // the status extra is not one of its constant names.
            if (!"com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every broadcast while the service is busy with a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            AudioService.PlaybackState state;
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, otherwise
                // valueOf throws.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    // Stopped clears a shown title, unless it is the no-selection text. Playing
                    // resyncs the whole playback area, and Paused swaps the buttons and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) setTitleText("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change refreshes the rows, so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-selection label. A real text is blanked while the
                // service is stopped and a title other than the no-selection label is showing.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_selection)))
                        nowPlaying = "";
                } else nowPlaying = getString(R.string.no_selection);
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (message != null) setTitleText(message);
            }
        }

    }

    /**
     * Set from the default display in onCreate, and -1 if none was found.
     */
    private int rotation = -1;

    /**
     * If the expand menu item does not exist yet, the request is remembered in progressPending.
     * onCreateOptionsMenu then starts the spinner, and the flag also survives recreation.
     */
    private void startProgress() {
        if (expandMenuItem != null) {
            ActionProgressHelper.showProgress(expandMenuItem);
            progressPending = false;
        } else progressPending = true;
    }

    private void stopProgress() {
        if (expandMenuItem != null) ActionProgressHelper.hideProgress(expandMenuItem);
        progressPending = false;
    }

    /**
     * Id 2 builds the track-info dialog and keeps its view in infoView for onPrepareDialog to
     * fill. Id 3 is an indeterminate loading dialog whose cancel stops the fetch and removes the
     * dialog, so the next showDialog(3) builds a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Makes the row current, hands the playlist to the service and sends its play action for that
     * index. titleView is cleared so refreshPlaybackUi fetches the view again and writes the new
     * now-playing text. If the service is not bound yet, the same intent is used to bind with
     * BIND_AUTO_CREATE (1).
     */
    private void playTrack(int i) {
        if (playlist != null) playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", i);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
            } else refreshPlaybackUi();
        }
    }

    /**
     * Writes the title only when titleView is null, which is why playTrack and onStop clear it.
     * The progress timer is removed before it is posted, so repeated calls never run two polling
     * loops.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistActive()) return;
        if (audioService.isActive()) {
            if (titleView == null) setTitleText(audioService.getNowPlayingText());
            int elapsed = audioService.getPosition();
            if (elapsed != -1) setElapsedText(TimeFormatter.format(elapsed));
            else setElapsedText("0:00");
            if (audioService.isPlaying() && elapsedView != null) {
                elapsedView.removeCallbacks(progressUpdater);
                elapsedView.postDelayed(progressUpdater, 1000);
            }
        } else setElapsedText("0:00");
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Runs before dialog 2 or 3 appears.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the title, artist, album, year, shoutcast and description fields is shown
            // with its two bar views only when non-empty and is otherwise hidden with GONE. The
            // title falls back to the no_title string instead of being hidden.
            if (!showingTrackInfo || infoView == null) return;
            TextView titleView = (TextView) infoView.findViewById(R.id.title);
            if (titleView != null) titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.no_title));
            View artistRow = infoView.findViewById(R.id.artist_bar1);
            View artistDivider = infoView.findViewById(R.id.artist_bar2);
            TextView artistView = (TextView) infoView.findViewById(R.id.artist);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistRow != null) artistRow.setVisibility(View.VISIBLE);
                if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(infoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistRow != null) artistRow.setVisibility(View.GONE);
                if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }
            View albumRow = infoView.findViewById(R.id.album_bar1);
            View albumDivider = infoView.findViewById(R.id.album_bar2);
            TextView albumView = (TextView) infoView.findViewById(R.id.album);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumRow != null) albumRow.setVisibility(View.VISIBLE);
                if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(infoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumRow != null) albumRow.setVisibility(View.GONE);
                if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }
            View yearRow = infoView.findViewById(R.id.year_bar1);
            View yearDivider = infoView.findViewById(R.id.year_bar2);
            TextView yearView = (TextView) infoView.findViewById(R.id.year);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearRow != null) yearRow.setVisibility(View.VISIBLE);
                if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(infoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearRow != null) yearRow.setVisibility(View.GONE);
                if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            View shoutcastRow = infoView.findViewById(R.id.shoutcast_bar1);
            View shoutcastDivider = infoView.findViewById(R.id.shoutcast_bar2);
            TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastRow != null) shoutcastRow.setVisibility(View.VISIBLE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(infoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastRow != null) shoutcastRow.setVisibility(View.GONE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }
            View descriptionRow = infoView.findViewById(R.id.info_bar1);
            View descriptionDivider = infoView.findViewById(R.id.info_bar2);
            TextView descriptionView = (TextView) infoView.findViewById(R.id.info);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionRow != null) descriptionRow.setVisibility(View.VISIBLE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(infoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.trackInfoScroll);
                    // The scroll offset is posted so it is applied after the description has been
                    // laid out, which restores the position saved in onSaveInstanceState.
                    if (scrollView != null) scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, infoScrollY);
                        }
                    });
                }
            } else {
                if (descriptionRow != null) descriptionRow.setVisibility(View.GONE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Starts fetching info for the pending item. Streams go through TrackInfoLoadTask
            // unless their URL is the last one that failed, in which case an empty result is shown
            // at once. Assets are read from the playlist folder, and other items through
            // HtmlLoadTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    if (isNotLastBad(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            public final void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            public final void onInfoFailed(String url) {
                                // Recording the URL makes the next request for this stream skip
                                // the network and show an empty result.
                                lastBadUrl = item.uri;
                                showTrackInfo(item, LoadResult.empty());
                            }
                        };

                        TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    } else showTrackInfo(item, LoadResult.empty());
                } else {
                    pendingItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        public final void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfo(item, result);
                        }

                        public final void onInfoFailed(String url) {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetDownloadTask task = new AssetDownloadTask(callback);
                        loadTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Prefixes the playlist folder when one is set. For example, folder
                            // "f" and uri "t.mp3" open "f/t.mp3", while an empty folder opens
                            // "t.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (mainHandler != null) mainHandler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.asset_open_error, item.uri));
                                }
                            });
                        }
                    } else {
                        HtmlLoadTask task = new HtmlLoadTask(callback);
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (mainHandler != null) mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The keys must match the ones onCreate reads. The description's scroll offset is read from
     * the live view only while the info dialog is showing, and otherwise the last stored value is
     * kept.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained for a configuration change. onPause clears the mark
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * whether the grant was given is re-checked directly. On success, the pending request
     * continues with the storage-permission step, and on refusal it is forgotten.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 map to sound types 1, 2 and 4, as in setSoundWithPermission. A grant
     * result of 0 is PERMISSION_GRANTED, and an empty result array, as when the request is
     * interrupted, sets nothing. The pending request is cleared whatever the code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) setSoundAs(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) setSoundAs(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) setSoundAs(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the row position and the group id is the action, as set up in
     * onCreateTrackContextMenu. An id of -1 goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Sound groups first get write-settings access where the API needs it. The flow then
            // continues to storage permission and finally to setSoundAs.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(1, position);
                    else requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(2, position);
                    else requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(3, position);
                    else requestWriteSettings(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = formatTrackLabel(audioItem);
                            String sendText = label.length() == 0 ? getString(R.string.listening_snippet, ThemeHelper.getAppName(this, defaultColor)) : label;
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", sendText);
                        } else Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    if (share != null) startActivity(share);
                }
                break;
            // Downloads go straight to the bound cache service, or are sent as a DOWNLOAD intent
            // with auto-play off when no cache service is connected. Streams and non-downloadable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                        if (audioCacheService != null) audioCacheService.downloadFile(audioItem.uri);
                        else {
                            Intent i = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                String category = getEventName();
                if (category != null) getActivityTitleForAnalytics();
                break;
            // Stop and pause only act when the row is the current track of the service's active
            // playlist, so the menu cannot stop some other playback.
            case 17:
                if (audioService != null) {
                    int audioPlayPosition = position;
                    boolean i = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioPlayPosition)) i = true;
                    if (i) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Shows the loading dialog, and its onPrepareDialog starts fetching this item's info.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item and plays it afterwards, through a PendingIntent that sends PLAY
            // with the row, playlist id and manager prefix. It also carries a second PendingIntent
            // that reloads the playlist from its JSON file. Each PendingIntent gets a fresh
            // request code from NotificationIds, because PendingIntents that differ only in extras
            // would otherwise be shared.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                        int notificationId = NotificationIds.next();
                        Playlist playlist = this.playlist;
                        int selectedTrack = position;
                        String title = audioItem.title;
                        Intent autoPlay = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", selectedTrack);
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (playlist != null) autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", playlist.id);
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53377_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        Intent loadIntent = Radio53377_PlaylistManager.createLoadIntent(this, "Radio53377_playlist.json");
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayPending = PendingIntent.getService(this, notificationId, autoPlay, 0);
                        if (autoPlayPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPending);
                            } else {
                                Intent i = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(i);
                            }
                            String eventName = getEventName();
                            if (eventName != null) getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) audioCacheService.deleteCached(audioItem.uri);
                        else {
                            Intent i = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            // Resets the row's saved progress to 0. If the row is the track the service is playing
            // from this playlist, playback is stopped first.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean wasActive = playlist.isSameAs(audioService.getPlaylist());
                    boolean changed = false;
                    if (wasActive && playlist.isCurrentIndex(position)) {
                        changed = true;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 16:
                if (audioService != null) {
                    int audioPlayPosition = position;
                    boolean i = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioPlayPosition)) i = true;
                    if (i) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Binds the service only when it is neither bound nor binding. Each receiver is registered
     * with the local broadcast manager only when its field is null, so repeated starts never
     * register twice. onStop unregisters them and nulls the fields.
     */
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            this.bindService(i, audioConnection, this.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes at once for the case where audioService is still held from an earlier
        // connection.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * stops the cache pass, unbinds and unregisters the receivers, and clears the cached views so
     * they are looked up again after a restart.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio53377_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        stopProgress();
    }

    /**
     * Cancels any info fetch so its callback does not post dialog work for a destroyed activity.
     */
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
     * Saves the scroll position on every pause, so refreshTrackList can restore it.
     */
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Builds the share label. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)". A track without a title uses its uri, or an empty string if it has none. The link uri
     * is appended after a space when the item has a link, and the result is always wrapped in the
     * listening snippet.
     */
    private String formatTrackLabel(AudioItem item) {
        String title = "";
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item != null && item.uri != null && item.uri.length() > 0) title = item.uri;
            return getString(R.string.listening_snippet, title);
        }
        title = item.title;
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
                if (hasAlbum) title += ", " + album;
                if (hasYear) title += ", " + year;
            } else if (hasAlbum) {
                title += album;
                if (hasYear) title += ", " + year;
            } else if (hasYear) title += year;
            title += ")";
        }
        if (item.hasLink()) {
            if (title.length() > 0) title += " ";
            title += item.uri;
        }
        return getString(R.string.listening_snippet, title);
    }

    private SeekBar seekBar;
    private TextView elapsedView;

    /**
     * The pause button appears only when the service is playing this playlist, and in every other
     * case the play button shows. The backward_button view is the pause control; 0 is VISIBLE and
     * 8 is GONE.
     */
    private void updatePlayButtons(boolean playing) {
        if (!playing || !isPlaylistActive()) playing = false;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.backward_button);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(0);
            else pauseButton.setVisibility(8);
        }
    }

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Fetch callbacks may run off the main thread, so all dialog work is posted to the main-thread
     * handler. There it closes the loading dialog, fills the info fields, resets the scroll and
     * shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        loadTask = null;
        pendingItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            public final void run() {
                removeDialog(3);
                setTrackInfo(audioItem, result);
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNotLastBad(audioItem.uri);
            }
        });
    }

    /**
     * The comparison with LoadResult.empty() is by reference. A real result appends the song title
     * after a blank line and builds a shoutcast block, one line per numeric field of the result,
     * each formatted through its own string. Artist, album and year are cleared, so their rows are
     * hidden.
     */
    private void setTrackInfo(AudioItem audioItem, LoadResult result) {
        String shoutcastText;
        if (result != null && result != LoadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            infoTitle = result.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + result.getSongTitle() : audioItem.title;
            shoutcastText = getString(result.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing);
            shoutcastText = shoutcastText + lineSep + getString(R.string.title_port_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            shoutcastText = shoutcastText + lineSep + getString(R.string.title_listen_url, Integer.valueOf(result.peakListeners));
            shoutcastText = shoutcastText + lineSep + getString(R.string.title_genre, Integer.valueOf(result.maxListeners));
            shoutcastText = shoutcastText + lineSep + getString(R.string.title_bitrate, Integer.valueOf(result.bitrate));
        } else {
            infoTitle = audioItem.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Null counts as already bad, so no fetch is started for it.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The text is kept in statusText as well, so it can be saved with the instance state and
     * compared when playback stops.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.status);
        if (titleView != null) titleView.setText(text);
    }

    private TextView titleView;

    private void setElapsedText(String text) {
        if (elapsedView == null) elapsedView = (TextView) findViewById(R.id.time);
        if (elapsedView != null) elapsedView.setText(text);

    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
    }

    /**
     * Requires mounted external storage and a valid row. Streams cannot be set as sounds, and the
     * ringtone type needs telephony. Everything else is handed to SetRingtoneService with the
     * item, the playlist folder and the type (1, 2 or 4).
     */
    private void setSoundAs(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, getString(R.string.ringtone_install_error, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
     * lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 derives the tint as the contrast colour of a theme colour. Any other value is used as the
     * tint directly. altTintColor blends that theme colour with the tint, and both stay unchanged
     * when the attribute does not resolve. The tint is applied with SRC_IN to the three buttons
     * and as the text colour of the status and time views.
     */
    private void applyColors(int i) {
        if (i == -1) {
            int pri = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (pri != 0) {
                int color = ThemeAttributes.getColor(this, pri);
                int c = ThemeAttributes.getContrastColor(color);
                tintColor = c;
            }
        } else tintColor = i;
        altTintColor = tintColor;
        int pri = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (pri != 0) {
            int color = ThemeAttributes.getColor(this, pri);
            int b = ThemeAttributes.blend(color, tintColor);
            altTintColor = b;
        }
        ImageView ib = (ImageView) findViewById(R.id.play_button);
        if (ib != null) ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView) findViewById(R.id.backward_button);
        if (ib != null) ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.status);
        if (tv != null) tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.time);
        if (tv != null) tv.setTextColor(tintColor);
        ib = (ImageView) findViewById(R.id.forward_button);
        if (ib != null) ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the playlist and persists it by enum name. Menu callers
     * pass no message, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Reuses a single Toast, so a quick series of messages replaces the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4, and any other value throws. Callers therefore map
     * request code 3 to 4 before calling.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int i = 0;
        switch (ringtoneType) {
            case 2:
                i = R.string.notification_description;
                break;
            case 1:
                i = R.string.ringtone_description;
                break;
            case 4:
                i = R.string.alarm_description;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(i);
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent is sent. The resulting PLAYLIST_SAVED broadcast is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.action.SAVE", null, this,
                Radio53377_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53377_playlist.json");
        Radio53377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The service's playlist is updated separately, because it may be a different object than
     * ours, for example when another screen's playlist is playing.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String toastMsg) {
        if (playlist != null) playlist.playOrder = playOrder;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playOrder = playOrder;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues the pending request from there.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev241078.app226431");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed according to
     * the manager's stored status. EXPANDED expands again, and SAVED reloads with the 24-hour
     * limit.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000);
        }
    }

    /**
     * Play restarts at the playlist's current index, or at 0 without a playlist. The clear and
     * shuffle ids step to the previous and next track through the service when this playlist is
     * active, and otherwise move the local index and redraw the list. The repeat id toggles the
     * play order, and loop cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
     * each step.
     */
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        switch (id) {
            case R.id.play_button:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    startService(i);
                    String category = getEventName();
                    if (category != null) getActivityTitleForAnalytics();
                }
                break;
            case R.id.backward_button:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.clear:
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle:
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat:
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                else setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
                break;
            case R.id.loop:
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
                }
                break;
        }
    }

}
