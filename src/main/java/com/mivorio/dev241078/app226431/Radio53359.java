/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents. Loading, expanding
 * and saving go through Radio53359_PlaylistManager, which takes and returns playlists through its
 * static current-playlist slot and reports back by local broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns playback broadcasts into title, time, button and list
 * updates, but only while isPlaybackActive finds the service holding this screen's playlist.
 * onStart binds the service and registers the receivers, and onStop undoes both. Play order and
 * list position are kept in shared preferences. Context-menu entries lead to ringtone setting,
 * sharing, the track info dialogs and cache downloads, with permission steps carried across
 * callbacks in pendingRequestCode and pendingTrackIndex.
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
 * Registers itself as click listener for the playback buttons and, through PlaylistAdapter, as the
 * row click and row context-menu listener, so all three kinds of input arrive at methods of this
 * class.
 */
public class Radio53359 extends MivorioActivity implements   View.OnClickListener,PlaylistAdapter.OnTrackClickListener,PlaylistAdapter.OnTrackContextMenuListener
{
   /**
    * Dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog once and
    * onPrepareDialog fills it on every show. They share values with the request codes below, but
    * the two sets are never compared with each other.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_WEB_PROGRESS = 3;
   /**
    * Request codes for the storage permission request. requestRingtonePermission and
    * onRequestPermissionsResult each map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
    * or TYPE_ALARM, and pendingRequestCode holds them while a request is in flight.
    */
   private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
   private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
   private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;
   /**
    * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
    * onActivityResult matches it before resuming the pending ringtone request.
    */
   private static final int MY_PERMISSIONS_REQUEST_ROTATION = 50;
   private static boolean enabled = true;
   /**
    * Static, so every instance shares it; isParentReachable passes it this activity and a fixed
    * key.
    */
   private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
   /**
    * Set from the status bar color in onToolbarSwatchReady and painted onto the playback layout
    * background.
    */
   private int toolbarColor;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Tracks the cache service connection; cacheConnection sets it on connect and clears it on
    * disconnect.
    */
   private boolean cacheBound;
   private CacheLoader serviceBindingTask;
   /**
    * Cancelled and dropped in onStop so a finished sync does not touch the list of a stopped
    * screen.
    */
   private Radio53359.CacheSyncTask syncTask;
   /**
    * True while the track info dialog is meant to be on screen. It is saved in instance state, and
    * the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * The trackInfo fields hold the dialog's text as filled by fillTrackInfo. They are saved and
    * restored with the instance state so onPrepareDialog can refill a rebuilt dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog, read from its scroll view when state is saved and
    * reapplied after the description is laid out.
    */
   int trackInfoScrollY;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_selection string when playback stops.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on every tick; its value picks whether the time label is shown
     * or hidden on the next tick.
     */
    private boolean titleBlinking;
    /**
     * Looked up lazily by setTimeText; onStop clears titleView and progressBar but keeps this
     * reference.
     */
    private TextView timeView;
    private ImageButton previousButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the first track starts once both the playlist and the service are ready, in
     * onServiceConnected or refreshAdapter, whichever sees both first.
     */
    private boolean autoPlayPending;
    private TextView titleView;
    private ImageButton playButton;
    private SeekBar progressBar;
    private ImageButton nextButton;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager. When false, onCreate builds the playlist directly and nothing is loaded or saved
     * through the manager.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, or when the refresh item is removed;
     * startRefreshProgress then defers the spinner through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner, honoured by onCreateOptionsMenu once the menu
     * item exists.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Service instance taken from the binder; null until the first connection and cleared in
     * onDestroy. onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Track whose info is being loaded for the progress dialog. It is saved as a parcelable, and
     * its presence after a restore counts as an open info dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader feeding the track info dialog, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last stream whose info load returned null. isNewTrackHtml refuses that URI, so a
     * failed stream is not fetched again; volatile because loader callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves the theme's default color; used to pick the app name for share
     * text.
     */
    int defaultColor;
    /**
     * The playlist shown by the adapter. It may be swapped for the service's own instance when
     * both describe the same playlist, so both sides then share one current index.
     */
    private Playlist playlist;
    /**
     * Gates the share entry in the row context menu and its handling in onContextItemSelected.
     */
    private boolean canShareTrack;
    private boolean shareMenuVisible;
    /**
     * Bound cache service, set by cacheConnection. When it is null, download and delete requests
     * fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Sets every default and builds the two service connections, the blink controller and the
     * progress runnable here, so they exist before onCreate and onStart need them.
     */
    public Radio53359() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        // Both accent colors start at the same fixed value until setColor replaces them during
        // onCreate.
        this.accentColor = -536870913;
        this.accentColorDark = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = false;
        this.canSetNotification = false;
        this.canSetAlarm = false;
        this.canShareTrack = true;
        this.shareMenuVisible = true;
        this.titleBlinking = false;
        this.handler = new Handler();
        // -1 until onCreate reads the display rotation.
        this.rotation = -1;
        // -1 means no autoplay request; onCreate reads a value from the launching intent, and
        // whichever of onServiceConnected or refreshAdapter consumes it resets it to -1.
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            // Stores the service and refreshes the controls first, then reconciles the service's
            // playlist with the local one and finally handles any pending autoplay.
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // The binder holds the service through serviceRef; later code still checks
                // audioService for null before each use.
                Radio53359.this.audioService = (AudioService)binder.serviceRef.get();
                Radio53359.this.serviceBound = true;
                Radio53359.this.updatePlaybackUi();
                // Blinking marks the paused state: a paused session on this playlist found at bind
                // time blinks its time label.
                if(Radio53359.this.audioService != null && Radio53359.this.isPlaybackActive() && Radio53359.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio53359.this.stopBlinking();
                }

                // Reconciliation needs a local playlist; when it is still loading,
                // PlaylistManagerReceiver performs the handoff after the load finishes.
                if(Radio53359.this.playlist != null && Radio53359.this.audioService != null) {
                    Playlist servicePlaylist = Radio53359.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives the local playlist. A
                    // service already holding a different non-empty playlist is left as it is.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When both describe the same playlist, the service's instance replaces
                        // the local one and the adapter is pointed at it, so the list shows the
                        // service's current index and state.
                        if(Radio53359.this.playlist.isSameAs(servicePlaylist)) {
                            Radio53359.this.playlist = servicePlaylist;
                            // playerType is set to 3 at every point where this class hands a
                            // playlist to the service.
                            Radio53359.this.audioService.playerType = 3;
                            Radio53359.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio53359.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio53359.this.audioService.setPlaylist(Radio53359.this.playlist);
                        Radio53359.this.audioService.playerType = 3;
                        Radio53359.this.audioService.setAutoResume(false);
                    }

                    // A track named by the launching intent takes priority over autoPlayPending.
                    // Both flags are cleared before returning, so neither fires again on a later
                    // reconnect.
                    if(Radio53359.this.autoPlayTrack >= 0) {
                        Radio53359.this.playTrack(Radio53359.this.autoPlayTrack);
                        Radio53359.this.autoPlayTrack = -1;
                        Radio53359.this.autoPlayPending = false;
                        return;
                    }

                    if(Radio53359.this.autoPlayPending) {
                        Radio53359.this.playTrack(0);
                        Radio53359.this.autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            public final void onServiceDisconnected(ComponentName name) {
                Radio53359.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // On connect the cache service first switches to the shared cache file and then merges
            // this screen's cache file into it.
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio53359_cache.dat");
            }

            // Dropping serviceBindingTask with the connection means a later bind starts from
            // scratch.
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                serviceBindingTask = null;
            }
        };
        // Each tick toggles the time label: when titleBlinking is false it becomes View.INVISIBLE
        // (4), when true View.VISIBLE (0), and then the flag flips. No tick does anything while
        // timeView is null.
        this.blinkTask = new BlinkController(new Runnable() {
            public final void run() {
                if(Radio53359.this.timeView != null) {
                    TextView textview = Radio53359.this.timeView;
                    boolean flag = Radio53359.this.titleBlinking;
                    byte byte0 = 0;
                    if(!flag) {
                        byte0 = 4;
                    }
                    textview.setVisibility(byte0);
                    titleBlinking = !titleBlinking;
                }
            }
        });

        // Refreshes the seek bar and time label from the service position, where -1 means no
        // position and shows 0:00. While the service is playing it posts itself again one second
        // later, through the seek bar when one exists and otherwise through the time label.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if(audioService != null) {
                    int i = audioService.getPosition();
                    if(progressBar != null) {
                        if(i != -1) {
                            progressBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            // A -1 position goes to the seek bar unchanged; ProgressBar clamps
                            // progress into its range, so the bar shows its start.
                            progressBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        // The chain ends by itself once playback stops; updatePlaybackUi and
                        // onServiceConnected start it again.
                        if(audioService.isPlaying()) {
                            progressBar.postDelayed(Radio53359.this.progressUpdater, 1000L);
                        }
                    } else {
                        if(i != -1) {
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            setTimeText("0:00");
                        }
                        if(audioService.isPlaying()) {
                            timeView.postDelayed(Radio53359.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item and wraps it in the listening_snippet string. A titled item
     * becomes "title (details)", and downloadable items add their URI. An item without a title
     * gives its URI, and a null item gives an empty string, which is still formatted into the
     * snippet.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details in parentheses appear only when at least one of artist, album or year is
                // non-empty. For example, title "Song", artist "A", year "1999" and no album give
                // "Song (A, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        // Without an artist, the details are the year alone ("Song (1999)"), or
                        // the album with an optional year ("Song (B, 1999)").
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty in this branch, so a downloadable item always gets a
                // space before its URI, for example "Song (A) " followed by the URI.
                if(item.isDownloadable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Untitled items fall back to their URI. If the URI is empty too, the text stays
                // empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_snippet, new Object[]{text});
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row mid-removal, are
     * ignored. Any other position is played through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio53359.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. Nothing is added for an invalid position, so the menu
     * stays empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is labelled action_play, but onContextItemSelected handles it by opening
                // the track info progress dialog for this row.
                menu.add(6, position, 0, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }

            // The ringtone entry also requires hasTelephony, the same check setRingtone repeats
            // for the ringtone type.
            if (this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_item_set_ringtone);
            }

            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.menu_item_set_notification);
            }

            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.menu_item_set_alarm);
            }

            if (this.canShareTrack) {
                menu.add(4, position, 0, R.string.menu_item_share);
            }
        }
    }

    /**
     * The pair holds one ringtone request across the rationale dialog, the system permission
     * prompt and the write-settings screen; -1 in both means none is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;
    private int accentColor;
    private int accentColorDark;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBinding is set when bindService is called and cleared in onStop. Together with
     * serviceBound it stops onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * All three are false from the constructor and gate the ringtone, notification and alarm
     * entries in both the row context menu and onContextItemSelected.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * Created on the constructing thread; task callbacks post dialog changes through it so they
     * run there after the callback returns.
     */
    private final Handler handler;
    private BlinkController blinkTask;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;
    private int autoPlayTrack;

    /**
     * The storage permission step before setting a ringtone. Without the permission it either
     * shows a rationale dialog that leads to the system prompt, or prompts directly, and
     * onRequestPermissionsResult finishes the request. With the permission already granted,
     * setRingtone runs at once and the pending values are cleared.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, stored
                                        // above with the same value as type, so the result
                                        // callback maps it back to the same ringtone type.
                                        ActivityCompat.requestPermissions(Radio53359.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Negative or any other button abandons the request and clears
                                    // the pending pair, just as cancelling the dialog does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns without clearing the pending pair, because the dialog or the permission
                // result still needs the track index.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // A type outside the three request codes matches no case, so nothing is set, but the
        // pending pair is still cleared.
        switch (type) {
            case MY_PERMISSIONS_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long age_milli_secs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.action.LOAD"
                , null, this, Radio53359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53359_playlist.json");
        // onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) normally and 0 when a track info
        // dialog is being restored, and onRestart passes one day.
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", age_milli_secs);

        this.startService(intent);
    }

    /**
     * Called from loader callbacks with the loaded result. The task and pending references are
     * cleared at once, but the dialog swap is posted to the handler.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult result) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next showDialog
                    // builds it anew and onPrepareDialog starts a fresh load.
                    removeDialog(DLG_WEB_PROGRESS);
                    fillTrackInfo(track, result);
                    // A newly loaded track always opens scrolled to the top; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewTrackHtml(track.uri);
                }
            });
        }

    }

    // Fills the track info dialog fields from the item and, if present, the loaded stream details.
    private void fillTrackInfo(AudioItem track, LoadResult result) {
        String shoutcast;
        // LoadResult.empty() is handled like null, so only the item's own title and description are
        // shown.
        if (result != null && result != LoadResult.empty()) {
            // With stream details, the item title and the stream's song title are joined by two
            // line separators. For example, "Radio X" and "Tune" give "Radio X", a blank line,
            // then "Tune"; an empty song title leaves just the item title.
            String sep = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? track.title + sep + sep + result.getSongTitle() : track.title;
            // The stream status picks one of two heading strings. Current and unique listeners,
            // peak listeners, maximum listeners and bitrate follow, one per line.
            shoutcast = new StringBuilder().append(getString(result.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing)).append(sep)
                    .append(getString(R.string.title_port_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(sep).append(getString(R.string.title_listen_url, Integer.valueOf(result.peakListeners))).append(sep)
                    .append(getString(R.string.title_genre, Integer.valueOf(result.maxListeners))).append(sep)
                    .append(getString(R.string.title_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            // A null result, or LoadResult.empty() from a URI that failed before, leaves the
            // details text empty, so onPrepareDialog hides that section.
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every fill, so onPrepareDialog hides those rows
        // for every track shown here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * False for a null URL and for the URL whose last load returned null; onPrepareDialog fetches
     * stream info only when this is true.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * The controls count as active only when the service is playing and holds this screen's
     * playlist.
     */
    private void updatePlayButtons(boolean playing) {
        // While active the play button is hidden and backward_button is shown; otherwise the
        // reverse. Playing a different playlist therefore shows the play button.
        boolean active = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.backward_button);
        }

        if (previousButton != null) {
            if (active) {
                previousButton.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the play order on the local playlist and on the service's playlist, which may be the
     * same object, and then persists it. Callers pass a null description to stay silent and a
     * toast string to announce the change.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String description) {
        boolean showMsg = description != null && description.length() > 0;

        // The service's playlist is read here, before the loop, so a service that is not bound
        // simply contributes null.
        Playlist[] playlists = {
                playlist,
                audioService != null ? audioService.getPlaylist() : null
        };

        // Set play mode for playlist.
        for (Playlist playlist : playlists)
            if (playlist != null)
                playlist.playOrder = mode;

        // Persist the play mode.
        SharedPreferences sharedPrefs = getAudioPreferences();
        // The enum name stored under PLAYLIST_MODE is read back by getPlaylistMode with valueOf,
        // so it must stay a constant name of Playlist.PlayOrder.
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the new order is on disk before any toast
                // appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showMsg) {
            showToast(description);
        }
    }

    /**
     * A named preferences file shared by the play order and repeat settings, separate from the
     * per-activity getPreferences file that holds list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service first and the local playlist second, persists its
     * name under REPEAT_MODE, and shows a toast only for a non-empty description.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set repeat mode for current playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Persist the repeat mode.
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }

    }

    /**
     * Shown when the app may not write system settings. OK opens the system screen for this
     * package, and onActivityResult resumes with the stored pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this application, so the system screen
                                // opens on its own toggle.
                                i.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                // The result comes back under MY_PERMISSIONS_REQUEST_ROTATION,
                                // which onActivityResult checks.
                                startActivityForResult(i, MY_PERMISSIONS_REQUEST_ROTATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are dropped before the Toast is created, so setPlaylistMode and
     * setRepeatMode can pass a null description.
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
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's cachePath for it exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isAudioStorageReady(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.cachePath(path)).exists();
    }

    /**
     * Looks the label up on first use and keeps it; when the layout has no time_view, the text is
     * silently dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_view);
        }
        if (timeView != null) {
            timeView.setText(text);
        }

    }

    /**
     * statusText is stored before the view lookup, so it survives into saved state even when no
     * title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.title_view);
        }
        if (titleView != null) {
            titleView.setText(text);
        }

    }

    /**
     * Blinking stops only when a time label exists, and the label is left visible, so a steady
     * time shows while loading, playing or stopped.
     */
    private void startBlinking() {
        // The controller is stopped only when a time label exists; otherwise this call changes
        // nothing.
        if (blinkTask != null && timeView != null) {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink controller; callers use it for the Paused state.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Clears the seek bar and shows 0:00; the bar is looked up again if onStop dropped it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.progress_bar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service is bound and holds this screen's playlist. It then shows the
     * position, restarts the one-second progress chain while playing, and sets the play and
     * backward buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                // The title is refreshed only when titleView is null, which happens after
                // playTrack or onStop drops it; setTitleText then finds the view again.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    // Pending updater posts are removed first, so repeated calls leave one
                    // progress chain running instead of several.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());

        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist is loaded, that the
     * index is valid, that the track is not a stream, and that the ringtone type has telephony.
     * Each failed check shows its own toast. If all pass, SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    // Stream tracks are refused for every type, with cannot_set_offline_item
                    // naming the type.
                    if (track.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.missing_phone_service,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);

                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.list_index_error,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtone_install_error, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value; callers here pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Selects the track locally and, when both the adapter item and the service exist, hands the
     * playlist to the service and sends it a play intent for that index. Without them, only the
     * local current index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assumed set, which onCreate guarantees before any click or autoplay can
        // reach here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);

            startService(playIntent);
            // Dropping titleView makes the next updatePlaybackUi fetch the now-playing text and
            // look the view up again.
            titleView = null;

            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected updates the UI once the service is attached.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    /**
     * Returns "radio_event": the lowercased "Radio" plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an expander descriptor for this screen's resource path, with automatic expansion, the
     * stored play order and repeat off. It publishes the descriptor as the manager's current
     * playlist, then asks the manager to expand the resource arrays and save the result. The
     * refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio53359_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio53359/radio_playlist_226431_241078_53359";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist currPlaylist = expander.build();
        // The descriptor is placed in the manager's static slot before the expand intent is sent.
        Radio53359_PlaylistManager.setCurrentPlaylist(currPlaylist);
        // Resource array ids for files, titles, descriptions and track types travel as extras;
        // onCreate uses the same four arrays when it builds a playlist without the manager.
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53359_files);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53359_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53359_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53359_types);
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53359_playlist.json");
        // SAVE_AFTER_EXPANDING lets the expanded list be written to the same file that
        // loadPlaylist reads.
        expandIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
     * to the position savePlaybackState stored. Last, it settles any autoplay request against the
     * service state.
     */
    private void refreshAdapter() {
        SharedPreferences prefs;
        // Returns at once when the view is missing; onCreate assigns recyclerView before any path
        // that calls this.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.radio53359_playlist_item));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The per-activity preferences hold listIndex, written by savePlaybackState; a fresh
        // install scrolls to 0.
        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int list_index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }

        // Autoplay needs both the playlist and the service; until both exist the request stays for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean is_same_playlist = playlist.isSameAs(audioPlaylist);

                // The requested track plays when the service is stopped, or paused on a different
                // playlist. A service playing, or paused on this playlist, keeps its state, and
                // the request is still consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !is_same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // No autoplay requested and none pending, so nothing more to do.
                return;
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean is_same_playlist = playlist.isSameAs(audioPlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !is_same_playlist)) {
                    playTrack(0);
                }
            }
            // Cleared on both branches, so pending autoplay is tried only once even when the
            // service state blocked it.
            autoPlayPending = false;
        }
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE preference, then the local playlist's order, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder result;

        result = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // Playlist.PlayOrder constant.
            result = Playlist.PlayOrder.valueOf(storedMode);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.playOrder;
            else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else
                result = Playlist.PlayOrder.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists, into the per-activity preferences. Nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState() {
        int lastItemPos;
        if (layoutManager != null) {
            lastItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as
            // with an empty list, and that is stored as 0.
            if (lastItemPos == -1) {
                lastItemPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastItemPos);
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
     * Before API 23 (M) the write-settings grant does not exist, so the check passes; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * The shared gate for playback UI: true only when the service is bound, a local playlist
     * exists, and the two describe the same playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only with a bound service and a non-null playlist; the playlist is then handed
        // over even when the service had none.
        if (audioService != null && newPlaylist != null) {
            Playlist audio_playlist = audioService.getPlaylist();
            if (audio_playlist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the local playlist object, the index is left
                // alone. Otherwise the new list must describe the same playlist as the service's,
                // or the method returns without handing anything over.
                if (!audio_playlist.equals(playlist)) {
                    if (!audio_playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the item the service is
                    // really playing. If not, that item is looked up in the new list, first by
                    // item, then by URI. For example, index 3 while the playing item sits at 5 in
                    // the new list gives 5.
                    int track_index = audio_playlist.getCurrentIndex();
                    if (track_index == -1 || !AudioItem.areSame(audio_playlist.getItem(track_index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track_index = newPlaylist.indexOf(item);
                            if (track_index == -1) {
                                // Fall back to comparing the URI.
                                track_index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track_index = -1;
                        }
                    }

                    // An index of -1, from no playing item or no match, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(track_index)) {
                        newPlaylist.setCurrentIndex(track_index);
                    }
                }
                // The player state is copied only when the service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // The handoff sets playerType to 3 but leaves the auto-resume setting alone, unlike
            // playTrack and onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * An input of -1 means derive the accent from the theme: the contrast color of a resolved
     * theme attribute. If that attribute does not resolve, the previous accentColor stays. The
     * darker variant blends the attribute's color with the accent, and the accent tints the play,
     * backward and forward buttons and the title and time text.
     */
    private void setColor(int color) {
        if (color == -1) {
            int colorAttrId = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (colorAttrId != 0) {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, colorAttrId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // accentColorDark starts as a copy, so without the theme attribute it equals the accent.
        accentColorDark = accentColor;
        int colorAttrId = ThemeAttributes.resolveAttribute(this, 2130969112);

        if (colorAttrId != 0) {
            accentColorDark = ThemeAttributes.blend(ThemeAttributes.getColor(this, colorAttrId), accentColor);

        }

        ImageView imgView = (ImageView) findViewById(R.id.play_button);
        if(imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.backward_button);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.title_view);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_view);
        if(textView != null) {
            textView.setTextColor(accentColor);

        }

        imgView = (ImageView) findViewById(R.id.forward_button);
        if (imgView != null) {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Both analytics values are fixed: the screen title string and the type "Radio".
     */
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_radio_53359);
    }
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Saves the info dialog state, the refresh flags and the status text, and onCreate reads them
     * back under the same keys.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending track is saved only while a load is running; onCreate treats its presence as
        // an open info dialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Key spelling must match the read in onCreate, or the failed-URL memory is lost across
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.track_info_scroll_view);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);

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
     * Binds the playback service if no bind is done or pending, registers the three local
     * receivers, and refreshes the controls. Before the connection arrives, updatePlaybackUi does
     * nothing, and onServiceConnected repeats it.
     */
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already requested by playTrack is not duplicated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.START",
                    null, this, AudioService.class);

            bindIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);

        }

        // Each receiver is created only when null; onStop unregisters and nulls all three, so each
        // onStart after an onStop registers them again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }

        }


        updatePlaybackUi();
    }

    /**
     * Inflates the shared menu, pins the share item to the bar with its icon, keeps the refresh
     * item only when needRefreshAction is set, and shows any deferred spinner now that the item
     * exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
            }
        } else {
            menu.removeItem(R.id.action_share);
        }

        // refreshMenuItem must be assigned before startRefreshProgress, which otherwise would only
        // defer the spinner again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }

        // Ends with MivorioActivity's three-argument onCreateOptionsMenu, passing the inflater,
        // the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The layout includes the ad banner container that onCreate and onDelayedAdLoad fill.
     */
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 for statusBarColor means no color, and the playback layout keeps its background. The
     * navigation color goes to setColor, where -1 means derive from the theme.
     */
    protected void onToolbarSwatchReady(int statusBarColor, int navigationBarColor)
    {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.playback_layout);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setColor(navigationBarColor);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, reads any autoplay request, and
     * then either starts a playlist load through the manager or builds the playlist in place. Last
     * come the volume stream, the ad banner, rotation and colors.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        boolean restoredShowingTrackInfo;

        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.title_radio_53359);
        // The playback_layout stub is inflated with the action bar layout. setInflatedId(-1),
        // View.NO_ID, lets the inflated view keep the id from its own layout.
        ViewStub layoutStub = (ViewStub)this.findViewById(R.id.playback_layout);
        if(layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.action_bar_layout);
            layoutStub.setInflatedId(-1);
            if(layoutStub.inflate() == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play_button);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.previousButton == null) {
            this.previousButton = (ImageButton)this.findViewById(R.id.backward_button);
        }

        if(this.previousButton != null) {
            this.previousButton.setOnClickListener(this);
        }

        if(this.nextButton == null) {
            this.nextButton = (ImageButton)this.findViewById(R.id.forward_button);
        }

        if(this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without checks from here on and in playTrack, so the layout
        // must provide the list view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.list);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = ThemeHelper.getDefaultColor(this);
        }

        // A restored pending track forces restoredShowingTrackInfo to true even if the dialog flag
        // was false, because its load was cut off and the dialog has to come back.
        if(savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay request is read only on a fresh launch, not on recreation, so rotating the
        // screen does not restart the track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it, and any other
        // playlist is built directly from the resource arrays and shown at once. When the manager
        // is busy, its broadcast will deliver the playlist later.
        if(!Radio53359_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio53359_types, R.array.radio53359_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored info dialog asks for max age 0 instead of one day (86400000 ms).
                this.loadPlaylist(!this.showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio53359/radio_playlist_226431_241078_53359";
                playlistExpander = playlistExpander.loadResources(this, R.array.radio53359_files, R.array.radio53359_titles, R.array.radio53359_descriptions, R.array.radio53359_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playOrder = this.getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation the flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.radio53359_types, R.array.radio53359_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner resumes when an expand started before recreation is still running.
            if(Radio53359_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.adBannerContainer));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks setColor to derive the accent from the theme, before any toolbar swatch arrives.
        this.setColor(-1);
    }

    /**
     * For expandable playlists it reads the manager's persisted status: EXPANDED starts a new
     * expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53359_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, and drops cached views and the spinner. onStart
     * undoes each step.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio53359_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Only a finished bind is undone; a bind still pending leaves serviceBinding true, so
        // onStart will not bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these views makes the next lookups find the current layout again;
        // updatePlaybackUi relies on titleView being null to refresh the title.
        titleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any running info loader so its callback cannot post a dialog for a destroyed
     * activity, then drops the pending track and the service reference.
     */
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Publishes the local playlist through the manager's static slot, then sends SAVE with the
     * same file name that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.action.SAVE",
                null, this, Radio53359_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53359_playlist.json");

        Radio53359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches by view id. loop cycles the repeat mode, repeat toggles play order, shuffle and
     * clear go to next and previous, backward_button pauses, play_button plays and forward_button
     * stops. Null views and other ids do nothing.
     */
    public void onClick(View view)
    {
        if(view != null) {
            switch(view.getId()) {
                default:
                    break;
                case R.id.loop:
                    // A missing playlist counts as OFF. The cycle runs OFF to ONE_TRACK to
                    // ALL_TRACKS and back to OFF, announcing each step with a toast.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.loop_one_toast));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.loop_playlist_toast));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.loop_off_toast));
                            return;
                        default:
                            return;
                    }
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL switches
                // to SHUFFLE.
                case R.id.repeat:
                    if(this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.shuffle_toast));
                    } else {
                        this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.play_all_toast));
                    }
                    break;
                // With active playback the service moves to the next track. Otherwise only the
                // local index advances and the list is redrawn, and a missing playlist gets a
                // toast.
                case R.id.shuffle:
                    if(this.isPlaybackActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    return;
                // backward_button sends the service's pause action.
                case R.id.backward_button:
                    if(this.audioService != null) {
                        Intent previousIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(previousIntent);
                        return;
                    }
                    break;
                // Hands the local playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                case R.id.play_button:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent playButtonIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int position = this.playlist != null?this.playlist.getCurrentIndex():0;
                        playButtonIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
                        playButtonIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        this.startService(playButtonIntent);
                        Radio53359.getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                // Like the shuffle id but backwards: the service's previous action when active,
                // otherwise the local index moves back.
                case R.id.clear:
                    if(this.isPlaybackActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    return;
                // forward_button sends the service's stop action.
                case R.id.forward_button:
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
            }
        }

    }

    /**
     * Handles the screen's menu items. Any item not marked processed also reaches super, including
     * the two order items, which change the order and then still go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                break;
            case R.id.action_order_default:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.action_order_random:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                processed = false;
                break;
            case R.id.action_repeat_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.action_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.action_repeat_none:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            // The scroll position and player state are saved before the playlist is rebuilt, so
            // refreshAdapter can return to the same row afterwards.
            case R.id.action_refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.forward_button:
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            // Share text comes from the service when it has an active track, otherwise from the
            // selected local item, and falls back to a snippet around the app name.
            case R.id.action_share:
                String trackText = "";

                // The service's now-playing text is used unless it is empty or equals
                // no_selection; a downloadable current item then adds its URI after a space.
                if (audioService != null && audioService.isActive()) {
                    // A track is loaded in the service.
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_selection))) {
                        trackText = getString(R.string.listening_snippet, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Item is selected.
                    trackText = buildTrackText(playlist.getCurrentItem());
                }

                // Fallback when neither source gave text; the app name is looked up with
                // defaultColor.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_snippet,
                            ThemeHelper.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            default:
                processed = false;
                break;
        }

        // The || short-circuits, so super sees an item only when this method did not claim it.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Decodes entries built in onCreateTrackContextMenu: the item id is the row index and the
     * group id the action. Item id -1 and unknown groups go to super, and a known group returns
     * true even when its conditions fail.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getItemId() != -1)) return super.onContextItemSelected(item);

        final int trackIndex = item.getItemId();

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        track.trackType.isStream();
                        pendingTrackItem = track;
                        // Showing the progress dialog makes onPrepareDialog start the info loader
                        // for pendingTrackItem.
                        showDialog(DLG_WEB_PROGRESS);
                    }
                }
                break;
            // Groups 1 to 3 share one flow: the write-settings grant comes first, then the storage
            // permission, and then setRingtone with the matching type.
            case 1:
                // Make track ringtone.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                // Make track notification.
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                // Make track alarm.
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the row's track text, or a toast when the playlist or the row is missing.
            case 4:
                Intent shareIntent = null;

                if (canShareTrack) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackText = buildTrackText(track);

                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_snippet,
                                        ThemeHelper.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play: a pending service intent that plays this index from this
            // playlist goes to the cache service, which can fire it once the download completes.
            // Streams and non-downloadable items fall through to break.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                        // With flag 0 an existing PendingIntent that matches the request code and
                        // intent keeps its old extras, so the request code from
                        // NotificationIds.next is what separates one download's play intent from
                        // another's.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53359_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        // A second pending service intent, wrapping a load of this screen's
                        // playlist file, travels inside the play intent.
                        Intent loadIntent = Radio53359_PlaylistManager.createLoadIntent(this, "Radio53359_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service takes the request directly; without it, the same
                        // request goes to AudioCacheService as a DOWNLOAD intent.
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
                break;
            // Plain download with autoplay off, through the bound service or a DOWNLOAD intent.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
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
                        return true;
                    }
                }
                break;
            // Cancels a download, but only through a bound cache service; with no binding the
            // group falls through to break.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop, groups 16 and 17, act only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets saved progress to 0. If the row is the service's current track, playback
            // stops first; otherwise only the bound cache service is updated. The list is redrawn
            // only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or else with a DELETE intent.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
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
     * Maps the granted request code to its RingtoneManager type and sets the ringtone for
     * pendingTrackIndex. Denial does nothing, and the pending pair is cleared after every result,
     * including unknown codes passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int i = 0;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int position = pendingTrackIndex;
                    i = RingtoneManager.TYPE_RINGTONE;

                    setRingtone(position, i);
                }
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int trackIndex = pendingTrackIndex;
                    i = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, i);
                }
                break;
            case MY_PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int trackIndex = pendingTrackIndex;
                    i = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, i);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The list position and player state are written on every pause, which refreshAdapter reads
     * when the screen comes back.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the write-settings screen moves on to the storage permission step only if the
     * grant was given and a request is still pending; otherwise the request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ROTATION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.adBannerContainer));
    }

    public void onBackPressed()
    {
            super.onBackPressed();
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty, and the title
     * falls back to no_title. For the progress dialog, it starts the right loader for
     * pendingTrackItem.
     */
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.track_info_title);
                // onPrepareDialog runs on every show, while onCreateDialog runs once per dialog,
                // so refilled text comes from the saved fields here.
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.no_title));

                View artistLabelView = trackInfoView.findViewById(R.id.track_info_artist_label);
                View artistDividerView = trackInfoView.findViewById(R.id.track_info_artist_divider);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.track_info_artist);

                // Artist, album, year, details and description follow one pattern: label, divider
                // and text are shown together, or all set to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabelView != null)
                        artistLabelView.setVisibility(View.VISIBLE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelView != null)
                        artistLabelView.setVisibility(View.GONE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumLabelView = trackInfoView.findViewById(R.id.track_info_album_label);
                View albumDividerView = trackInfoView.findViewById(R.id.track_info_album_divider);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.track_info_album);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabelView != null)
                        albumLabelView.setVisibility(View.VISIBLE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabelView != null)
                        albumLabelView.setVisibility(View.GONE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearLabelView = trackInfoView.findViewById(R.id.track_info_year_label);
                View yearDividerView = trackInfoView.findViewById(R.id.track_info_year_divider);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.track_info_year);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabelView != null)
                        yearLabelView.setVisibility(View.VISIBLE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabelView != null)
                        yearLabelView.setVisibility(View.GONE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastLabelView = trackInfoView.findViewById(R.id.track_info_shoutcast_label);
                View shoutcastDividerView = trackInfoView.findViewById(R.id.track_info_shoutcast_divider);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcast);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabelView != null)
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    if (shoutcastDividerView != null)
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabelView != null)
                        shoutcastLabelView.setVisibility(View.GONE);
                    if (shoutcastDividerView != null)
                        shoutcastDividerView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descLabelView = trackInfoView.findViewById(R.id.track_info_description_label);
                View descDividerView = trackInfoView.findViewById(R.id.track_info_description_divider);
                TextView descTextView = (TextView)trackInfoView.findViewById(R.id.track_info_description);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descLabelView != null)
                        descLabelView.setVisibility(View.VISIBLE);
                    if (descDividerView != null)
                        descDividerView.setVisibility(View.VISIBLE);
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        // Scroll to the last known Y offset.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.track_info_scroll_view);

                        // The scroll is posted so it runs after the new description text is laid
                        // out; scrolling earlier would be clamped to the old height. It only
                        // happens when a description is present.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descLabelView != null)
                        descLabelView.setVisibility(View.GONE);
                    if (descDividerView != null)
                        descDividerView.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_WEB_PROGRESS) {
            // Picks a loader by track kind: stream info for streams, an asset reader for packaged
            // files, an HTML loader otherwise. Each loader reports to showTrackInfo.
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                if (track.trackType.isStream()) {
                    // A stream whose last load failed skips the fetch and shows LoadResult.empty()
                    // at once, which fillTrackInfo treats like no details.
                    if (isNewTrackHtml(track.uri)) {
                        pendingTrackItem = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                if (result == null) {
                                    // A null result records the URI so isNewTrackHtml refuses it
                                    // next time.
                                    lastBadHtml = track.uri;
                                }

                                showTrackInfo(track, result);
                            }
                        };

                        TrackInfoLoadTask infoTask = new TrackInfoLoadTask(callback);
                        currentTask = infoTask;
                        infoTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfo(track, result);
                        }
                    };

                    if (track.isAsset()) {
                        AssetDownloadTask assetTask = new AssetDownloadTask(callback);
                        currentTask = assetTask;

                        try {
                            String filePath = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the file: folder "music"
                            // and URI "a.mp3" give "music/a.mp3", and a null or empty folder gives
                            // "a.mp3".
                            String assetFilePath = (folder == null || "".equals(folder)) ?
                                    filePath : folder + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the load is abandoned and the
                            // progress dialog removed; no info dialog follows.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_WEB_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                        currentTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track, as after a restore that had none, the progress dialog is
                // simply removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_WEB_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Builds each dialog once per id; the activity reuses it until removeDialog. The progress
     * dialog's cancel stops the loader and removes the dialog, so the next show starts clean.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_WEB_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.loading));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog in place to be reused,
                        // without removing it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(Radio53359.DLG_WEB_PROGRESS);
                        }
                    }
                });

                dialog = progress;
                break;

            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view replaces trackInfoView, so onPrepareDialog and
                // onSaveInstanceState read the dialog that is actually showing.
                trackInfoView = inflater.inflate(R.layout.track_info, null);
                AlertDialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both dismissal paths clear the flag, so a later recreation does not
                            // reopen the dialog.
                            public void onClick(DialogInterface dlg, int tag) {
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
                dialog = infoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Radio53359 activity;

        /**
         * Walks every playlist item on the worker thread, stopping early if cancelled, and returns
         * Boolean true when any cache status changed. There are two passes: with a bound playback
         * service, play states are also synced, and without one only the cached flags are.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // Both values are read once per run, so a network change mid-loop does not affect
                // this pass.
                boolean onWifi = NetworkState.isStorageReadable();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean activeList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the active playlist the items are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem activeItem = activeList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(activeItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached item stays cached only while isStorageReadable holds
                                // and its file exists. A DOWNLOADED item that is not marked cached
                                // becomes cached under those conditions, or drops to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isAudioStorageReady(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isAudioStorageReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state comes from the cacheItem read before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading when isDownloadAllowed holds and
                                // the item is downloadable and not a stream. A PLAYING or
                                // STREAMING mark on any item that is not the current one becomes
                                // STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activeList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item of the active playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change when stopped.
                            if (activeList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same cached-flag rules as the first pass; items needing no change are
                    // skipped, so only changed ones set the result.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (onWifi && activity.isAudioStorageReady(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isAudioStorageReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates playback broadcasts into UI changes, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String state;
            AudioService.PlaybackState playback_state;
            String action = intent.getAction();
            if (!isPlaybackActive()) return;

            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to be a PlaybackState constant name.
                playback_state = AudioService.PlaybackState.valueOf(state);

                switch (playback_state) {
                    // Preparing shows the now-playing title, sets the buttons as playing, and
                    // shows a steady 0:00 with the bar at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if(progressBar != null) progressBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows the play button, and clears the title unless
                    // it already reads no_selection.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();

                        if(statusText != null && !statusText.equals(Radio53359.this.getString(R.string.no_selection))) {
                            setTitleText("");
                        }
                        break;


                    // Only Paused makes the time label blink.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                }

                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position drives both the bar and the label; a missing extra reads
                // as 0.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));

                }

            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows no_selection. A non-empty title is blanked while the
                // service is stopped, unless the status already reads no_selection.
                String currentTitle = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");

                if (currentTitle == null || currentTitle.length() == 0) {
                    currentTitle = getString(R.string.no_selection);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(Radio53359.this.getString(R.string.no_selection))) {
                    // Only display the title text when not stopped.
                    currentTitle = "";
                }

                setTitleText(currentTitle);

            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
                // No UI Change
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the local
     * one and are synced to the service, a missing saved playlist triggers expansion, and expand
     * errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service is bound
                // and holds no playlist, or one matching the old local list. For example, a
                // service playing this screen's old list gets the new one handed over below.
                boolean is_same_playlist = (audioService != null
                        && ((audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();

                // The loaded playlist arrives through the manager's static slot, not the intent; a
                // null slot leaves everything as it was.
                Playlist newPlaylist = Radio53359_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Syncing first copies the service's current track and state into the new
                    // list, before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded list is saved again right away.
                    savePlaylist();

                    if (is_same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A session still paused on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays,
                // which also saves it.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for a loaded playlist, except that nothing is saved here and the
                // refresh spinner stops whether or not a playlist arrived.
                boolean is_same_playlist = (audioService != null
                        && ((audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio53359_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (is_same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No UI Change
            } else if ("com.mivorio.dev241078.app226431.Radio53359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the UI, by stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for ringtone results from SetRingtoneService; neither the success nor the error
     * broadcast changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No UI Change
            } else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
                // No UI Change
            }
        }
    }

    /**
     * Assigned in the constructor; being final keeps its identity stable for the removeCallbacks
     * calls.
     */
    private final Runnable progressUpdater;

}
