/*
 * Shows a radio playlist screen that plays tracks through a bound audio service and can cache,
 * share, inspect and set tracks as ringtones. onCreate either builds the playlist from resource
 * arrays at once or asks the playlist-manager service to load or expand it. The manager's answer
 * comes back as a local broadcast to PlaylistManagerReceiver, which installs the list, refreshes
 * the adapter and hands it to the audio service. onStart binds the audio service and registers
 * three receivers, and onStop undoes both and saves the list. Playback commands go to the service
 * as started intents, and its broadcasts update the transport buttons, status text and position.
 * Track info runs from a context-menu choice through progress dialog 3 and an async task to dialog
 * 2, using the pendingItem, pendingTask and trackInfo fields.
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
 * Listens for clicks on the transport and mode buttons, and takes row clicks and context-menu
 * callbacks from PlaylistAdapter, whose row position is used as the track index throughout.
 */
public class Radio53379 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means no colour has been chosen yet; onCreate then replaces it with ThemeHelper's
     * default. It is passed to ThemeHelper.getAppName when share text comes out empty.
     */
    int accentColor;
    /**
     * Holds a pending ringtone request: the menu type (1, 2 or 3) here and the playlist index in
     * pendingItemIndex. -1 in either means nothing is pending. Both survive the permission dialog,
     * the system permission request and the write-settings screen, and every path that ends a
     * request resets them to -1.
     */
    private int permissionRequestCode;
    private int pendingItemIndex;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode;
    /**
     * One Toast is created lazily and then reused, so showToast only changes its text and shows it
     * again.
     */
    private Toast toast;
    /**
     * Both tints are recomputed in applyThemeColor, which onCreate calls, so these starting values
     * are soon replaced.
     */
    private int tintColor;
    private int tintColorDark;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack don't bind twice. onStop clears it only when a binding had completed.
     */
    private boolean bindRequested;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting. As set in the constructor, only
     * sharing is on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true the options-menu share item is forced to show as an action with its own icon; when
     * false it is removed from the menu.
     */
    private boolean shareAsAction;
    private int toolbarColor;
    /**
     * In-process broadcast manager obtained in onCreate. All three receivers are registered with
     * it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager receiverRegistrar;
    /**
     * A null receiver means it isn't registered. onStart and onStop use this to pair each
     * registration with exactly one unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist has to be built by the manager service rather than straight from
     * resources. It is saved in instance state and makes onRestart reload the list and onStop save
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setStatusText. It is kept even when the view can't be found, so it can be
     * saved and restored, and it is compared with the unknown-track string when playback stops.
     */
    private String statusMessage;
    /**
     * When true, track 0 is started once both the playlist and the audio service are ready; each
     * autoplay path clears it. onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The fields from here to trackInfoDescription hold what dialog 2 shows. showTrackInfoDialog
     * fills them, onPrepareDialog reads them, and they are saved across recreation so a showing
     * dialog comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when the menu choice is made and cleared
     * when the result or a cancel arrives. It is saved as a parcelable, so a recreated activity
     * restarts the lookup through dialog 3.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose lookup returned null or the empty result. It is written from
     * the lookup listener, saved in instance state, and checked by isNewHtml so the same stream
     * isn't fetched again.
     */
    volatile String lastBadHtml;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; otherwise null. When it is null,
     * pauseRefreshAction records progressPending instead of showing progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
     * applies it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be showing; its OK button and cancel clear it. onCreate also
     * uses it to ask the manager for a fresh load (max age 0).
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private AudioService audioService;
    private Playlist playlist;
    private boolean audioBound;
    /**
     * Its callbacks reconcile the screen's playlist with the service's and start a pending
     * autoplay; see onServiceConnected below.
     */
    private ServiceConnection audioConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheCallback;
    /**
     * May stay null when the layout has no seek bar; progressUpdater and the receivers then update
     * only the position text. onStop drops it so it is looked up again.
     */
    private SeekBar seekBar;
    private TextView positionText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton nextButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flashes the position text while playback is paused: the state receiver and the connection
     * callback start it, and the Preparing, Stopped and Playing states stop it and make the text
     * visible again.
     */
    private BlinkController blinker;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity.
     * Lookup results are routed through it before any dialog is touched.
     */
    private final Handler handler;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on first creation only; -1
     * means none. It is consumed at most once, by whichever of onServiceConnected and
     * updatePlaylistView first sees both playlist and service ready.
     */
    private int autoPlayTrack;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Self-reposting position refresher; see its body in the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets the "nothing pending" defaults (-1 indices, STREAM mode, sharing on) and builds the two
     * service connections and the two UI runnables as inner objects that read and write the
     * activity's fields.
     */
    public Radio53379() {
        this.accentColor = -1;
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.tintColor = -536870913;
        this.tintColorDark = -536870913;

        this.ringtoneMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareAsAction = true;

        this.blinkVisible = false;
        this.handler = new Handler();

        this.autoPlayTrack = -1;
        this.rotation = -1;

        this.audioService = null;
        this.audioBound = false;
        this.bindRequested = false;
        this.audioConnection = new ServiceConnection() {
            // Runs on each successful bind. In order it stores the service, refreshes the UI,
            // resumes blinking if this list is paused, reconciles playlists, and finally starts
            // any pending autoplay.
            @Override
            public final void onServiceConnected(ComponentName n, IBinder binder) {
                // The binder is cast to ServiceBinder and its reference dereferenced, so
                // audioService can come out null. Every later step here checks it before use.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                audioBound = true;
                Radio53379.this.refreshPlaybackUi();
                // A service already paused on this list when the screen (re)binds gets the
                // blinking position text at once, without waiting for a state broadcast.
                if ((audioService != null) && Radio53379.this.isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) &&
                        (blinker != null)) {
                    blinker.start();
                }
                // Reconciles the two lists. If the service holds a non-empty list that isSameAs
                // the screen's, the screen adopts the service's instance so both share one current
                // index and state. If the service's list is null or empty, the screen's list is
                // pushed to it. A different non-empty list in the service is left alone.
                if ((playlist != null) && (audioService != null)) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            // 3 is the same player-type value this class writes whenever it hands
                            // a list to the service.
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    // audioPlaylist here is the list the service held before adoption. Autoplay
                    // starts only when the service is stopped, or paused on another list, so a
                    // track of this list that is already playing is not restarted. Example:
                    // launched with AutoPlayTrack=2 while the service is stopped, playTrack(2)
                    // runs and autoPlayTrack goes back to -1.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioPlaylist))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName n) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // nulls it.
                audioBound = false;
            }
        };
        this.cacheService = null;
        this.cacheBound = false;
        // Connection for the cache service. This is the only place cacheService is assigned; code
        // that finds it null falls back to sending intents to AudioCacheService.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName n, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // On every connection switchFile is called first, then mergeAndDelete with this
                // screen's own cache file name.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeAndDelete("Radio53379_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName n) {
                cacheBound = false;
                cacheCallback = null;
            }
        };
        this.cacheCallback = null;
        this.seekBar = null;
        // Each run flips visibility: with blinkVisible false the text goes INVISIBLE and the flag
        // becomes true, so the next run makes it VISIBLE. Nothing happens before positionText has
        // been found.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (positionText != null) {
                    positionText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position and shows it as formatted time, or "0:00" when the service
        // reports -1. It reposts itself after 1000 ms only while the service is playing, so the
        // loop ends on its own once playback stops. The seek bar posts it when one exists,
        // otherwise the position text does.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setPositionText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setPositionText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        // This branch reposts through positionText, so when the text view has not
                        // been found the loop is not continued from here.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setPositionText(TimeFormatter.format(position));
                        } else {
                            setPositionText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            positionText.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Entry point for the ringtone flow once system-settings writing is allowed. It records the
     * pending request, then either acts at once when storage permission is granted, shows an
     * explanation dialog first, or asks the system directly. Menu type 3 becomes ringtone type 4
     * here, and onRequestPermissionsResult uses the same mapping.
     */
    private void setRingtoneWithPermission(final int type, int itemIndex) {
        // Stored before any branch, because the dialog listener and onRequestPermissionsResult
        // read these fields and not the arguments.
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    startSetRingtone(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtone(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared only after a synchronous run; the other two branches leave the request
            // pending until a callback ends it.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showMessageDialog(this.getString(R.string.permission_message_56150), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // -1 and -2 are the framework's positive and negative button values;
                            // anything other than positive drops the pending request.
                            switch (which) {
                                case -1:
                                    ActivityCompat.requestPermissions(Radio53379.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    break;
                                case -2:
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            // The menu type doubles as the request code, so onRequestPermissionsResult can tell
            // the three ringtone kinds apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
     * max-age extra. 86400000 ms, as used in onRestart and onCreate, is one day. The result comes
     * back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent manager = new Intent("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.action.LOAD", null, this, Radio53379_PlaylistManager.class);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53379_playlist.json");
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(manager);
    }

    /**
     * Listener end of a track-info lookup. Clearing the pending state first means a save from now
     * on won't restart the lookup. The dialog work is posted to the handler, so it runs on the
     * handler's thread whichever thread delivered the result.
     */
    private void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so onCreateDialog builds a fresh
                    // progress dialog for the next lookup.
                    removeDialog(3);
                    String shoutcastInfo;
                    // A null result and the shared empty result are treated alike: only the item
                    // title is shown and the status block is left empty, which hides its row.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators. Example: title "Jazz Hour" and song title "Blue" give "Jazz
                        // Hour", a blank line, then "Blue".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        shoutcastInfo = getString(result.streamStatus != 0 ? R.string.stream_online_56150 : R.string.stream_offline_56150) + lineSep
                                + getString(R.string.listeners_format_56150, result.currentListeners, result.uniqueListeners) + lineSep
                                + getString(R.string.peak_listeners_format_56150, result.peakListeners) + lineSep
                                + getString(R.string.max_listeners_format_56150, result.maxListeners) + lineSep
                                + getString(R.string.bitrate_format_56150, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // three rows for every lookup this method shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The screen's list is asked first, then the service, and SEQUENTIAL is the fallback.
     */
    private Playlist.PlayOrder getPlaylistOrder() {
        Playlist.PlayOrder res = null;
        if (res == null) {
            if (playlist != null) {
                res = playlist.playOrder;
            } else if (audioService != null) {
                res = audioService.getPlayOrder();
            } else {
                res = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return res;
    }

    /**
     * Applies the order to the screen's list and to the service's list (they may be the same
     * instance), then stores the enum name under PLAYLIST_MODE. commit writes synchronously. A
     * null or empty msg, as the menu passes, makes the change silent.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String msg) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        // Also covers the case where the service plays a different list from the screen's, so that
        // list changes order too.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service gets the mode through its setter, the screen's
     * list gets the field directly, and the enum name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument, and Back or
     * an outside touch goes to cancelListener. Callers rely on the cancel listener to clear their
     * pending state.
     */
    private void showMessageDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False when either side is missing. It gates the state receiver, the transport-button states
     * and the previous/next behaviour in onClick.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play and stop are shown exclusively: stop appears only while playing and the service is on
     * this screen's list, play otherwise. Missing views are looked up lazily and skipped when
     * absent.
     */
    private void updateTransportButtons(boolean isPlaying) {
        boolean pausable = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play_56150);
        }
        if (playButton != null) {
            if (pausable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.button_stop_56150);
        }
        if (stopButton != null) {
            if (pausable) {
                stopButton.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never new. Otherwise it is new unless it equals the last uri whose lookup
     * failed. Example: after uri X returned nothing, asking for X again gives false and the empty
     * result is shown without a fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings (Android M and later). The positive button
     * opens the system write-settings page for this package with request code 50;
     * onActivityResult(50) checks again and resumes the pending request. Negative or cancel drops
     * it.
     */
    private void requestWriteSettings(final int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        final String msg = getString(R.string.permission_message_settings_56150);
        showMessageDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case -2:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void expandPlaylistTo(final Playlist list) {
        // Nothing happens without both a service and a new list. If the service has no list yet,
        // the new one is handed over with no index or state copying.
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service already holds the screen's own list instance, the index search
                // is skipped. A different instance is only replaced if it isSameAs the new list;
                // otherwise the method returns and the service keeps playing its own list.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: a reload adds one track at the front, so an
                    // item at 4 is found at 5.
                    int oldPlayIndex = serviceList.getCurrentIndex();
                    if ((oldPlayIndex == -1) || !AudioItem.areSame(serviceList.getItem(oldPlayIndex), audioService.getCurrentItem())) {
                        oldPlayIndex = -1;
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldPlayIndex = list.indexOf(oldItem);
                            if (oldPlayIndex == -1) {
                                oldPlayIndex = list.indexOfUri(oldItem.uri);
                            }
                        }
                    }
                    // -1 or any index outside the new list leaves its current index unchanged.
                    if (list.isValidIndex(oldPlayIndex)) {
                        list.setCurrentIndex(oldPlayIndex);
                    }
                }
                // Copies the service's playback state into the new list so rows and saved state
                // reflect what is playing.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Negative indices are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A named preferences file, so the stored play order and repeat mode are shared by any code
     * opening the same name. savePlaybackState uses this activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the list's player state and its current index in the
     * activity-private preferences; updatePlaylistView later scrolls back to listIndex. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, for example in an empty
            // list, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 no runtime grant exists, so the answer is true; from 23 on the system setting
     * decides.
     */
    private boolean canWriteSettings() {
        boolean results = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            results = Settings.System.canWrite(this);
        }
        return results;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Takes the ringtone type after mapping (1, 2 or 4), not the menu type; 3 and any other value
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.notification_ringtone_56150);
            case 2:
                return getString(R.string.alarm_ringtone_56150);
            case 4:
                return getString(R.string.system_ringtone_56150);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text from the item. The local artist holds item.title and track holds
     * item.artist. Example: title "Song", year "1999", empty album, artist "Band" give "Song
     * (1999, Band)". A linked item's uri is appended after a space, and with no title the uri
     * alone is used. The result is always wrapped in the share format string.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String artist = audioItem.title;
            if ((artist != null) && (artist.length() > 0)) {
                String year = audioItem.year;
                String album = audioItem.album;
                String track = audioItem.artist;
                boolean yearAvailable = (year != null) && (year.length() > 0);
                boolean albumAvailable = (album != null) && (album.length() > 0);
                boolean trackAvailable = (track != null) && (track.length() > 0);
                if (yearAvailable || albumAvailable || trackAvailable) {
                    text += artist + " (";
                    if (yearAvailable) {
                        text += year;
                        if (albumAvailable) {
                            text += ", " + album;
                        }
                        if (trackAvailable) {
                            text += ", " + track;
                        }
                    } else {
                        if (albumAvailable) {
                            text += album;
                            if (trackAvailable) {
                                text += ", " + track;
                            }
                        } else {
                            if (trackAvailable) {
                                text += track;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text += artist;
                }
                if (audioItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String filePath = audioItem.uri;
                if ((filePath != null) && (filePath.length() > 0)) {
                    text += audioItem.uri;
                }
            }
        }
        return getString(R.string.track_share_format_56150, text);
    }

    /**
     * Does nothing unless the service is on this screen's list. The status is rewritten only when
     * the statusText reference is null, which playTrack and onStop arrange. removeCallbacks before
     * postDelayed keeps at most one progress loop queued on the text view.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (statusText == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int positionMs = audioService.getPosition();
                setPositionText((positionMs != -1) ? TimeFormatter.format(positionMs) : "0:00");
                if (audioService.isPlaying() && (positionText != null)) {
                    positionText.removeCallbacks(progressUpdater);
                    positionText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // A service that is on this list but not active shows zero.
                setPositionText("0:00");
            }
            updateTransportButtons(audioService.isPlaying());
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setStatusText(String text) {
        statusMessage = text;
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text_56150);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setPositionText(String text) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.position_text_56150);
        }
        if (positionText != null) {
            positionText.setText(text);
        }
    }

    /**
     * Marks the track current in the screen's list, then acts only if the adapter has an item
     * there and the service is known. The list is handed over and the play action is sent as a
     * started intent, which keeps the service running apart from the binding. playlistView must
     * already exist, which onCreate guarantees.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulling the cached view makes the next refreshPlaybackUi rewrite the status with the
            // new now-playing text.
            statusText = null;
            // Binds with the same intent when no connection is up yet; otherwise the UI is
            // refreshed right away.
            if (!audioBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id picks the action: 6 for the
     * track-info lookup, 1 to 3 for ringtone kinds, 4 for sharing. An invalid index or missing
     * list shows no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        if ((playlist == null) || !playlist.isValidIndex(viewId)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(viewId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, viewId, 0, R.string.play_56150);
        } else {
            menu.setHeaderTitle(R.string.track_56150);
        }
        // Phone ringtones are offered only on devices with telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, viewId, 0, R.string.ringtone_menu_56150);
        }
        if (alarmMenuEnabled) {
            menu.add(2, viewId, 0, R.string.alarm_menu_56150);
        }
        if (notificationMenuEnabled) {
            menu.add(3, viewId, 0, R.string.notification_menu_56150);
        }
        if (shareMenuEnabled) {
            menu.add(4, viewId, 0, R.string.share_menu_56150);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item and the item isn't a stream; each failure shows a long toast. On success
     * SetRingtoneService is started with the item, folder and type, and its result comes back to
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int itemIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        String message = getString(R.string.setting_file_not_allowed_format_56150, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtone type 1 needs telephony; types 2 and 4 don't.
                        if (hasTelephony() || (type != 1)) {
                            Intent rt = new Intent(this, SetRingtoneService.class);
                            rt.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", audioItem);
                            rt.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            rt.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(rt);
                        } else {
                            Toast.makeText(this, R.string.not_available_on_tablets_56150, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.select_track_56150, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_tracks_56150, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.media_not_available_format_56150, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches on the clicked view's id. Commands go to the service as started intents built
     * from the service's own action strings; the mode buttons change only local state and
     * preferences.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Hands the screen's list to the service and plays its current index, or 0 when there
            // is no list. Nothing happens before the service is bound.
            if (id == R.id.button_play_56150) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.button_stop_56150) {
                // The stop button sends the service's pause action.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.button_repeat_56150) {
                // With the service on this list, this button sends the service's previous action.
                // Otherwise only the local cursor moves back and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_tracks_56150, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.button_previous_56150) {
                // With the service on this list, this button sends the service's next action;
                // otherwise the local cursor advances and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_tracks_56150, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.button_next_56150) {
                // This button sends the service's stop action.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.button_shuffle_56150) {
                // Each press toggles between sequential and shuffle order.
                if (getPlaylistOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_on_56150));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.shuffle_off_56150));
                }
            } else if (id == R.id.button_loop_56150) {
                // Each press moves the current repeat mode on to the next one.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // With no playlist the switch starts from OFF, so the first press selects
                    // ONE_TRACK, which setRepeatMode still hands to the service.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track_56150));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks_56150));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off_56150));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 is handed to the superclass. Groups 1 to 3 run the
     * ringtone flow, write-settings permission first and storage permission second. 4 shares, 6
     * looks up info, 11 to 13 download or cancel, 14 to 19 control playback and the cache. A group
     * that breaks out still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three ringtone groups are identical except for the type they pass.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares formatTrackText's output as plain text through a chooser-less SEND intent. An
            // empty result falls back to the app name in the same format.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatTrackText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = ThemeHelper.getAppName(this, accentColor);
                                shareText = getString(R.string.track_share_format_56150, appName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.select_track_56150, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_tracks_56150, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 6 is the track-info item. It saves the item and opens the progress dialog.
            // onPrepareDialog(3) then starts the task that fetches track info.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: builds a PendingIntent that plays this track through
            // AudioService with the playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist. The cache service fires it once the download completes.
            // Only downloadable non-stream items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                        // Two fresh NotificationIds values serve as request codes, so the load and
                        // play PendingIntents don't replace each other or earlier ones.
                        int notificationBase = NotificationIds.next();
                        PendingIntent pendingPlay = null;
                        Playlist serviceList = playlist;
                        String mediaTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (serviceList != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", serviceList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53379_PlaylistManager.getActionPrefix());
                        if ((mediaTitle != null) && !mediaTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", mediaTitle);
                        }
                        // The nested load intent lets the play intent bring back this screen's
                        // saved playlist when it runs.
                        Intent loadPlaylist = Radio53379_PlaylistManager.createLoadIntent(this, "Radio53379_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, NotificationIds.next(), loadPlaylist, 0);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        pendingPlay = PendingIntent.getService(this, notificationBase, playIntent, 0);
                        if (pendingPlay != null) {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set, so the
                            // service starts and handles it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            // A null PendingIntent still consumes the event, after a toast.
                            Toast.makeText(this, R.string.service_unavailable_56150, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download only: same eligibility as group 11 but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none the group breaks out and still
            // returns true.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the track, like a row click.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause, and group 17's stop below, act only when the item is the current track of the
            // list the service is playing; other rows do nothing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Resets the stored progress to 0. For the current track the service stops playback
            // first. For any other row the reset needs the bound cache service. Rows are redrawn
            // only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean trackChanged = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        trackChanged = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        trackChanged = true;
                    }
                    if (trackChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Group ids not listed above go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by every handled group that breaks out, so the event counts as consumed even
        // when its action was skipped.
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and a request is pending, the ringtone flow resumes at the storage-permission
     * step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and the list, restores saved dialog and refresh state, reads autoplay from the
     * intent, then gets the playlist either directly or through the manager service. Theme colours
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers receivers with it.
        receiverRegistrar = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.activity_name_56150);
        // Inflates the large bottom bar into the stub. NO_ID lets the inflated view keep the id
        // from its own layout; if inflation yields nothing the stub is hidden.
        ViewStub bottomViewStub = (ViewStub) findViewById(R.id.bottom_container_56150);
        if (bottomViewStub != null) {
            bottomViewStub.setLayoutResource(R.layout.bottom_bar_large_56150);
            bottomViewStub.setInflatedId(View.NO_ID);
            View bottomView = bottomViewStub.inflate();
            if (bottomView == null) {
                bottomViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.button_play_56150);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.button_stop_56150);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.button_next_56150);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // The layout must contain this list, since it is dereferenced without a check and later
        // code assumes it is set.
        playlistView = (RecyclerView) findViewById(R.id.list_56150);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Keeps any colour set earlier; -1 means none.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getDefaultColor(this);
        }
        boolean startTasks;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startTasks = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startTasks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusMessage = savedInstanceState.getString("StatusText");
            if (statusMessage != null) {
                setStatusText(statusMessage);
            }
            // Restores the spinner and refresh-item flags saved by onSaveInstanceState under the
            // same keys.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startTasks = false;
        }
        Intent intent = getIntent();
        // Read only on first creation, so a recreated activity doesn't autoplay a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, a non-expandable list is built synchronously from the resource
        // arrays and shown. An expandable one is loaded through the manager, whose broadcast
        // installs it later.
        if (!Radio53379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio53379_types, R.array.radio53379_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio53379/radio_playlist_226431_241078_53379";
                // The files, titles, descriptions and types arrays supply the entries; play order
                // comes from getPlaylistOrder and repeat starts OFF.
                expander = expander.loadResources(this, R.array.radio53379_files, R.array.radio53379_titles, R.array.radio53379_descriptions, R.array.radio53379_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            } else {
                // Keeps the refresh menu item for expandable playlists.
                refreshNeeded = true;
                // Example: a fresh start with no dialog pending passes 86400000 (one day); a
                // recreation with the info dialog up passes 0.
                long maxAgeMillis = (!showingTrackInfo && !startTasks) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
        } else {
            // The manager is busy, so only the flags are set; its broadcast will install the
            // playlist. The expandable check is repeated only on first creation, since restored
            // state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio53379_types, R.array.radio53379_files);
                refreshNeeded = playlistExpandable;
            }
            // While an expansion runs the refresh action shows progress, or records
            // progressPending until the menu exists.
            if (Radio53379_PlaylistManager.isExpanding(this)) {
                pauseRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.admob_bottom));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the tint from the theme instead of a toolbar swatch.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once and onPrepareDialog fills it every time
     * it is shown. Id 2 is the info dialog, id 3 the lookup progress; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.shoutcast_dialog_56150, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title_56150)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress shown while a lookup task runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_message_56150));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no task running leaves the dialog to close normally. With
                        // a task, it is cancelled and the dialog removed so the next lookup gets a
                        // new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Builds the options menu from this screen's flags: sharing as a forced action or removed, and
     * the refresh item kept only when refreshNeeded. Deferred refresh progress is applied once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_playlist_menu_56150, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_action_share_56150);
                }
            }
        } else {
            menu.removeItem(R.id.menu_share);
        }
        // refreshMenuItem is updated on every rebuild, so pauseRefreshAction and stopRefreshAction
        // always act on the current menu's item or on null.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.menu_refresh_playlist);
            if (progressPending) {
                pauseRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_refresh_playlist);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Loads the bottom banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.admob_bottom));
    }

    /**
     * Cancels an unfinished lookup so its listener doesn't run against a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * res stays true for handled items. The final return calls the superclass only when res is
     * false, as for the two sort items, which apply their order silently and then let the
     * superclass see the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        boolean res = true;
        switch (item.getItemId()) {
            // Saves scroll position and playback state first, then starts a full expansion through
            // the manager.
            case R.id.menu_refresh_playlist:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Prefers what the active service reports as now playing, skipping the unknown-track
            // text, and appends the current item's uri if it has a link. Without an active service
            // the screen's current item is formatted instead.
            case R.id.menu_share:
                String shareText = "";
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.unknown_track_56150))) {
                        shareText = getString(R.string.track_share_format_56150, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = formatTrackText(audioItem);
                }
                // Both sources can come out empty; the app name in the share format is then used.
                if (shareText.length() == 0) {
                    String appName = ThemeHelper.getAppName(this, accentColor);
                    shareText = getString(R.string.track_share_format_56150, appName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.menu_sort_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                res = false;
                break;
            case R.id.menu_sort_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                res = false;
                break;
            case R.id.menu_screensize_mobile:
                Toast.makeText(this, R.string.no_separate_screen_sizes_56150, Toast.LENGTH_LONG).show();
                break;
            // This item id sends the service's stop action, like the button with the same id in
            // onClick.
            case R.id.button_next_56150:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The three repeat entries need a playlist; without one they return false and the
            // superclass gets the item.
            case R.id.menu_repeat_one_track:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else
                    res = false;
                break;
            case R.id.menu_repeat_all_tracks:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else
                    res = false;
                break;
            case R.id.menu_repeat_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else
                    res = false;
                break;
            default:
                res = false;
        }
        return res || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen goes to the background,
     * and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2, fills each info row from the trackInfo fields; a row's icon, separator and text
     * are shown only when its value is non-empty. For id 3, starts the lookup that will later call
     * showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == 2) {
            // Skipped when the dialog is not meant to be showing or its view hasn't been inflated.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text_56150);
                if (dialogTitle != null) {
                    // An empty or null title shows the no-title string instead.
                    title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_info_no_title_56150);
                    dialogTitle.setText(title);
                }
                View artistIcon = trackInfoView.findViewById(R.id.artist_icon_56150);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_separator_56150);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text_56150);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumIcon = trackInfoView.findViewById(R.id.album_icon_56150);
                View albumSeparator = trackInfoView.findViewById(R.id.album_separator_56150);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text_56150);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearIcon = trackInfoView.findViewById(R.id.year_icon_56150);
                View yearSeparator = trackInfoView.findViewById(R.id.year_separator_56150);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text_56150);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastIcon = trackInfoView.findViewById(R.id.shoutcast_icon_56150);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_separator_56150);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text_56150);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionIcon = trackInfoView.findViewById(R.id.description_icon_56150);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_separator_56150);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text_56150);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.description_scrollView_56150);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Reads the item saved by the context menu or restored from instance state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Streams use TrackInfoLoadTask, unless this uri failed before, in which case the
                // empty result is shown at once.
                if (item.trackType.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoLoadTask newTask = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(LoadResult result) {
                                // A null or empty result records the uri as failed, so the next
                                // request for this stream skips the fetch.
                                if ((result == null) || (result == LoadResult.empty())) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, result);
                            }
                        });
                        pendingTask = newTask;
                        newTask.execute(item.uri);
                    } else {
                        // This also goes through the handler post in showTrackInfoDialog, so the
                        // progress dialog is removed after it appears.
                        LoadResult result = LoadResult.empty();
                        showTrackInfoDialog(item, result);
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfoDialog(item, result);
                        }
                    };
                    // Bundled assets are read through a file descriptor by AssetDownloadTask; any
                    // other uri goes to HtmlLoadTask.
                    if (item.isAsset()) {
                        AssetDownloadTask task = new AssetDownloadTask(callback);
                        pendingTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens the uri as is.
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset can't be opened, the pending state is cleared and a
                            // title-only dialog is posted, which also removes the progress dialog.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlLoadTask task = new HtmlLoadTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Dialog 3 prepared with no pending item only clears the state later through the
                // handler; the progress dialog stays until cancelled.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        pendingTask = null;
                        pendingItem = null;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from setRingtoneWithPermission, mapped to ringtone
     * types 1, 2 and 4 as there. A denial or empty result array does nothing. The pending state is
     * cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status from the manager triggers a new
     * expansion; SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio53379_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys, including the spelling of LastBad7Html,
     * so a change here must be mirrored there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is saved, and its presence makes the recreated activity restart
        // it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the previous
        // trackInfoScrollY is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.description_scrollView_56150);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusMessage);
    }

    /**
     * Binds to the audio service once, registers the three receivers with the in-process broadcast
     * manager, then refreshes the UI for whatever the service is already doing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still on its way.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The state receiver hears state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                receiverRegistrar.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                receiverRegistrar.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                receiverRegistrar.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, and unbinds and unregisters everything onStart set up. Both binding flags are
     * reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio53379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            receiverRegistrar.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            receiverRegistrar.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            receiverRegistrar.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view references are dropped so they are looked up again after restart.
        statusText = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * A swatch of -1 leaves the bottom bar alone; in every case the controls are retinted from the
     * given text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout headerOuter = (LinearLayout) findViewById(R.id.bottom_container_56150);
            if (headerOuter != null) {
                headerOuter.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.playlist_layout_56150);
    }

    /**
     * The playlist is handed to the manager through its static setter before the service is
     * started, so the SAVE action finds it.
     */
    private void savePlaylistFile() {
        Intent manager = new Intent("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.action.SAVE", null, this, Radio53379_PlaylistManager.class);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53379_playlist.json");
        Radio53379_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(manager);
    }

    /**
     * Hands the manager an empty expander template plus the resource array ids, and the manager
     * fills and saves the list. Its PLAYLIST_EXPANDED broadcast installs the result. Refresh
     * progress starts at once.
     */
    private void expandPlaylist() {
        Intent manager = new Intent("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio53379/radio_playlist_226431_241078_53379";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio53379_PlaylistManager.setLoadedPlaylist(expander.build());
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53379_files);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53379_titles);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53379_descriptions);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53379_types);
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53379_playlist.json");
        manager.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(manager);
        pauseRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps its list afterwards, then scrolls back to the row
     * saved by savePlaybackState (0 if none). It then runs the same one-shot autoplay check as
     * onServiceConnected, if the service is known.
     */
    private void updatePlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio53379_playlist_item));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                Playlist audioPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSameAs(audioPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // autoPlayFirst false returns early, skipping the reset below, which would change
                // nothing.
                if (!this.autoPlayFirst) {
                    return;
                }
                Playlist audioPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSameAs(audioPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Shows progress on the refresh item when it exists. Otherwise progressPending is set so
     * onCreateOptionsMenu applies it later.
     */
    private void pauseRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Always clears progressPending, even when there is no item to update.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_name_56150);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.nav_hier_radio_classes_56150);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 derives the tint as the contrast colour of a theme background attribute; another value is
     * used as the tint directly. The same attribute id is resolved again to blend the background
     * with the tint into tintColorDark. If the attribute doesn't resolve, the earlier tint is
     * kept.
     */
    private void applyThemeColor(int toolbarTextColor) {
        int tempColor;
        if (toolbarTextColor == -1) {
            int indexedAttr = 2130969112;
            int bgColorAttr = ThemeAttributes.resolveAttribute(this, indexedAttr);
            if (bgColorAttr != 0) {
                tempColor = ThemeAttributes.getColor(this, bgColorAttr);
                tempColor = ThemeAttributes.getContrastColor(tempColor);
                tintColor = tempColor;
            }
        } else {
            tintColor = toolbarTextColor;
        }
        tintColorDark = tintColor;
        int indexedAttr = 2130969112;
        int bgColorAttr = ThemeAttributes.resolveAttribute(this, indexedAttr);
        if (bgColorAttr != 0) {
            tempColor = ThemeAttributes.getColor(this, bgColorAttr);
            tintColorDark = ThemeAttributes.blend(tempColor, tintColor);
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.button_play_56150);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopImage = (ImageView) this.findViewById(R.id.button_stop_56150);
        if (stopImage != null) {
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) this.findViewById(R.id.status_text_56150);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView positionText = (TextView) this.findViewById(R.id.position_text_56150);
        if (positionText != null) {
            positionText.setTextColor(tintColor);
        }
        ImageView nextImage = (ImageView) this.findViewById(R.id.button_next_56150);
        if (nextImage != null) {
            nextImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inner receiver for the audio service's local broadcasts. Everything is ignored unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            int position;
            // valueOf throws on an unknown state name. After any handled state the rows are
            // redrawn so they show the new state.
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
                switch (state) {
                    // A new track is starting: show its status, show stop, stop blinking and reset
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        if ((blinker != null) && (positionText != null)) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    // The seek bar is looked up lazily here. Status text is cleared unless it is
                    // the unknown-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek_bar_56150);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        updateTransportButtons(false);
                        if ((blinker != null) && (positionText != null)) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        if ((statusMessage != null) && !statusMessage.equals(getString(R.string.unknown_track_56150))) {
                            setStatusText("");
                        }
                        break;
                    // refreshPlaybackUi restarts the once-a-second position loop for the new
                    // playing state.
                    case Playing:
                        refreshPlaybackUi();
                        updateTransportButtons(true);
                        if ((blinker != null) && (positionText != null)) {
                            blinker.stop();
                            positionText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Starts blinking; the play button becomes visible again.
                    case Paused:
                        updateTransportButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setPositionText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the unknown-track string. Real text that arrives while the
                // service is stopped and a real status is showing is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.unknown_track_56150);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusMessage != null) && !statusMessage.equals(getString(R.string.unknown_track_56150))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // A null message leaves the status unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. The
     * activity field must be set before execute, since doInBackground reads the activity's
     * playlist and services through it. The result says whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Set by whoever runs the task; doInBackground dereferences it with no check.
         */
        Radio53379 activity;

        @Override
        protected final Boolean doInBackground(Object[] unused) {
            boolean itemsUpdated = false;
            // Nothing is done without both a playlist and the cache service, and the result stays
            // false.
            Playlist playlist = this.activity.playlist;
            if ((playlist != null) && (this.activity.cacheService != null)) {
                // The local named networkAvailable holds NetworkState.isStorageReadable(); cached
                // files count as present only when it is true.
                boolean networkAvailable = NetworkState.isStorageReadable();
                boolean cacheEnabled = NetworkState.isDownloadAllowed();
                boolean playThisPlaylist = false;
                AudioItem current;
                int count, i;
                // With an audio service the full pass runs: file checks, queued downloads and
                // play-state statuses. Without one, only the file checks below run.
                if (this.activity.audioService != null) {
                    playThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With the service playing another list, the empty item is used, so no row
                    // counts as current.
                    current = playThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    // Stops early once the task is cancelled.
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(filePath);
                                boolean cacheFileAvailable;
                                // A record marked cached whose file is missing is uncached. A
                                // DOWNLOADED record becomes cached if its file exists, otherwise
                                // NONE. Both count as updates.
                                if (cacheItem.cached) {
                                    cacheFileAvailable = networkAvailable &&
                                            (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.cachePath(cacheItem.fileName)).exists();
                                    if (!cacheFileAvailable) {
                                        this.activity.cacheService.setCached(filePath, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileAvailable = networkAvailable &&
                                            (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.cachePath(cacheItem.fileName)).exists();
                                    if (cacheFileAvailable) {
                                        this.activity.cacheService.setCached(filePath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so a status set in this iteration isn't seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A stale PLAYING or STREAMING record on any track other than
                                    // the one the service is playing from this list is set to
                                    // STOPPED.
                                    if (!playThisPlaylist || !isCurrent) {
                                        this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (playThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file checks as above, with no audio service to compare against.
                    count = this.activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (this.activity.cacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(filePath);
                                boolean cacheFileAvailable;
                                if (cacheItem.cached) {
                                    cacheFileAvailable = networkAvailable &&
                                            (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.cachePath(cacheItem.fileName)).exists();
                                    // A cached record with its file present needs no change and
                                    // leaves the result unchanged.
                                    if (cacheFileAvailable) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(filePath, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileAvailable = networkAvailable &&
                                            (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.cachePath(cacheItem.fileName)).exists();
                                    if (cacheFileAvailable) {
                                        this.activity.cacheService.setCached(filePath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records neither cached nor DOWNLOADED are skipped.
                                    continue;
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                }
            }
            return itemsUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task wasn't cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (this.activity.playlistView != null)) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Inner receiver for the playlist manager's broadcasts; see each action below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.PlayOrder playOrder;
            if ("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since it compares the service's
                // list with the screen's old list. A service with no list also gets the new one.
                boolean pushToAudio = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio53379.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playOrder = getPlaylistOrder();
                Playlist loadedList = Radio53379_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // The manager's loaded list replaces the screen's. Repeat is reset to OFF
                    // while the current play order is kept.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // expandPlaylistTo already hands the list to the service when it fits;
                    // pushToAudio below covers the rest of the decision made above.
                    expandPlaylistTo(playlist);
                    updatePlaylistView();
                    // The loaded list is written back through the manager; the SAVED broadcast
                    // that follows needs no handling.
                    savePlaylistFile();
                    if (pushToAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built by a full expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, except the list isn't saved again here
                // (expandPlaylist asked the manager to save after expanding) and the UI isn't
                // refreshed. Refresh progress is always stopped.
                boolean pushToAudio = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio53379.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playOrder = getPlaylistOrder();
                Playlist loadedList = Radio53379_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    expandPlaylistTo(playlist);
                    updatePlaylistView();
                    if (pushToAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
            } else if ("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.Radio53379.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only an expansion error stops the
                // refresh progress; load and save errors are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
