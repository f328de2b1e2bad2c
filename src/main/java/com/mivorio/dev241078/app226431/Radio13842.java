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

/**
 * Activity that is also the click listener for the footer buttons and the adapter's tap and
 * context-menu callback, so all list and footer input arrives here. Track indexes passed in are
 * positions in the playlist the adapter was given.
 */
public class Radio13842 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean debugMode = true;

    /**
     * Shared by every instance; isParentReachable asks it with the fixed key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Keys in the per-activity preferences file (getPreferences) written by savePlaybackState;
     * refreshPlaylistAdapter reads the list index back to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the separate getAppPreferences file; each holds an enum constant's name() as written
     * by setPlaylistMode and setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys paired between onSaveInstanceState and onCreate, so a recreated activity can
     * reopen the track-info dialog, keep a pending fetch and restore the menu and status state.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Extra names shared with the playback service: its broadcasts carry state, type, position,
     * now-playing text and error message under these, and play intents carry the track index and
     * player type.
     */
    private static final String EXTRA_PLAYER_STATE = "com.mivorio.dev241078.app226431.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226431.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226431.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226431.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING = "com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE";
    private static final String EXTRA_TITLE = "com.mivorio.dev241078.app226431.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226431.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app226431.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT";

    /**
     * Extras read by SetRingtoneService: the chosen AudioItem, the folder of the playlist it
     * belongs to and a RingtoneManager type constant.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER";

    /**
     * Actions handled by Radio13842_PlaylistManager; the FILENAME extra names the JSON file each
     * of the three operates on.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";

    /**
     * Used only when audioCacheService is not connected, to reach the cache service by intent
     * instead of by a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev241078.app226431.AudioCache.action.DELETE";

    /**
     * Broadcasts from the playback service, delivered through LocalBroadcastManager to
     * AudioServiceReceiver while the activity is started.
     */
    private static final String ACTION_AUDIO_STATE_CHANGED = "com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_AUDIO_POSITION_CHANGED = "com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev241078.app226431.broadcast.ERROR";

    /**
     * Broadcasts from SetRingtoneService, delivered to SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR";

    /**
     * Results of the manager's load, save and expand work, delivered to PlaylistManagerReceiver;
     * ERROR carries a PlaylistStatus name in a STATUS extra.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.broadcast.ERROR";

    /**
     * The file name goes with every load, save and expand request; the name below becomes the
     * built playlist's path.
     */
    private static final String PLAYLIST_FILENAME = "Radio13842_playlist.json";
    private static final String PLAYLIST_NAME = "Radio13842/radio_playlist_226431_241078_13842";

    /**
     * One day; loadPlaylist gets it as the maximum file age on a plain start, while onCreate
     * passes 0 when dialog state is being restored.
     */
    private static final long MAX_FILE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String DISPLAY_NAME = "Radio";
    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the
     * progress dialog is what starts a track-info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TASK_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // player type value the audio service uses for playlists
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Toolbar color last reported by onToolbarSwatchReady and used as the footer background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even while the view is missing so it survives
     * recreation and can be compared with the host-unreachable message.
     */
    private String statusText;
    /**
     * Playback service taken from the binder on connect; null before that and after onDestroy, so
     * each use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; while audioCacheService is null, cache actions fall back to
     * intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog: read from the live ScrollView on save, reapplied in
     * onPrepareDialog, and set to 0 by showTrackInfo for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog, filled by fillTrackInfo; a null or empty field hides
     * its whole row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu pick until showTrackInfo or
     * a cancel clears it, and saved so onCreate keeps the progress state across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by differsFromLastHtml with a stream's uri to decide whether the stream gets a
     * network fetch; volatile, so a write on one thread is visible to others, and saved across
     * recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager; it
     * chooses file loading over direct building in onCreate and gates reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the list and the service exist; onCreate clears it, and
     * refreshPlaylistAdapter and the service connection consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu exists or when refresh was removed,
     * in which case a spinner request waits in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu acts on
     * it, stopProgressIndicator clears it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should show its content; cleared by the dialog's OK button
     * and by cancel.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows; when the service holds the same list, the activity switches to
     * the service's object so both work on one instance.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView nowPlayingView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    /**
     * -1 means not chosen yet; onCreate fills in ThemeHelper's default, which is used to look up
     * the app name for share text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request carried across dialogs, the settings screen and the permission
     * prompt: type 1, 2 or 3 for ringtone, notification or alarm, plus the track index; -1 means
     * none, and each outcome resets both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated messages change its text instead of creating new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for footer icons and text, overwritten by applyThemeColor; the dark variant is a blend
     * against the theme color.
     */
    private int colorValue = -536870913;
    private int colorValueDark = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested keeps onStart from issuing another bindService while one is already in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Context-menu switches; the ringtone entry also needs telephony, and groups 2 and 3, labelled
     * notification and alarm, are gated by the cache and queue flags as written.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean queueMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps share as a toolbar action instead of removing it.
     */
    private boolean showToolbarAction = true;
    /**
     * Phase of the blink cycle, flipped on each progressBlinker tick.
     */
    private boolean progressToggle = false;
    /**
     * Created on the thread that constructs the activity, so the dialog work posted to it runs on
     * that thread's looper.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset once
     * playback is started or passed over.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the one the service holds as soon as the binding
     * completes, then starts any requested autoplay.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceRef.get() may return null, which the checks below tolerate; serviceBound
            // turns true anyway, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Shows position and buttons right away if the service is already playing this list.
            refreshPlayerUi();

            // A service paused on this list shows as a blinking elapsed time.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                pauseProgressBlinker();
            }

            if (playlist != null && audioService != null)
            {
                // Only a non-empty service playlist can be shared; an empty or missing one is
                // replaced by the activity's list below.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // For an equivalent list the activity adopts the service's object and gives it
                    // to the adapter, so the activity, the adapter and the service all work on one
                    // instance.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has nothing usable, so it takes the activity's list; autoresume
                    // is set off in both branches.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over the generic request, and
                // both flags are cleared so a later reconnect does not start playback again.
                // Example: AutoPlayTrack 4 plays index 4 and returns before the track-0 path.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Marks the binding gone so onStop does not call unbindService on a dead connection.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: on connect the service switches to the common audio_cache.dat file and is
     * then given this screen's own Radio13842_cache.dat name for mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio13842_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The loader depends on the service, so it is dropped with it.
            cacheLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time text while paused: each tick sets visibility from progressToggle and
     * then flips it, so starting from false the first tick hides the text and the next shows it.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is looked up lazily, so ticks before that lookup do nothing.
            if (nowPlayingView != null)
            {
                int visibility;
                if (progressToggle)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }

                nowPlayingView.setVisibility(visibility);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Polls the service's position once a second, writing it to the seek bar if present and to the
     * elapsed-time text. It reposts itself only while the service reports playing, so pausing or
     * stopping ends the loop with no extra call.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the text then falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setNowPlayingText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setNowPlayingText("0:00");
                    }

                    // The repost uses the seek bar as its handler when there is one, otherwise the
                    // text view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // No seek bar in the layout: only the text is updated.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setNowPlayingText(TimeFormatter.format(position));
                }
                else
                {
                    setNowPlayingText("0:00");
                }

                if (audioService.isPlaying())
                {
                    nowPlayingView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title, an optional parenthesised group of album,
     * artist and year joined by commas, then the link if the item has one, all passed through the
     * share_report format. Example: title Song, album A, year 1999 and no artist give Song (A,
     * 1999). An untitled item yields its uri alone, or an empty string, with no group or link; a
     * null item yields an empty string. The do-while(false) is a block that break can leave.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result = "";

        do
        {
            if (item == null)
                break;

            String trackTitle = item.title;
            String labelTitle;
            // Untitled item: fall back to the uri and skip the album, artist, year and link steps.
            if (trackTitle == null || trackTitle.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    labelTitle = item.uri;
                else
                    labelTitle = "";

                result = labelTitle;
                break;
            }

            labelTitle = trackTitle;

            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);

            // Commas go only between parts that are present, which is why each possible leading
            // part has its own branch.
            if (hasAlbum || hasArtist || hasYear)
            {
                labelTitle += " (";
                if (hasAlbum)
                {
                    labelTitle += trackAlbum;
                    if (hasArtist)
                    {
                        labelTitle += ", " + trackArtist;
                    }

                    if (hasYear)
                    {
                        labelTitle += ", " + trackYear;
                    }
                }
                else if (hasArtist)
                {
                    labelTitle += trackArtist;
                    if (hasYear)
                    {
                        labelTitle += ", " + trackYear;
                    }
                }
                else if (hasYear)
                {
                    labelTitle += trackYear;
                }

                labelTitle += ")";
            }

            // A space goes before the link only when there is already text, so the result never
            // starts with a blank.
            if (item.hasLink())
            {
                String shareUrl = item.uri;
                if (labelTitle.length() > 0)
                    labelTitle += " ";
                labelTitle += shareUrl;
            }

            result = labelTitle;
        } while (false);

        return getString(R.string.share_report, result);
    }

    /**
     * Continues a ringtone request for the track at index once write settings are allowed: stores
     * the pending type and index, then runs startSetRingtone at once, asks for storage permission,
     * or first shows a rationale dialog. The action value doubles as the permission request code,
     * so onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and
     * alarm.
     */
    private void requestRingtoneAccess(final int action, final int index)
    {
        permissionRequestType = action;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path waits for the user: OK asks for the permission with the stored
            // type, while Cancel, back or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.write_settings_rationale);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio13842.this, permissions, permissionRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, action);
            return;
        }

        // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm, and any
        // other value does nothing.
        switch (action)
        {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, this, Radio13842_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Completion callback of every info fetch. The pending task and item are cleared at once, so a
     * dialog cancel or state save after this point sees nothing in flight; the dialog work is
     * posted to mainHandler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem trackItem, final LoadResult result)
    {
        currentTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the fields are filled and showingTrackInfo set before
                    // showDialog, because onPrepareDialog reads both to populate the view; a new
                    // result starts scrolled to the top.
                    removeDialog(DIALOG_TASK_PROGRESS);

                    fillTrackInfo(trackItem, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Turns a fetch result into the dialog's text fields. With a real result the title gains the
     * result's song title after a blank line, and the stats block lists the result's listener
     * counts and bitrate through format resources; with a null or empty result only the item title
     * is used and the stats block is empty.
     */
    private void fillTrackInfo(AudioItem trackItem, LoadResult result)
    {
        String shoutcast;
        // LoadResult.empty() marks "no stream metadata", so it gets the same plain-title branch as
        // a null result.
        if (result != null && result != LoadResult.empty())
        {
            String lineBreak = System.getProperty("line.separator");

            // Example: item title Station and song title Track give Station, two line separators,
            // then Track; an empty song title leaves Station alone.
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = trackItem.title + lineBreak + lineBreak + result.getSongTitle();
            else
                trackInfoTitle = trackItem.title;

            // A stream status of 0 means the host has no source on air, so the text says it is
            // needed instead of reporting on it.
            shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_information : R.string.shoutcast_needed);
            // Each line formats result fields into a resource string, in the order current and
            // unique listeners, then peak, then max, then bitrate.
            shoutcast += lineBreak + getString(R.string.bitrate, result.currentListeners, result.uniqueListeners);
            shoutcast += lineBreak + getString(R.string.coding_stop_sequences, result.peakListeners);
            shoutcast += lineBreak + getString(R.string.number_of_metadata_messages, result.maxListeners);
            shoutcast += lineBreak + getString(R.string.metadata_length, result.bitrate);
        }
        else
        {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every fill, so onPrepareDialog hides those rows;
        // the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Applies a play order to the activity's list and to the service's list, which may be a
     * separate object, then persists the enum name in the app preferences with a synchronous
     * commit. The toast appears only for a non-empty message, so menu callers pass null to stay
     * silent.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String msgText)
    {
        if (playlist != null)
            playlist.playOrder = playOrder;

        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
            audioServicePlaylist.playOrder = playOrder;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_PLAYLIST_MODE, playOrder.name());
                prefsEditor.commit();
            }
        }

        if (msgText != null && msgText.length() > 0)
            showToast(msgText);
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, except that the service is updated through
     * its own setter rather than through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            showToast(statusMsg);
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause when updating is true and this activity's list is the one in the service, and
     * play otherwise, so a service playing a different list still shows play here. Buttons are
     * looked up lazily and a missing one is skipped.
     */
    private void updatePlaybackButtons(boolean updating)
    {
        boolean myPlaylist = updating && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.podcast_play_button);
        }
        if (playButton != null)
        {
            playButton.setVisibility(myPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.podcast_pause_button);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(myPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty key and an existing file at the path
     * the service gives for that key.
     */
    private boolean cachedFileExists(String key)
    {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.cachePath(key)).exists();
    }

    /**
     * A null url counts as not different, so a stream item without a uri takes the empty-result
     * path in onPrepareDialog.
     */
    private boolean differsFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Records the pending ringtone request and offers the system screen that grants this package
     * write-settings access; onActivityResult resumes through requestRingtoneAccess if access was
     * granted, while Cancel or dismissal drops the request.
     */
    private void showWriteSettingsDialog(final int action, final int index)
    {
        permissionRequestType = action;
        permissionTrackIndex = index;

        String message = getString(R.string.can_write_settings);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Reconciles a newly delivered list p with the service. If the service holds a different
     * object that is not the same list as p, nothing changes. Otherwise p's current index is
     * mapped onto the service's current item and p takes the service's player state before the
     * service is given p; with no service playlist, p is handed over as is.
     */
    private void applyPlaylist(Playlist p)
    {
        if (audioService == null || p == null)
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
        {
            Playlist.ensureInitialized();
            // When the service's list equals the activity's current list, index mapping is skipped
            // and only the player state is copied.
            if (!audioServicePlaylist.equals((Object) playlist))
            {
                if (!audioServicePlaylist.isSameAs(p))
                    return;

                int index = audioServicePlaylist.getCurrentIndex();
                // The service's index is kept only if it still points at the item the service is
                // playing; otherwise the item is searched in p, first as an object and then by
                // uri. Example: the service plays X at its index 2 and p holds X at index 5, so
                // p's current index becomes 5.
                if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = p.indexOf(item);
                        // fall back to the url when the item itself is not found
                        if (index == -1)
                        {
                            index = p.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // A miss leaves index at -1, which isValidIndex rejects, so p keeps its own
                // current index.
                if (p.isValidIndex(index))
                {
                    p.setCurrentIndex(index);
                }
            }

            p.playerState = audioService.getState();
        }

        audioService.setPlaylist(p);
        audioService.playerType = PLAYER_TYPE_PLAYLIST;
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use with empty text, and
     * its text is swapped on each call.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Derives the footer tint and applies it to the play, pause and next icons and to the status
     * and elapsed-time text. A color of -1 means taking the contrast color of a theme attribute;
     * if that attribute does not resolve, the previous colorValue stays. The dark variant blends
     * that theme color with the tint, or equals the tint when the attribute is missing.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int attr = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (attr != 0)
            {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attr));
                colorValue = color;
            }
        }
        else
        {
            colorValue = color;
        }

        colorValueDark = colorValue;
        int attr = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (attr != 0)
        {
            colorValueDark = ThemeAttributes.blend(ThemeAttributes.getColor(this, attr), colorValue);
        }

        ImageView v = (ImageView) findViewById(R.id.podcast_play_button);
        if (v != null)
        {
            v.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.podcast_pause_button);
        if (v != null)
        {
            v.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.podcast_status_text);
        if (tv != null)
        {
            tv.setTextColor(colorValue);
        }
        tv = (TextView) findViewById(R.id.podcast_progress_text);
        if (tv != null)
        {
            tv.setTextColor(colorValue);
        }
        v = (ImageView) findViewById(R.id.podcast_next_button);
        if (v != null)
        {
            v.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and then hands a set-ringtone job to SetRingtoneService. The checks run in order:
     * external storage mounted, a playlist present, a valid item at index, not a stream, and for
     * the ringtone type only, a phone service; each failure shows a long toast and returns.
     * Notification and alarm types skip the telephony check.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean haveStorage = Environment.MEDIA_MOUNTED.equals(state);
        if (!haveStorage)
        {
            Toast toast = Toast.makeText(this, getString(R.string.could_not_set_ringtone_external,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null)
        {
            Toast toast = Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item == null)
        {
            Toast toast = Toast.makeText(this, R.string.invalid_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        boolean isStream = item.trackType.isStream();
        if (isStream)
        {
            Toast toast = Toast.makeText(this, getString(R.string.stream_cannot_be_used,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        boolean haveTelephony = hasPhoneService();
        if (!haveTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast toast = Toast.makeText(this, R.string.no_piano_service, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        // The service gets the whole item plus the playlist folder, so it can locate the audio
        // file itself.
        serviceIntent.putExtra(EXTRA_AUDIO_ITEM, item);
        serviceIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        serviceIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Writes the elapsed-time text, looking the view up once and caching it; onStop does not clear
     * this cache.
     */
    private void setNowPlayingText(String text)
    {
        if (nowPlayingView == null)
        {
            nowPlayingView = (TextView) findViewById(R.id.podcast_progress_text);
        }
        if (nowPlayingView != null)
        {
            nowPlayingView.setText(text);
        }
    }

    /**
     * Makes index current in the activity's list, gives that list to the service and sends a play
     * intent carrying the index. The item is read through the adapter, so nothing happens before
     * an adapter exists, when the index yields no item, or while the service is not connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(startIntent);

            // Clearing the cached status view makes refreshPlayerUi rewrite the status with the
            // service's now-playing text.
            statusView = null;
            // If the binding has dropped, the play intent also serves to bind again;
            // onServiceConnected then refreshes the UI, so this call returns early.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(startIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Stores the text in statusText first, so it is kept even while the view is missing, then
     * writes it to the lazily looked-up status view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.podcast_status_text);
        }
        if (statusView != null)
            statusView.setText(text);
    }

    /**
     * OFF; also forced onto every playlist the manager delivers.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, so callers must pass ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone_type_name;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_type_name;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_type_name;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    /**
     * Lower-cased display name plus a suffix: Radio gives radio_event.
     */
    private static String getEventName()
    {
        return DISPLAY_NAME.toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the manager service. The
     * template list goes through the manager's static slot before the intent is sent, because the
     * intent carries only resource ids and the file name; SAVE_AFTER_EXPANDING asks for the result
     * to be written to the JSON file. The spinner started at the end is stopped by
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio13842_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio13842_PlaylistManager.setCurrentPlaylist(builder.build());

        expanderIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.podcast_files);
        expanderIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.podcast_titles);
        expanderIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
        expanderIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.rss_files);
        expanderIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expanderIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        syncProgressMenu();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use and swapping
     * its data afterward, then restores the saved scroll position and handles any pending
     * autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio13842_playlist_item));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the first row when nothing was saved.
            int scrollItem = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollItem);
            }
        }

        // Autoplay fires only if the service is stopped, or paused on some other list; a service
        // paused on this list is left alone. Example: AutoPlayTrack 3 with the service paused on
        // this list plays nothing but still clears autoPlayTrack.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // No explicit track and no generic request: there is nothing to consume, so the
                // flag stays as it is.
                if (!autoPlayPending)
                    return;

                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-level preferences under a fixed name, distinct from the per-activity file behind
     * getPreferences; they hold the play order and repeat mode.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode()
    {
        Playlist.PlayOrder playOrder = null;
        if (playOrder == null)
        {
            if (playlist != null)
            {
                return playlist.playOrder;
            }
            if (audioService != null)
            {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, in the per-activity preferences. Nothing is written without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null)
                    {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that is the same as this activity's; most playback
     * handlers do nothing unless this holds.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the text visible, since stopping mid-cycle could leave it hidden.
     */
    private void resetProgressBlinker()
    {
        if (progressBlinker != null && nowPlayingView != null)
        {
            progressBlinker.stop();
            nowPlayingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 there is no runtime grant for this, so the check passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner now if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void syncProgressMenu()
    {
        boolean indicateProgress = false;
        if (refreshMenuItem != null)
        {
            ActionProgressHelper.showProgress(refreshMenuItem);
        }
        else
        {
            indicateProgress = true;
        }

        startProgressWhenReady = indicateProgress;
    }

    /**
     * Zeroes the seek bar, looking it up again since onStop clears the cached reference, and
     * resets the text to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.player_seek_bar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setNowPlayingText("0:00");
    }

    /**
     * Hides the spinner and drops any deferred request, so a later menu build does not restart it.
     */
    private void stopProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pulls the service's state into the footer, and does nothing unless this list is the one in
     * the service. While the service is active, the status is rewritten only when the status view
     * is not cached, and the position poll is restarted; removeCallbacks first keeps a second poll
     * loop from starting. An inactive service shows 0:00.
     */
    private void refreshPlayerUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                if (statusView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setNowPlayingText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && nowPlayingView != null)
                {
                    nowPlayingView.removeCallbacks(progressUpdater);
                    nowPlayingView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setNowPlayingText("0:00");
            }

            // Buttons follow isPlaying, so a paused service shows play.
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static slot, then requests a save to the
     * JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE, null, this, Radio13842_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio13842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the elapsed time, used to mark a paused state.
     */
    private void pauseProgressBlinker()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Negative indexes, such as a position that is no longer in the list, are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id is the
     * action, which is how onContextItemSelected recovers both. The info entry needs a non-null
     * item, the ringtone entry also needs a phone service, and share appears whenever
     * shareMenuEnabled holds.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.menu_item_show_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.item_with_unknown_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.menu_item_set_ringtone);
            }

            if (cacheMenuEnabled)
            {
                menu.add(2, index, 0, R.string.menu_item_set_notification);
            }

            if (queueMenuEnabled)
            {
                menu.add(3, index, 0, R.string.menu_item_set_alarm);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.menu_item_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_activity_audio);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.public_helper_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the fixed material key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write-settings screen: with access granted and a request pending, the flow
     * continues into the storage-permission step; without access the pending request is dropped.
     * Every request code then goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    requestRingtoneAccess(permissionRequestType, permissionTrackIndex);
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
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
     * Footer and control clicks; playback actions are sent to the service as intents built from
     * the action names it provides, and the play, pause and next buttons do nothing while the
     * service is not connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.podcast_play_button)
        {
            // Play gives the activity's list to the service and starts it at the list's current
            // index, or 0 without a list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.podcast_pause_button)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.podcast_next_button)
        {
            // The next button sends the service's stop action, the same as the next-button menu
            // item.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.clear)
        {
            // With this playlist playing the button goes back a track in the service; otherwise
            // it moves the list's own current track back.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.shuffle)
        {
            // Mirrors the clear button in the forward direction: next in the service while this
            // list plays, otherwise advance the list's own current track and redraw.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat)
        {
            // Toggles play order: sequential becomes shuffle, and any other order becomes
            // sequential, each with a toast.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                return;
            }

            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
        }
        else if (id == R.id.loop)
        {
            // Cycles repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
            // the cycle starts from the default OFF.
            switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode())
            {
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
     * Dispatches a context-menu choice, with the group id as the action and the item id as the
     * track index; an id of -1 and unknown groups go to super, and every handled group returns
     * true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 starts the track-info flow: recording the item and showing the progress dialog
        // is enough, because onPrepareDialog starts the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.trackType.isStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_TASK_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 first need write-settings access, through the system screen if it is
            // missing, and then storage permission inside requestRingtoneAccess.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(1, index);
                        return true;
                    }
                    showWriteSettingsDialog(1, index);
                    return true;
                }
                return true;

            case 2:
                if (cacheMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(2, index);
                        return true;
                    }
                    showWriteSettingsDialog(2, index);
                    return true;
                }
                return true;

            case 3:
                if (queueMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAccess(3, index);
                        return true;
                    }
                    showWriteSettingsDialog(3, index);
                    return true;
                }
                return true;

            // Share sends the item's label as plain text through ACTION_SEND; text built from the
            // app name replaces an empty label.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.share_report, ThemeHelper.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.invalid_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;

            // Group 11 downloads a non-stream item and plays it afterward: the play intent, naming
            // this list by id and manager prefix, is wrapped in a PendingIntent handed to the
            // cache service as its autoplay intent, together with a second PendingIntent that
            // reloads the playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream())
                    {
                        // Fresh request codes keep these PendingIntents apart from earlier ones
                        // that differ only in extras, which PendingIntent matching ignores.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio13842_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }

                        Intent loadIntent = Radio13842_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent no download starts and an error toast appears.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly; otherwise the same request
                        // goes by intent, with the autoplay flag and intent as extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Group 12 is the same download without autoplay.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Group 13 cancels a download and needs a connected cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 pause or stop, but only when the chosen track is the current one of
            // this list in the service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Group 18 resets the track's saved progress to 0, stopping playback first when it is
            // the current track in the service; the list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean done = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        done = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        done = true;
                    }

                    if (done)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached file, by direct call or by intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the footer, the list view and the theme color, restores saved dialog and menu state,
     * reads autoplay extras on a fresh start, then gets a playlist from the manager or builds it
     * at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_activity_audio);

        // Inflates the footer layout in place of its stub; the buttons below are looked up only
        // after this.
        ViewStub footer = (ViewStub) findViewById(R.id.podcast_footer_container);
        if (footer != null)
        {
            footer.setLayoutResource(R.layout.podcast_footer);
            footer.setInflatedId(View.NO_ID);
            if (footer.inflate() == null)
            {
                footer.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.podcast_play_button);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.podcast_pause_button);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (nextButton == null)
        {
            nextButton = (ImageButton) findViewById(R.id.podcast_next_button);
        }
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.podcast_list_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default theme color is filled in only while none is set.
        if (themeColor == -1)
            themeColor = ThemeHelper.getDefaultColor(this);

        boolean keepProgress;

        // keepProgress records that a dialog was showing or a fetch was pending, which later makes
        // the load pass 0 instead of the one-day age.
        if (savedInstanceState != null)
        {
            keepProgress = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = keepProgress;

            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
            {
                keepProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restored status text is written back to the view at once.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            keepProgress = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not repeat an autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic autoplay request starts cleared on every creation.
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its file and the result
        // arrives by broadcast; otherwise the list is built directly from the four resource arrays
        // and shown at once.
        if (!Radio13842_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.rss_files, R.array.podcast_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !keepProgress ? MAX_FILE_AGE_MILLISECS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_NAME;
                builder = builder.loadResources(this, R.array.podcast_files, R.array.podcast_titles, R.array.descriptions, R.array.rss_files);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, so its broadcast will deliver the list; the expandable
            // flags are worked out only on a fresh start, since a restore already set them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.rss_files, R.array.podcast_files);
            }

            // A running expansion shows the spinner, deferred until the menu exists.
            if (Radio13842_PlaylistManager.isExpanding(this))
            {
                syncProgressMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the tint from the theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_information)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or cancel ends the showing state, so the dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

            case DIALOG_TASK_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_information));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item; with no task yet, the cancel just dismisses the dialog.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_TASK_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, keeps share as a toolbar action or removes it, and keeps refresh only
     * when needRefreshAction holds, starting a deferred spinner on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        if (showToolbarAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                syncProgressMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_container));
    }

    /**
     * Stops any info fetch and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow choices; anything not marked done is passed to super, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done;

        switch (item.getItemId())
        {
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // Refresh saves the scroll and player state, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            // Repeat-mode items need a playlist; without one they go to super.
            case R.id.repeat_mode_all_tracks:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                    break;
                }
                done = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                    break;
                }
                done = false;
                break;

            case R.id.repeat_mode_one_track:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                    break;
                }
                done = false;
                break;

            // Share text prefers what the service is playing, unless it is the host-unreachable
            // message, with the current item's link appended; an inactive service falls back to
            // the list's current item, and with neither the app name is shared.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.condition_host_unreachable)))
                    {
                        nowPlaying = getString(R.string.share_report, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildTrackLabel(playlist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.share_report, ThemeHelper.getAppName(this, themeColor)) : nowPlaying;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                done = true;
                break;
            }

            // Play-order changes are applied silently, and the item still goes on to super.
            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                done = false;
                break;

            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                done = false;
                break;

            case R.id.podcast_next_button:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            default:
                done = false;
                break;
        }

        if (!done)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Saves scroll and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before each show. The info dialog shows a row, with its label
     * and divider, only for a non-empty field. The progress dialog starts the fetch for
     * gettingTrackInfo, choosing the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Content is written only while showingTrackInfo holds, which showTrackInfo or a
            // restore sets.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.track_title);
                if (trackInfoTitleText != null)
                {
                    // A null or empty title shows the no_title text.
                    trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.no_title));
                }

                View artistTextLabel = trackInfoView.findViewById(R.id.track_artist_label);
                View artistTextDivider = trackInfoView.findViewById(R.id.track_artist_divider);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.track_artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistTextLabel != null)
                        artistTextLabel.setVisibility(View.VISIBLE);
                    if (artistTextDivider != null)
                        artistTextDivider.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextLabel != null)
                        artistTextLabel.setVisibility(View.GONE);
                    if (artistTextDivider != null)
                        artistTextDivider.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumTextLabel = trackInfoView.findViewById(R.id.track_album_label);
                View albumTextDivider = trackInfoView.findViewById(R.id.track_album_divider);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.track_album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumTextLabel != null)
                        albumTextLabel.setVisibility(View.VISIBLE);
                    if (albumTextDivider != null)
                        albumTextDivider.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextLabel != null)
                        albumTextLabel.setVisibility(View.GONE);
                    if (albumTextDivider != null)
                        albumTextDivider.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearTextLabel = trackInfoView.findViewById(R.id.track_year_label);
                View yearTextDivider = trackInfoView.findViewById(R.id.track_year_divider);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.track_year);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearTextLabel != null)
                        yearTextLabel.setVisibility(View.VISIBLE);
                    if (yearTextDivider != null)
                        yearTextDivider.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextLabel != null)
                        yearTextLabel.setVisibility(View.GONE);
                    if (yearTextDivider != null)
                        yearTextDivider.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastTextLabel = trackInfoView.findViewById(R.id.track_shoutcast_label);
                View shoutcastTextDivider = trackInfoView.findViewById(R.id.track_shoutcast_divider);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.track_shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastTextLabel != null)
                        shoutcastTextLabel.setVisibility(View.VISIBLE);
                    if (shoutcastTextDivider != null)
                        shoutcastTextDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextLabel != null)
                        shoutcastTextLabel.setVisibility(View.GONE);
                    if (shoutcastTextDivider != null)
                        shoutcastTextDivider.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionTextLabel = trackInfoView.findViewById(R.id.description_label);
                View descriptionTextDivider = trackInfoView.findViewById(R.id.description_divider);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionTextLabel != null)
                        descriptionTextLabel.setVisibility(View.VISIBLE);
                    if (descriptionTextDivider != null)
                        descriptionTextDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is posted rather than applied directly, so it
                        // runs after the current pass has set the text; it is only restored when
                        // there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.info_scroll_view);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionTextLabel != null)
                        descriptionTextLabel.setVisibility(View.GONE);
                    if (descriptionTextDivider != null)
                        descriptionTextDivider.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TASK_PROGRESS)
        {
            // Streams go to TrackInfoLoadTask only when their uri differs from lastBad7Html, and
            // otherwise get an empty result at once; assets get an AssetDownloadTask over an
            // opened file descriptor; any other item gets an HtmlLoadTask on its uri. Each task
            // reports to showTrackInfo.
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                if (item.trackType.isStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                gettingTrackInfo = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result)
                    {
                        showTrackInfo(item, result);
                    }
                };
                // An asset that cannot be opened ends the fetch quietly: task and item are cleared
                // and the progress dialog is removed.
                if (item.isAsset())
                {
                    AssetDownloadTask task = new AssetDownloadTask(callback);
                    currentTask = task;
                    try
                    {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty
                        // folder opens a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ioException)
                    {
                        ioException.printStackTrace();

                        currentTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TASK_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }

                HtmlLoadTask task = new HtmlLoadTask(callback);
                currentTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // No item to fetch: the progress dialog is removed in a post rather than from inside
            // this prepare call.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TASK_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone action from requestRingtoneAccess and the track index comes
     * from the stored field; a grant for 1, 2 or 3 sets the matching type. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist, rereads the manager's recorded status when the activity comes
     * back: EXPANDED triggers a new expansion and SAVED a reload with the one-day age, while other
     * statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBannerHelper.reset();

            PlaylistStatus status = Radio13842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_FILE_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that a configuration-change retain is in progress before deferring to super.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog fields, the pending fetch item, the menu flags and the status text,
     * each read back in onCreate. The scroll offset is read from the live view only while the
     * dialog is showing; otherwise no scroll key is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.info_scroll_view);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_ACTION, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service once per start and registers the three local receivers, each
     * guarded so a second onStart without onStop does not register twice, then shows the current
     * playback state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The bind uses the service's START action with the playlist player type.
            Intent bindIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
            bindService(bindIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_AUDIO_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_AUDIO_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache reconciliation, unbinds if bound, and unregisters and drops each receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio13842_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Clearing these makes the next refresh look them up again, and a null statusView also
        // makes refreshPlayerUi rewrite the status text.
        statusView = null;
        seekBar = null;

        stopProgressIndicator();
    }

    /**
     * Applies toolbar-derived colors: the footer background takes toolbarColor unless it is -1,
     * and the footer tint is derived from colorPrimary.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorPrimary)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.podcast_footer_container);
            if (ll != null)
            {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(colorPrimary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.material_activity_podcast);
    }

    /**
     * Registered in onStart for the ringtone result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the activity's list, is
     * reconciled with the service and shown; a missing file leads to expansion; an ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Evaluated before the list is replaced: the service should take the new list only
                // if it had none or held the old equivalent list. Example: a service playing a
                // different list gives false, so that playback is left alone.
                boolean autoReplace = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The delivered list gets the default repeat mode and the current play order,
                // overriding what it carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loaded = Radio13842_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    applyPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (autoReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        pauseProgressBlinker();
                    }
                }
                return;
            }

            // No usable file: rebuild from resources.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same handling as LOADED without the save, the UI refresh or the blink check; the
            // expansion spinner is stopped in every case.
            if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                boolean autoReplace = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loaded = Radio13842_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    applyPlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (autoReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                stopProgressIndicator();
                return;
            }

            // The status is read only for ERROR; PlaylistStatus.valueOf throws
            // IllegalArgumentException for a name it does not know.
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            return;

                        default:
                            return;
                    }
                }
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

    /**
     * Mirrors playback broadcasts into the footer, but ignores all of them unless this activity's
     * list is the one in the service. State changes redraw the list afterward so the rows reflect
     * the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if (ACTION_AUDIO_STATE_CHANGED.equals(action))
            {
                String encoded = intent.getStringExtra(EXTRA_PLAYER_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(encoded))
                {
                    // Preparing: show the upcoming title, switch to pause, stop blinking and start
                    // from 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        resetProgressBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setNowPlayingText("0:00");
                        break;

                    // Stopped: reset progress and show play; the status is cleared unless it is
                    // the host-unreachable message, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        resetProgressBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.condition_host_unreachable)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlaybackButtons(true);
                        resetProgressBlinker();
                        break;

                    // Paused: show play and blink the elapsed time.
                    case Paused:
                        updatePlaybackButtons(false);
                        pauseProgressBlinker();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates go to the seek bar if present and to the text, with 0 when the
            // extra is missing.
            if (ACTION_AUDIO_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setNowPlayingText(TimeFormatter.format(seekPosition));
                    return;
                }

                int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                setNowPlayingText(TimeFormatter.format(seekPosition));
                return;
            }

            // An empty or missing now-playing text means the host was not reached, and the status
            // says so. A non-empty text is blanked while the service is stopped, unless the status
            // already shows the unreachable message.
            if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String s = intent.getStringExtra(EXTRA_NOW_PLAYING);
                if (s != null && s.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.condition_host_unreachable)))
                    {
                        s = "";
                    }
                }
                else
                {
                    s = getString(R.string.condition_host_unreachable);
                }

                setTrackTitle(s);
                return;
            }

            // Error broadcasts replace the status with their message when one is present.
            if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_AUDIO_ERROR.equals(action))
            {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with files
     * on disk and with the service's playback, returning whether anything changed so onPostExecute
     * redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio13842 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // onWifi comes from isStorageReadable and connected from isDownloadAllowed; with
                // onWifi false every cached record is treated as missing its file.
                boolean onWifi = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When this list is not in the service, the current item is AudioItem.empty(),
                    // so no row matches it.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudio = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean equalToCurrentAudio = item.isSameAs(currentAudio);

                        // For a downloaded record: a cached flag without a readable file is
                        // cleared, and a DOWNLOADED record is flagged cached when its file exists
                        // and otherwise reset to NONE. Example: DOWNLOADED with the file gone
                        // becomes NONE.
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED record starts downloading when allowed and the item is
                            // downloadable and not a stream; a record still marked PLAYING or
                            // STREAMING that is not the current track is set to STOPPED.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.trackType.isStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !equalToCurrentAudio))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched otherwise.
                        if (playlistPlaying && equalToCurrentAudio)
                        {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying())
                            {
                                playState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(uri, playState);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playback states are touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setCached(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to fit the raw AsyncTask's Object result.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object uiResult)
        {
            Boolean result = (Boolean) uiResult;
            // Redraw only for an uncancelled pass that changed something.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
