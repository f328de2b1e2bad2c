/*
 * Runs a radio screen that lists one fixed playlist, plays its tracks through a bound
 * AudioService, and keeps an AudioCacheService in step with the list. onCreate builds the playlist
 * straight from resource arrays, or asks Radio13827_PlaylistManager to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into the active
 * playlist. onStart binds the audio service and registers three local receivers, and onStop undoes
 * both and saves the playlist. Buttons and menus send action intents to the service, and its
 * state, position and text broadcasts drive the now-playing line, the time label, its blinking and
 * the transport buttons. Per-track context actions cover track info dialogs, sharing, cache
 * downloads and setting a track as ringtone, notification or alarm behind write-settings and
 * storage permission checks.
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
import unnamed.PlayerType;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ServiceBinder;
import unnamed.ThemeAttributes;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoadTask;
import unnamed.TrackInfoTask;

public class Radio13827 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Set to true by the static initializer and not read anywhere in this class.
     */
    private static boolean enabled;
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper;
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection and nulled only in onDestroy, so every use
     * must allow for null before the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled in by cacheServiceConnection. Most cache context actions call it directly when
     * present and otherwise fall back to starting AudioCacheService with an action intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastRegistry;
    /**
     * Background cache reconciliation. onStop cancels it and drops the reference so a finished or
     * stale task is never reused.
     */
    private CacheSyncTask syncTask;
    /**
     * Track info dialog content view, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is saved with the instance state and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold the dialog text between setTrackInfo and onPrepareDialog,
     * and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is loading. While it is non-null it is saved as "GettingTrackInfo",
     * and onCreate treats the dialog as showing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last URI recorded as giving bad HTML. isNewBadHtml compares against it, and the field is
     * volatile because loader callbacks may touch it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service exist. onCreate clears
     * it, and it is cleared again after the attempt.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both dismiss paths of dialog 2
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader serviceBinding;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme default, and it is later
     * passed to ThemeHelper.getAppName.
     */
    int defaultColor;
    /**
     * Pending ringtone request: the code is 1, 2 or 3 (ringtone, notification, alarm), and
     * pendingRequestType holds the track index despite its name. -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast is reused so a rapid run of messages replaces the shown text instead of
     * queueing new toasts.
     */
    private Toast toast;
    /**
     * accentColor tints the transport icons and texts. textColor is derived from it in
     * applyThemeColor.
     */
    private int accentColor;
    private int textColor;
    /**
     * audioServiceBound and audioServiceBinding together keep onStart and playTrack from binding a
     * second time while a bind is complete or in flight.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Flags that gate both the context menu entries and their handling in onContextItemSelected.
     * Only showPlayMenu and showShareAction start out true.
     */
    private boolean showRingtoneMenu;
    private boolean showCacheMenu;
    private boolean showDeleteMenu;
    private boolean showPlayMenu;
    private boolean showShareAction;
    /**
     * Phase of the time-label blink; it flips on every blink tick.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, the main thread, so the Runnables posted
     * to it from loader callbacks touch views there.
     */
    private final Handler mainHandler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once when both service and playlist are ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Calls the blink Runnable repeatedly while started; startBlink and stopBlink drive it from
     * the paused and playing states.
     */
    private BlinkController blinkTimer;
    /**
     * Refreshes the seek bar and time label once a second while the service reports playing, and
     * stops rescheduling itself as soon as it does not.
     */
    private Runnable progressTicker;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.title_radio_13827);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio13827.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "radio_event" by lowercasing the fixed type string.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the -1 "unset" markers and the default menu flags, and builds the two service
     * connections and the two timer callbacks, all of which capture this activity.
     */
    public Radio13827() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.textColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.showRingtoneMenu = false;
        this.showCacheMenu = false;
        this.showDeleteMenu = false;
        this.showPlayMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceRef points at the
                // AudioService. The get() result can be null, so later steps check audioService
                // again.
                Radio13827.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio13827.this.audioServiceBound = true;
                // Runs first so the time label and buttons reflect the service as soon as it is
                // bound, even if no playlist is loaded yet.
                Radio13827.this.refreshPlaybackUi();
                // A service already paused on this playlist resumes the blinking time label that
                // marks the paused state.
                if (Radio13827.this.audioService != null && Radio13827.this.isPlayingPlaylist() && Radio13827.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio13827.this.startBlink();
                }
                if (Radio13827.this.playlist != null && Radio13827.this.audioService != null) {
                    final Playlist servicePlaylist = Radio13827.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed ours, so that play
                    // commands sent later find the right tracks.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio13827.this.audioService.setPlaylist(Radio13827.this.playlist);
                        Radio13827.this.audioService.playerType = 3;
                        Radio13827.this.audioService.setAutoResume(false);
                    }
                    else if (Radio13827.this.playlist.isSameAs(servicePlaylist)) {
                        Radio13827.this.playlist = servicePlaylist;
                        Radio13827.this.audioService.playerType = 3;
                        Radio13827.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Radio13827.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Example: with autoPlayTrack = 2 and the service stopped, track 2 plays. If
                    // the service is paused on another playlist, track 2 also plays; if it is
                    // paused on this one, it stays paused. Both auto-play markers are cleared
                    // either way.
                    if (Radio13827.this.autoPlayTrack >= 0) {
                        final boolean isCurrent = Radio13827.this.playlist.isSameAs(Radio13827.this.audioService.getPlaylist());
                        if (Radio13827.this.audioService.isStopped() || (Radio13827.this.audioService.isPaused() && !isCurrent)) {
                            Radio13827.this.playTrack(Radio13827.this.autoPlayTrack);
                        }
                        Radio13827.this.autoPlayTrack = -1;
                        Radio13827.this.autoPlayPending = false;
                    }
                    else if (Radio13827.this.autoPlayPending) {
                        Radio13827.this.playTrack(0);
                        Radio13827.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the audioService reference itself stays until
                // onDestroy.
                Radio13827.this.audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio13827.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio13827.this.cacheServiceBound = true;
                // Switches the cache service to the shared "audio_cache.dat" file before merging
                // this screen's own cache file into it.
                Radio13827.this.audioCacheService.switchFile("audio_cache.dat");
                Radio13827.this.audioCacheService.mergeAndDelete("Radio13827_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio13827.this.cacheServiceBound = false;
                Radio13827.this.serviceBinding = null;
            }
        };
        // Each tick shows the label (0, VISIBLE) when blinkVisible is true and hides it (4,
        // INVISIBLE) otherwise, then flips the flag. INVISIBLE keeps the label's layout space, so
        // the bar does not jump.
        this.blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio13827.this.timeView != null) {
                    final TextView blinkingView = Radio13827.this.timeView;
                    int visibility;
                    if (Radio13827.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    blinkingView.setVisibility(visibility);
                    Radio13827.this.blinkVisible = !Radio13827.this.blinkVisible;
                }
            }
        });
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Radio13827.this.audioService != null) {
                    if (Radio13827.this.seekBar != null) {
                        // A position of -1 means the service has no position, so the label falls
                        // back to "0:00".
                        final int position = Radio13827.this.audioService.getPosition();
                        if (position != -1) {
                            Radio13827.this.seekBar.setProgress(position);
                            Radio13827.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio13827.this.seekBar.setProgress(position);
                            Radio13827.this.setTimeText("0:00");
                        }
                        if (Radio13827.this.audioService.isPlaying()) {
                            // The ticker is posted on the seek bar when one exists and on the time
                            // label otherwise. In both cases it re-posts only while playing, so
                            // pausing ends the loop without explicit removal.
                            Radio13827.this.seekBar.postDelayed(Radio13827.this.progressTicker, 1000L);
                        }
                    }
                    else {
                        final int position = Radio13827.this.audioService.getPosition();
                        if (position != -1) {
                            Radio13827.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio13827.this.setTimeText("0:00");
                        }
                        if (Radio13827.this.audioService.isPlaying()) {
                            Radio13827.this.timeView.postDelayed(Radio13827.this.progressTicker, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        Radio13827.enabled = true;
        Radio13827.activityHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service plays a list that is neither our current one nor equivalent to the new one, it
     * returns early and leaves the service alone. With no service or null input it does nothing.
     */
    private void applyPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // equals is compared against the field this.playlist, not the parameter, so index
                // carrying only runs when the service holds a different instance.
                if (!servicePlaylist.equals((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever it has a playlist, so savePlaybackState
                // records the state that is really current.
                playlist.playerState = this.audioService.getState();
            }
            // Reached also when the service has no playlist, in which case the new list is handed
            // over with no index changes.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 asks for a contrast color derived from a theme attribute; any other value is
     * used as is. If the attribute does not resolve, accentColor keeps its previous value. The
     * play, forward and rewind icons and the now-playing and time texts are then tinted.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int attributeId = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (attributeId != 0) {
                this.accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attributeId));
            }
        }
        else {
            this.accentColor = color;
        }
        // textColor starts as the accent and is replaced by a blend with the theme color when the
        // attribute resolves.
        this.textColor = this.accentColor;
        final int attributeId = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (attributeId != 0) {
            this.textColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, attributeId), this.accentColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.forward);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.nowPlaying);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.rewind);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older releases are treated as always
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)", and a linked item appends " " and its URI. With no title it falls back to the URI,
     * or to an empty string. The result is always wrapped in the listening_snippet resource.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesised part lists only the non-empty fields, separated by ", ",
                    // in artist, album, year order.
                    String string = title + " (";
                    if (hasArtist) {
                        String withDetails = string + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        string = withDetails;
                    }
                    else if (hasAlbum) {
                        String withDetails = string + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        string = withDetails;
                    }
                    else if (hasYear) {
                        string = string + year;
                    }
                    title = string + ")";
                }
                if (audioItem.hasLink()) {
                    String withLink = title;
                    if (title.length() > 0) {
                        withLink = title + " ";
                    }
                    title = withLink + audioItem.uri;
                }
                s = title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_snippet, s);
    }

    /**
     * Maps the ringtone types used in this class, 1, 2 and 4, to their display names. Any other
     * value throws IllegalArgumentException; the callers shown pass only these three.
     */
    private String getRingtoneTypeName(final int n) {
        switch (n) {
            case 2: {
                return this.getString(R.string.notification_description);
            }
            case 1: {
                return this.getString(R.string.ringtone_description);
            }
            case 4: {
                return this.getString(R.string.alarm_description);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
    }

    /**
     * Named preferences shared under a fixed file name. setPlaylistMode and setRepeatMode persist
     * PLAYLIST_MODE and REPEAT_MODE here, separate from the per-activity getPreferences store.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the loaded playlist's order, then the service's order, then SEQUENTIAL. Because
     * the local starts as null, the first branch always runs.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        if (playOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. The template is published through setCurrentPlaylist before the service starts, so
     * the manager finds it. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio13827_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio13827/radio_playlist_226431_241078_13827";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio13827_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio13827_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio13827_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio13827_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio13827_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13827_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now, or defers it until the refresh menu item exists.
        this.showRefreshProgress();
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * is treated as having it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the cached file exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(final String s) {
        return this.audioCacheService != null && s != null && s.length() > 0 && new File(this.audioCacheService.cachePath(s)).exists();
    }

    /**
     * True for any non-null URI other than the one recorded as bad. With lastBadHtml still null,
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Guard used throughout: the service must exist, a playlist must be loaded, and the service's
     * playlist must be equivalent to ours.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * maxAge is in milliseconds; onCreate passes one day (24 × 60 × 60 × 1000 = 86400000) or 0,
     * and onRestart passes one day. The manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.action.LOAD", null, this, Radio13827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13827_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The index is set before the handover so the service receives the selection. Without an
     * adapter item at n or without a service, only the local index changes.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            // The play action comes from the service itself, and the intent targets its class, so
            // the track index extra reaches that service's start handler.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached view makes refreshPlaybackUi fetch the service's now-playing
            // text again, since it sets the text only when nowPlayingView is null.
            this.nowPlayingView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // The play intent doubles as the bind intent (flag 1 is BIND_AUTO_CREATE). The
                // connection callback then refreshes the UI once bound.
                this.bindService(intent, this.audioServiceConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. When the service is active, it
     * shows the current position and restarts the once-a-second ticker; when it is not, the time
     * resets to "0:00".
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.nowPlayingView == null) {
                    this.setNowPlayingText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                this.setTimeText(time);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Removing before posting keeps repeated refreshes from stacking several
                    // tickers on the same label.
                    this.timeView.removeCallbacks(this.progressTicker);
                    this.timeView.postDelayed(this.progressTicker, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updateTransportButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and rebinds it on later calls, then restores the scroll
     * position saved under "listIndex" by savePlaybackState. It then applies any pending
     * auto-play. The markers are cleared only when both playlist and service exist, so an unbound
     * service leaves them for its connection callback.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.radio13827_playlist_item));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Stores the pending request, then asks the user to grant write-settings access. A positive
     * answer opens the system screen with request code 50, handled in onActivityResult; negative
     * or cancel clears the pending request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        this.showConfirmDialog(this.getString(R.string.ringtone_settings_permission_needed), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE; any other button clears the pending
                    // request.
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                        Radio13827.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio13827.this.pendingRequestCode = -1;
                        Radio13827.this.pendingRequestType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio13827.this.pendingRequestCode = -1;
                Radio13827.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Looks up the seek bar if it is not cached yet, then zeroes it and the time label, as used
     * when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekBar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Persists the list scroll position, plus the playlist's player state and current track, in
     * the activity's private preferences. A position of -1 (no fully visible row) is stored as 0.
     * commit writes synchronously, so the values exist before onPause returns. Without a layout
     * manager nothing is saved.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE service starts, because
     * the manager takes the playlist from there rather than from the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.action.SAVE", null, this, Radio13827_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13827_playlist.json");
        Radio13827_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and looks up the view
     * lazily.
     */
    private void setNowPlayingText(final String statusText) {
        this.statusText = statusText;
        if (this.nowPlayingView == null) {
            this.nowPlayingView = (TextView)this.findViewById(R.id.nowPlaying);
        }
        if (this.nowPlayingView != null) {
            this.nowPlayingView.setText(statusText);
        }
    }

    /**
     * Updates both the local playlist and the service's copy, which may be the same object, then
     * persists the order by name. A null or empty message skips the toast, which the options menu
     * relies on.
     */
    private void setPlaylistMode(final Playlist.PlayOrder playOrder, final String s) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the mode through the service's setter and on the local playlist, persists it by name,
     * and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, which become ringtone types
     * 1, 2 and 4. Without storage permission it returns after asking, and
     * onRequestPermissionsResult later finishes using pendingRequestType as the track index.
     * Example: notification on track 5 with permission already granted calls startSetRingtone(5,
     * 2) at once.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.permission_needed), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // The request code is read back from the field, so the permission
                                // result arrives with the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio13827.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio13827.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio13827.this.pendingRequestCode = -1;
                                Radio13827.this.pendingRequestType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio13827.this.pendingRequestCode = -1;
                        Radio13827.this.pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1: {
                this.startSetRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, 4);
                break;
            }
        }
        // Reached only on the granted path, which clears the pending request here.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Looks up the time label lazily and ignores the call when the layout has no such view.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * A LoadResult other than the shared empty one adds its song title after a blank line and
     * builds the status block. Any other result leaves only the item title. Artist, album and year
     * are always cleared, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        if (loadResult != null && loadResult != LoadResult.empty()) {
            final String property = System.getProperty("line.separator");
            String trackInfoTitle;
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + loadResult.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            this.trackInfoTitle = trackInfoTitle;
            // Joins five lines with the platform line separator. The first line picks one of two
            // status strings by whether streamStatus is non-zero, and the rest format the listener
            // and bitrate counters from the result.
            this.trackInfoShoutcast = this.getString(loadResult.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing) + property + this.getString(R.string.title_port_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)) + property + this.getString(R.string.title_listen_url, Integer.valueOf(loadResult.peakListeners)) + property + this.getString(R.string.title_genre, Integer.valueOf(loadResult.maxListeners)) + property + this.getString(R.string.title_bitrate, Integer.valueOf(loadResult.bitrate));
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the spinner on the refresh item if it exists. Otherwise it leaves refreshPending true
     * for onCreateOptionsMenu to retry once the menu is built.
     */
    private void showRefreshProgress() {
        this.refreshPending = true;
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.showProgress(this.refreshMenuItem);
            this.refreshPending = false;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Checks in order: external storage mounted, playlist loaded, index valid, item not a stream,
     * and telephony present for type 1 only. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, this.getString(R.string.cannot_set_offline_item, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || ringtoneType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.ringtone_install_error, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stopping also forces the label visible, so it cannot stay stuck in the hidden blink phase;
     * nothing happens while timeView is null.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(0);
        }
    }

    /**
     * While this playlist is playing, the play button is hidden (8, GONE) and the forward button,
     * which onClick maps to the pause action, is shown (0); otherwise they swap.
     */
    private void updateTransportButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton)this.findViewById(R.id.forward);
        }
        if (this.nextButton != null) {
            if (showPause) {
                this.nextButton.setVisibility(0);
            }
            else {
                this.nextButton.setVisibility(8);
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action, and the item id carries the track index, which
     * onContextItemSelected reads back. Group 6 opens the track info flow. Groups 1 to 4 appear
     * only when their flags allow, and group 1 also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, n, 0, R.string.action_play);
            }
            else {
                menu.setHeaderTitle(R.string.context_song);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, n, 0, R.string.menu_item_set_ringtone);
            }
            if (this.showCacheMenu) {
                menu.add(2, n, 0, R.string.menu_item_set_notification);
            }
            if (this.showDeleteMenu) {
                menu.add(3, n, 0, R.string.menu_item_set_alarm);
            }
            if (this.showPlayMenu) {
                menu.add(4, n, 0, R.string.menu_item_share);
            }
        }
    }

    /**
     * Request 50 is the return from the system write-settings screen. If access is now granted,
     * the pending request resumes through setRingtoneWithPermission, which may go on to ask for
     * storage permission; otherwise it is dropped. super still runs for every code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the transport controls. Play hands the playlist to the service and sends play
     * with the current index, or 0 when no playlist exists. Forward sends pause and rewind sends
     * stop. showAll and showQueued step back or forward through the service, or, when the service
     * is on another list, move only the local selection and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    // getCurrentIndex may return -1 here; the service receives that value
                    // unchanged.
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.forward) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.rewind) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.showAll) {
            if (this.isPlayingPlaylist()) {
                // audioService is non-null here because isPlayingPlaylist has checked it.
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.showQueued) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.toggleOrder) {
            if (this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.shuffle_toast));
            }
            else {
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.play_all_toast));
            }
        }
        else if (id == R.id.toggleRepeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF. Each step shows its own toast.
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, this.getString(R.string.loop_one_toast));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, this.getString(R.string.loop_playlist_toast));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, this.getString(R.string.loop_off_toast));
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. An item id of -1 and
     * unknown groups go to super. Groups whose flag is off break out and return true. Most cache
     * actions call AudioCacheService directly when bound and otherwise start it with an action
     * intent.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Opens the progress dialog (3); onPrepareDialog then loads the info for
            // pendingTrackItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isStream();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (!this.showRingtoneMenu) {
                    break;
                }
                // Write-settings access is checked before storage permission, since setting a
                // ringtone needs both.
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, itemId);
                    return true;
                }
                this.requestWriteSettings(1, itemId);
                return true;
            }
            case 2: {
                if (!this.showCacheMenu) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, itemId);
                    return true;
                }
                this.requestWriteSettings(2, itemId);
                return true;
            }
            case 3: {
                if (!this.showDeleteMenu) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, itemId);
                    return true;
                }
                this.requestWriteSettings(3, itemId);
                return true;
            }
            case 4: {
                if (this.showPlayMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String formatTrackTitle = this.formatTrackTitle(item);
                            // When the formatted title is empty, the fallback text uses the app
                            // name instead.
                            final String text = formatTrackTitle.length() == 0 ? this.getString(R.string.listening_snippet, ThemeHelper.getAppName(this, this.defaultColor)) : formatTrackTitle;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download with auto-play, only for downloadable non-stream items. It prepares a
            // PendingIntent that will later play this track, carrying the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the saved
            // playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so a new one does not reuse an earlier
                        // PendingIntent built for another track.
                        final int requestCode = NotificationIds.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio13827_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio13827_PlaylistManager.createLoadIntent(this, "Radio13827_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows position_error instead of queueing the
                        // download.
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            }
            // Plain download without auto-play, under the same downloadable and non-stream rule.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (groups 16 and 17) act only when the item is the current track of the
            // playlist the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            }
            // Resets saved progress to 0. If the item is the current track, playback stops first;
            // if it is not, the progress is reset only when the cache service is bound. The list
            // redraws only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(item.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    return true;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Inflates the transport bar and wires its buttons, sets up the list, restores the saved
     * state, and takes the auto-play track only on a fresh launch. It then obtains the playlist:
     * it waits on a busy manager, loads a saved copy of an expandable playlist, or builds it in
     * place from the resource arrays. Finally it loads the banner and applies the theme color.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastRegistry = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.title_radio_13827);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.transport);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.action_bar_layout);
            // -1 is View.NO_ID, so the inflated layout keeps the ids from its own XML.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton)this.findViewById(R.id.forward);
        }
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }
        if (this.prevButton == null) {
            this.prevButton = (ImageButton)this.findViewById(R.id.rewind);
        }
        if (this.prevButton != null) {
            this.prevButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.track_list);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ThemeHelper.getDefaultColor(this);
        }
        // Local flag that is true when the dialog was showing or a track info load was pending. It
        // shortens the playlist maxAge below.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setNowPlayingText(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Read only when there is no saved state, so recreation after rotation does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is computed here only on a fresh start, because
        // a restore takes it from the bundle.
        if (Radio13827_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.radio13827_types, R.array.radio13827_files));
            }
            if (Radio13827_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio13827_types, R.array.radio13827_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A cached playlist up to one day old is accepted normally; with track info
                // showing, maxAge 0 is requested instead.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio13827/radio_playlist_226431_241078_13827";
                final Playlist.PlaylistExpander expander = playlistExpander.loadResources(this, R.array.radio13827_files, R.array.radio13827_titles, R.array.radio13827_descriptions, R.array.radio13827_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                // Non-expandable playlists are built synchronously and shown at once, so no
                // manager round trip is needed.
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.bannerLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate loading spinner; cancelling it cancels the running loader and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null)).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio13827.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio13827.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio13827.this.trackInfoTask != null) {
                            Radio13827.this.trackInfoTask.cancel(true);
                            Radio13827.this.trackInfoTask = null;
                            Radio13827.this.pendingTrackItem = null;
                            Radio13827.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Shows the share action always (2 is SHOW_AS_ACTION_ALWAYS) or removes it. The refresh item
     * is kept only when needRefreshAction is set, and a deferred spinner request is applied once
     * the item exists. It returns the result of the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.share_menu_res_226431, menu);
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (this.refreshPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.bannerLayout));
    }

    /**
     * Cancels any track info loader and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a loaded playlist. The sequential and shuffle items change the order
     * silently and leave handled false, so super also sees them. Refresh saves the scroll position
     * before expanding. Share builds its text from the service when active, otherwise from the
     * playlist's current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.action_notifications: {
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeatNone: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeatOne: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeatAll: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.sequential: {
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle: {
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.rewind: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.action_refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_selection placeholder counts as no text, so it is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_selection))) {
                        s = this.getString(R.string.listening_snippet, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                String text;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_snippet, ThemeHelper.getAppName(this, this.defaultColor));
                }
                else {
                    text = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state each time the screen leaves the foreground, and ends the
     * configuration-change marker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For dialog 2 it fills each row (artist, album, year, status block, description): the icon,
     * layout and text are shown (0) for non-empty values and hidden (8, GONE) otherwise. For
     * dialog 3 it starts the loader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View artistIcon = this.trackInfoView.findViewById(R.id.artistIcon);
                final View artistLayout = this.trackInfoView.findViewById(R.id.artistLayout);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artistText);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(0);
                    }
                    if (artistLayout != null) {
                        artistLayout.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(8);
                    }
                    if (artistLayout != null) {
                        artistLayout.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumIcon = this.trackInfoView.findViewById(R.id.albumIcon);
                final View albumLayout = this.trackInfoView.findViewById(R.id.albumLayout);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.albumText);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(0);
                    }
                    if (albumLayout != null) {
                        albumLayout.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(8);
                    }
                    if (albumLayout != null) {
                        albumLayout.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearIcon = this.trackInfoView.findViewById(R.id.yearIcon);
                final View yearLayout = this.trackInfoView.findViewById(R.id.yearLayout);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.yearText);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(0);
                    }
                    if (yearLayout != null) {
                        yearLayout.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(8);
                    }
                    if (yearLayout != null) {
                        yearLayout.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastIcon = this.trackInfoView.findViewById(R.id.shoutcastIcon);
                final View shoutcastLayout = this.trackInfoView.findViewById(R.id.shoutcastLayout);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcastText);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(0);
                    }
                    if (shoutcastLayout != null) {
                        shoutcastLayout.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(8);
                    }
                    if (shoutcastLayout != null) {
                        shoutcastLayout.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionIcon = this.trackInfoView.findViewById(R.id.descriptionIcon);
                final View descriptionLayout = this.trackInfoView.findViewById(R.id.descriptionLayout);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.descriptionText);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(0);
                    }
                    if (descriptionLayout != null) {
                        descriptionLayout.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scroller);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling before layout would have no content to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio13827.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(8);
                    }
                    if (descriptionLayout != null) {
                        descriptionLayout.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            // With no item to load, it posts a follow-up to the main handler and returns without
            // starting a task.
            if (item == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Radio13827$18(this));
                }
                return;
            }
            if (!item.trackType.isStream()) {
                this.pendingTrackItem = item;
                final Radio13827$15 trackLoadCallback = new Radio13827$15(this, item);
                // Bundled assets are opened as a file descriptor under the playlist folder, for
                // example folder "radio" and URI "a.mp3" give "radio/a.mp3". If opening fails, the
                // loading state is cleared and a follow-up is posted.
                if (item.isAsset()) {
                    final AssetDownloadTask assetTask = new AssetDownloadTask(trackLoadCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Radio13827$17(this, item));
                        }
                        return;
                    }
                }
                // Non-stream items that are not assets are loaded from their URI by HtmlLoadTask.
                final HtmlLoadTask htmlTask = new HtmlLoadTask(trackLoadCallback);
                this.trackInfoTask = htmlTask;
                htmlTask.execute(new String[] { item.uri });
                return;
            }
            // Streams are queried only when their URI is not the one recorded as bad; the recorded
            // one skips straight to the dialog with an empty result.
            if (this.isNewBadHtml(item.uri)) {
                this.pendingTrackItem = item;
                final TrackInfoLoadTask loadTask = new TrackInfoLoadTask(new Radio13827$15(this, item));
                this.trackInfoTask = loadTask;
                loadTask.execute(new String[] { item.uri });
                return;
            }
            this.showTrackInfo(item, LoadResult.empty());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the permission prompt: request codes 1, 2 and 3 become
     * ringtone types 1, 2 and 4, and only grantResults[0] == 0 (PERMISSION_GRANTED) proceeds. An
     * empty result array, as after an interrupted prompt, counts as denied. The pending request is
     * cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingRequestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * After returning to a screen with an expandable playlist, the ad state is reset and the
     * playlist refreshed according to the manager's last status: expand again after EXPANDED,
     * reload with a one-day limit after SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            final PlaylistStatus status = Radio13827_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is omitted and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scroller = this.trackInfoView.findViewById(R.id.scroller);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless bound or binding already, then registers the three local
     * receivers, each only if it is currently null. onStop nulls them again, so each start
     * registers them exactly once. The final refresh does nothing until the bind sets
     * audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastRegistry.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.broadcastRegistry.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.broadcastRegistry.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and
     * cancels the sync task. It unbinds and resets both bind flags so the next onStart rebinds,
     * unregisters and nulls the receivers, drops the cached views so they are looked up again, and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio13827_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastRegistry.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastRegistry.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastRegistry.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.nowPlayingView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Also clears refreshPending, so a spinner deferred before the menu existed is not shown
     * later.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * A toolbar color of -1 leaves the transport background as it is; the second color always goes
     * to applyThemeColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int color) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.transport);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.podcast_activity_with_ad);
    }

    /**
     * Called when a track info loader finishes, possibly off the main thread, so the dialog work
     * is posted to mainHandler. The loader state is cleared at once so a later cancel finds
     * nothing to cancel. The posted step removes the spinner, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio13827.this.removeDialog(3);
                    Radio13827.this.setTrackInfo(pendingTrackItem, loadResult);
                    Radio13827.this.trackInfoScrollY = 0;
                    Radio13827.this.showingTrackInfo = true;
                    Radio13827.this.showDialog(2);
                    Radio13827.this.isNewBadHtml(pendingTrackItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the service
     * exists, with the current playback state. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only then. The activity field must be set before execute,
     * and the loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio13827 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean canUseCache = NetworkState.isStorageReadable();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() takes the place
                    // of a current item in the isSameAs comparison below.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is missing, or whose
                                    // storage cannot be read, loses its cached flag.
                                    if (!(canUseCache && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only if downloadable and not a stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state is skipped by
                            // continue, without marking a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final CacheItem.CacheState playbackState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run. The continue statements skip
                    // items whose records already match the disk, so changed stays false for them.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (canUseCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or one that found no changes, leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED must carry
     * a valid PlaybackState name, since valueOf throws on any other value. Each state sets the
     * buttons, blinking and time, and the list is redrawn afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio13827.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Radio13827.this.audioService != null) {
                            Radio13827.this.setNowPlayingText(Radio13827.this.audioService.getNowPlayingText());
                        }
                        Radio13827.this.updateTransportButtons(true);
                        Radio13827.this.stopBlink();
                        if (Radio13827.this.seekBar != null) {
                            Radio13827.this.seekBar.setProgress(0);
                        }
                        Radio13827.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio13827.this.refreshPlaybackUi();
                        Radio13827.this.updateTransportButtons(true);
                        Radio13827.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Radio13827.this.updateTransportButtons(false);
                        Radio13827.this.startBlink();
                        break;
                    }
                    case Stopped: {
                        Radio13827.this.resetSeekBar();
                        Radio13827.this.updateTransportButtons(false);
                        Radio13827.this.stopBlink();
                        // Stopping clears the now-playing text unless it is null or already the
                        // no_selection placeholder.
                        if (Radio13827.this.statusText == null || Radio13827.this.statusText.equals(Radio13827.this.getString(R.string.no_selection))) {
                            break;
                        }
                        Radio13827.this.setNowPlayingText("");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio13827.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio13827.this.seekBar != null) {
                    // A missing position extra counts as 0 and shows "0:00".
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    Radio13827.this.seekBar.setProgress(position);
                    Radio13827.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    Radio13827.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no_selection placeholder. Non-empty text while
                // the service is stopped, and the current status is not the placeholder, is
                // blanked, so a stopped player does not show a stale title.
                String s = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (Radio13827.this.audioService != null && Radio13827.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio13827.this.statusText != null && !Radio13827.this.statusText.equals(Radio13827.this.getString(R.string.no_selection))) {
                        s = "";
                    }
                }
                else {
                    s = Radio13827.this.getString(R.string.no_selection);
                }
                Radio13827.this.setNowPlayingText(s);
            }
            else if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio13827.this.setNowPlayingText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reset repeat to OFF, keep the play order and rebind the adapter; LOADED also saves
     * it and refreshes playback. NOT_LOADED falls back to expanding from resources. Of the error
     * statuses, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it checks whether the service had
                // no playlist or was using the old one; only then is the new list pushed to it
                // below.
                final boolean serviceUsesPlaylist = Radio13827.this.audioService != null && (Radio13827.this.audioService.getPlaylist() == null || Radio13827.this.audioService.getPlaylist().isSameAs(Radio13827.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playlistMode = Radio13827.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio13827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio13827.this.playlist = currentPlaylist;
                    Radio13827.this.playlist.repeatMode = repeatMode;
                    Radio13827.this.playlist.playOrder = playlistMode;
                    Radio13827.this.applyPlaylist(Radio13827.this.playlist);
                    Radio13827.this.refreshPlaylistView();
                    Radio13827.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio13827.this.audioService.setPlaylist(Radio13827.this.playlist);
                        Radio13827.this.audioService.playerType = 3;
                    }
                    Radio13827.this.refreshPlaybackUi();
                    // A service already paused on the new playlist restarts the blinking time
                    // label.
                    if (Radio13827.this.audioService != null && Radio13827.this.isPlayingPlaylist() && Radio13827.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio13827.this.startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio13827.this.expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceUsesPlaylist = Radio13827.this.audioService != null && (Radio13827.this.audioService.getPlaylist() == null || Radio13827.this.audioService.getPlaylist().isSameAs(Radio13827.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playlistMode = Radio13827.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio13827_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio13827.this.playlist = currentPlaylist;
                    Radio13827.this.playlist.repeatMode = repeatMode;
                    Radio13827.this.playlist.playOrder = playlistMode;
                    Radio13827.this.applyPlaylist(Radio13827.this.playlist);
                    Radio13827.this.refreshPlaylistView();
                    if (serviceUsesPlaylist) {
                        Radio13827.this.audioService.setPlaylist(Radio13827.this.playlist);
                        Radio13827.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager provided no playlist.
                Radio13827.this.hideRefreshProgress();
            }
            else if (!"com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Radio13827.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
