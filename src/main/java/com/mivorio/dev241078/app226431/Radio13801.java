/*
 * Drives a playlist player screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls a bound AudioService by sending it start-service intents, then redraws itself from the
 * local broadcasts the service sends back. Loading and expanding the playlist is handed to
 * Radio13801_PlaylistManager. The manager answers with broadcasts, and PlaylistManagerReceiver
 * then swaps the new playlist in and passes it to the service; the manager's static last-playlist
 * slot carries the Playlist object in both directions. The lifecycle methods work in pairs:
 * onStart binds the service and registers three receivers, onStop saves, unbinds and unregisters
 * them, and onSaveInstanceState with onCreate carries the track-info and status text across
 * recreation. Context-menu group ids select per-track actions such as setting ringtones, sharing,
 * caching and showing the track-info dialog, which gathers its data on a background task before
 * dialog 2 appears.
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

/**
 * Owns the local Playlist and mirrors the shared AudioService. The activity is its own click,
 * track-click and track-context-menu listener, so the buttons and the PlaylistAdapter call
 * straight back into onClick, onTrackClick and onCreateTrackContextMenu. Most playback commands
 * are intents built from action strings that audioService supplies, so they need a connected
 * audioService. Screen updates arrive later through AudioServiceReceiver, not as return values.
 */
public class Radio13801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Last text passed to setNowPlayingText. It is saved in onSaveInstanceState, restored in
     * onCreate, and compared with the default now-playing string to decide whether the label
     * should be blanked when playback stops.
     */
    private String statusText;
    /**
     * One checker shared by every instance through a static field. isParentReachable asks it about
     * this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();


    @Override
    protected boolean isDetailActivity() {
        // Returning false marks this screen as a list screen rather than a detail screen for the
        // MivorioActivity base class.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }


    /**
     * The three receiver fields use null to mean "not registered". onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so the pair never registers the same receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and clears the field, and the task's
     * onPostExecute skips the list refresh after cancellation.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Brings the cache service's per-track records into line with the files on disk and with what
     * the player is doing now. The work runs off the UI thread, and the task returns whether any
     * record changed so onPostExecute can redraw the list on the UI thread. The tracks are walked
     * in playlist order, and the walk stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(): doInBackground reads the playlist and both services
         * through this reference and dereferences it without a null check.
         */
        Radio13801 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Does nothing and reports false when there is no playlist or no bound cache service;
            // the file checks below depend on audioCacheService.
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a storage or network change during the loop
                // is only seen on the next run.
                boolean storageReady = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays some other playlist, playingItem becomes the empty
                    // item, so isPlayingItem is false for every track and no live playback state
                    // is written below.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            // Only tracks the cache service already knows as downloaded are
                            // reconciled here; unknown URIs are still checked below for playback
                            // state.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A track flagged as cached loses that flag when storage can't be
                                // read or its file is gone, for example after the cache folder is
                                // cleared outside the app.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only while downloading is
                                // allowed, and only for downloadable tracks that aren't streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. When it is
                            // neither, the loop moves on and leaves the record untouched.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The file is still there, so the cached flag stays and
                                        // nothing changes for this track.
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    // Only DOWNLOADED records that aren't yet flagged cached need
                                    // work; every other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed result, which onPostExecute unboxes to decide whether the adapter must redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object r) {
            Boolean result = (Boolean) r;

            // Redraws the whole list only when something changed and the task wasn't cancelled.
            // notifyDataSetChanged is used because any row's cache state may have moved.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Listens to the playback service's local broadcasts and mirrors them in the player controls,
     * the time label and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other playlist, errors
            // included, so this screen never shows another screen's playback.
            if (!isPlayingOwnPlaylist()) return;

            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                // playing, paused, stopped
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing resets the bar and time to the start, shows the pause button and
                    // stops any pause blink so the time label is visible again.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (statusBlinker != null && timeView != null) {
                            statusBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes time and text through updatePlaybackUi, which also
                    // restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (statusBlinker != null && timeView != null) {
                            statusBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which toggles the time label's visibility on each
                    // tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) statusBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seek_bar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null && timeView != null) {
                            statusBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The status is blanked only when it shows track text. When it already
                        // shows the default now-playing string, that string is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.default_now_playing_text))) {
                            setNowPlayingText("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so the playing and paused marks move with the new state. This
                // relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar progress and the formatted time
                // label; without a seek bar only the label is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the default now-playing string. Real text
                // is blanked out again while the service is stopped and the label already shows
                // track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.default_now_playing_text);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.default_now_playing_text))) {
                        nowPlayingText = "";
                    }
                }
                setNowPlayingText(nowPlayingText);
            } else if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setNowPlayingText(errorMessage);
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Radio13801_PlaylistManager. LOADED and EXPANDED swap in the manager's
     * last playlist, NOT_LOADED starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the old
                // playlist. A service with no playlist at all also counts as playing this screen's
                // list.
                boolean isPlayingOwnPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The loaded list is reset to repeat OFF but keeps the current play order.
                // getPlaylistMode reads it from the old playlist, then from the service, then
                // defaults to SEQUENTIAL.
                Playlist.RepeatMode playlistLoopMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playlistMode = getPlaylistMode();
                // The manager hands the Playlist object over through a static slot rather than in
                // the intent, so a null here means there is nothing to apply.
                Playlist loadedPlaylist = Radio13801_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistLoopMode;
                    playlist.playOrder = playlistMode;
                    // Keeps the service's current index in step with the new list, refreshes the
                    // adapter, and saves the list back through the manager before the service is
                    // pointed at the new object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload, a paused own playback gets its blinking time label back,
                    // matching the state the service reports.
                    if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) statusBlinker.start();
                    }
                }

            } else {
                if ("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // The saved file couldn't be used, so the playlist is rebuilt from the
                    // resource arrays instead.
                    expandPlaylist();
                } else if ("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Same swap as for PLAYLIST_LOADED, but without saving again (expandPlaylist
                    // already asks the manager to save after expanding) and without restoring the
                    // blink.
                    boolean isPlayingOwnPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                    Playlist.RepeatMode playlistLoopMode = Playlist.RepeatMode.OFF;
                    Playlist.PlayOrder playlistMode = getPlaylistMode();
                    Playlist loadedPlaylist = Radio13801_PlaylistManager.getLastPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = playlistLoopMode;
                        playlist.playOrder = playlistMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        if (isPlayingOwnPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Ends the spinner that expandPlaylist or onCreate started.
                    stopRefreshAnimation();
                } else if ("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // A missing status leaves the spinner running; an unknown status name makes
                    // PlaylistStatus.valueOf throw.
                    String statusName = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        if (status == PlaylistStatus.ERROR_EXPANDING) {
                            stopRefreshAnimation();
                        }
                    }
                }
            }
        }
    }


    /**
     * Tint applied to the player buttons and text; applyThemeColors replaces it from the theme or
     * from the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * -1 means not yet resolved. onCreate fills it once from ThemeHelper, and the share fallbacks
     * pass it to ThemeHelper.getAppName.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * These flags decide both which per-track context-menu entries are added and whether
     * onContextItemSelected acts on them. Groups 1, 2 and 3 are ringtone, notification and alarm.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Ringtone request waiting on a permission or settings screen. -1 in both fields means nothing
     * is pending, and every outcome (granted, denied or cancelled) resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year field
     * "1999" it gives "Song (A, 1999)". Without any of the three extras it is just the title, and
     * a linked track also gets its URI after a space. With no title it falls back to the URI. The
     * result always passes through the share_track format string, even when the description is
     * empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = track.artist;
                String albumTitle = track.album;
                String genre = track.year;
                // The three availability flags decide which parts appear and where the commas go,
                // so no empty part leaves a stray ", ".
                boolean artistAvailable = (artistName != null && artistName.length() > 0);
                boolean albumAvailable = (albumTitle != null && albumTitle.length() > 0);
                boolean genreAvailable = (genre != null && genre.length() > 0);
                boolean metadataAvailable = (artistAvailable || albumAvailable || genreAvailable);
                if (metadataAvailable) {
                    description = trackTitle + " (";
                    if (artistAvailable) {
                        description += artistName;
                        if (albumAvailable) {
                            description += ", " + albumTitle;
                        }
                        if (genreAvailable) {
                            description += ", " + genre;
                        }
                    } else if (albumAvailable) {
                        description += albumTitle;
                        if (genreAvailable) {
                            description += ", " + genre;
                        }
                    } else if (genreAvailable) {
                        description += genre;
                    }
                    description += ")";
                } else {
                    description = trackTitle;
                }
                if (track.hasLink()) {
                    if (description.length() > 0) description += " ";
                    description += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        String shareTrack = getString(R.string.share_track, description);
        return shareTrack;
    }

    /**
     * Sets a track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted.
     * Otherwise it asks for the permission, first showing a rationale dialog when Android says one
     * is due. ringtoneType 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Save the requested ringtone type and track for later.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;

        // Check if the permission has not been granted
        if (ContextCompat.checkSelfPermission(Radio13801.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before asking for it again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio13801.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.set_later);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in onRequestPermissionResult().
                                        ActivityCompat.requestPermissions(Radio13801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale discards the pending request so
                                        // a later grant doesn't act on a stale index.
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(Radio13801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

        } else {
            // Set the ringtone using the saved ringtone type and track index.
            switch (pendingRingtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here as well, so a grant that arrives later can't apply a request that has
            // already been served.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. maxAgeMillis is passed through to
     * the manager; onCreate uses 86400000 (24 hours) or 0, and onRestart uses 86400000. The
     * outcome comes back as a LOADED or NOT_LOADED broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.LOAD", null, Radio13801.this, Radio13801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13801_playlist.json");

        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * The text shown in the track-info dialog (id 2). showTrackInfo fills these fields,
     * onPrepareDialog reads them, and they are saved and restored across recreation so the dialog
     * can reappear with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
     * parcelable so a recreated activity still knows which track was asked for.
     */
    AudioItem pendingItem;

    TrackInfoTask trackInfoTask;

    /**
     * Compared with a track URI by isNewHtml to decide whether to start a network lookup. It is
     * volatile so reads see the latest write from any thread, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Called from the loader listener, so the work is posted to the main handler before any dialog
     * is touched. It closes the progress dialog, fills the dialog fields from the track and the
     * load result, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastStatus = "";
                // The shoutcast lines are only built for a non-empty result. They cover the stream
                // status, current and unique listeners, peak listeners, maximum listeners and bit
                // rate, separated by the platform line separator.
                if (loadResult != null && loadResult != LoadResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String fullDescription = loadResult.getSongTitle();
                    // The title is the track title, followed by a blank line and the stream's song
                    // title when the result has one; otherwise the track title alone.
                    if (fullDescription.length() > 0) {
                        fullDescription = track.title + newLine + newLine + loadResult.getSongTitle();
                    } else {
                        fullDescription = track.title;
                    }

                    trackInfoTitle = fullDescription;


                    // A non-zero streamStatus picks the "updated" header, zero picks the "unable
                    // to update" header. The other lines are formatted with the listener counts
                    // and the bit rate.
                    String updated = getString(loadResult.streamStatus != 0 ? R.string.shoutcast_updated : R.string.unable_to_update_shoutcast);
                    shoutcastStatus = updated + newLine;
                    updated = getString(R.string.shoutcast_position, loadResult.currentListeners, loadResult.uniqueListeners);
                    shoutcastStatus += updated + newLine;
                    updated = getString(R.string.shoutcast_peak_listeners, loadResult.peakListeners);
                    shoutcastStatus += updated + newLine;
                    updated = getString(R.string.shoutcast_listeners, loadResult.maxListeners);
                    shoutcastStatus += updated + newLine;
                    updated = getString(R.string.shoutcast_bit_rate, loadResult.bitrate);
                    shoutcastStatus += updated;

                } else {
                    trackInfoTitle = track.title;
                }

                trackInfoShoutcast = shoutcastStatus;

                // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                // title, stream status and description are shown.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                // Must be set before showDialog(2), because onPrepareDialog fills the view only
                // while this flag is true.
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(track.uri);
            }
        });
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks on disk for the path
     * that the cache service builds from that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cachePath(fileName)).exists();
    }

    // Hands a freshly loaded copy of this playlist to the playback service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist this does nothing. When the service holds no
        // playlist yet, the new one is handed over directly with no state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // The return value isn't used; the call only makes sure Playlist's shared setup
                // has run before the comparisons below.
                Playlist.ensureInitialized();
                // Only needed when the service holds some other object than this.playlist. If that
                // object isn't even the same logical playlist, the service is left alone and keeps
                // playing what it has.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Set trackIndex in the playlist to match the currently playing track, if possible.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // being careful not to go out of range, just in case...
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's play state is copied into the new list so savePlaybackState and
                // the adapter see the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Radio13801.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;

    /**
     * The pause button shows only while playing this screen's own playlist; in every other case
     * the play button shows. The buttons are looked up lazily because the player layout is
     * inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingOwnPlaylist());


        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause_button);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Applies the play order to the local list and, when bound, to the service's list, then writes
     * the order's name under PLAYLIST_MODE in the shared player preferences. A non-empty
     * description is also shown as a toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode, String description) {

        if (playlist != null) playlist.playOrder = playlistMode;

        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = playlistMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit() writes synchronously, so the new mode is on disk before the toast
                // appears.
                prefsEditor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }


    /**
     * Pushes the repeat mode to the service, the local list and the player preferences (under
     * REPEAT_MODE), in that order; any of the three is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {

        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }


        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }


    /**
     * One Toast is reused, so pressing a mode button quickly replaces the message rather than
     * queueing several toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio13801.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On Android versions that need it, asks the user to allow "Modify system settings" before a
     * ringtone can be set. The request and track are remembered, and onActivityResult resumes them
     * under request code 50.
     */
    private void promptWriteSettings(final int ringtoneType, final int trackIndex) {
        // Save ringtone type and track index for later if/when the settings are written.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Attempt to launch the "Modify system settings" dialog.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Looked up lazily and kept, since the player controls come from the inflated stub rather than
     * the content view itself.
     */
    private TextView timeView;
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.timeView);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Resource array that the base class reads to learn which activities count as this
        // screen's parents.
        return getResources().getStringArray(R.array.parent_activity_class_names);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_13801);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Picks the player tint. -1 means use the theme's menuScrollTextColor attribute, turned into
     * its contrast color; any other value is used as is. secondaryColor is then blended from the
     * theme color and the tint. The tint goes onto the play, pause and skip icons and onto the
     * now-playing and time labels; a view that can't be found is skipped.
     */
    private void applyThemeColors(int adColor) {
        if (adColor == -1) {
            int colorThemeSecondary = ThemeAttributes.resolveAttribute(this, R.attr.menuScrollTextColor);
            // A zero attribute id means the theme doesn't define the attribute, so primaryColor
            // keeps its earlier value.
            if (colorThemeSecondary != 0) {
                primaryColor = ThemeAttributes.getColor(this, colorThemeSecondary);

                primaryColor = ThemeAttributes.getContrastColor(primaryColor);
            }
        } else {
            primaryColor = adColor;
        }

        secondaryColor = primaryColor;
        int colorThemeSecondary = ThemeAttributes.resolveAttribute(this, R.attr.menuScrollTextColor);
        if (colorThemeSecondary != 0) {
            int color = ThemeAttributes.getColor(this, colorThemeSecondary);
            secondaryColor = ThemeAttributes.blend(color, primaryColor);
        }


        ImageView playButton = (ImageView) findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause_button);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingView = (TextView) findViewById(R.id.nowPlayingView);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.timeView);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView skipButton = (ImageView) findViewById(R.id.skip_button);
        if (skipButton != null) {
            skipButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first because onStart registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_radio_13801);

        int playerLayoutId = R.layout.playlist;

        // Inflates the player layout into the stub. Passing -1 (View.NO_ID) as the inflated id
        // keeps the layout's own root id instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.player_stub);
        if (stub != null) {
            stub.setLayoutResource(playerLayoutId);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }


        // Each button is wired to this activity's onClick, which tells them apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause_button);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (skipButton == null) skipButton = (ImageButton) findViewById(R.id.skip_button);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        // The layout must contain playlistView: several methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.playlistView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, before any share fallback can need it.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getDefaultColor(this);
        }

        // The local flag also becomes true when a track-info lookup was in progress. That makes
        // the playlist load below use a max age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setNowPlayingText(statusText);
            }

            // Spinner and refresh-menu flags are restored so onCreateOptionsMenu rebuilds the same
            // menu and restarts a spinner that was running.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }



        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation doesn't start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager isn't already loading, an expandable playlist is loaded from the saved
        // file and a fixed one is built from the resource arrays straight away. When a load is
        // already running, its broadcast delivers the result instead.
        if (!Radio13801_PlaylistManager.isLoading(this)) {


            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_urls_material);
            if (playlistExpandable) {

                refreshAction = true;

                // Normally accepts a saved copy up to 86400000 ms (one day) old. When the
                // track-info dialog was showing or being fetched, the max age is 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {


                // A fixed playlist is built on this thread with automatic expansion, the current
                // play order and repeat OFF, then shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio13801.this);
                playlistExpander.path = "Radio13801/radio_playlist_226431_241078_13801";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.loadResources(this, R.array.playlist_urls_material, R.array.playlist_tracks, R.array.playlist_tooltips, R.array.playlist_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                loadedExpander.playOrder = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();

                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running. On a fresh start only the expandable and refresh flags
            // are set; if the manager is expanding, the spinner is started too (deferred until the
            // menu exists).
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_urls_material);
                refreshAction = playlistExpandable;
            }

            if (Radio13801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stores the rotation the screen was created in.
            lastRotation = display.getRotation();
        }

        int defaultThemeColor = -1;
        // -1 asks applyThemeColors to take the tint from the theme; onToolbarSwatchReady applies
        // it again later with the palette color.
        applyThemeColors(defaultThemeColor);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is the indeterminate "please
     * wait" progress dialog. They are created once and reused, so their content is filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info_dialog, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on both OK and cancel stops onSaveInstanceState
                            // from bringing the dialog back after recreation.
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

            dialog = alertDialog;
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.wait_for_track_info_message);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait cancels the lookup and clears pendingItem, so the
                    // listener's later callback can't open the info dialog for a track the user
                    // abandoned.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.playlist, menu);



        // When sharing is enabled, the share item is forced into the toolbar with a white icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = (MenuItem) menu.findItem(R.id.sharePlaylist);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.quantum_ic_share_white_24);
                }
            }
        } else {
            menu.removeItem(R.id.sharePlaylist);
        }


        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // startRefreshAnimation reach it, and a spinner that was asked for before the menu existed
        // is started now.
        if (refreshAction) {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refreshPlaylist);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refreshPlaylist);
        }

        // The base class gets the inflater and the menu to add its own items; false is passed as
        // its third argument.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }



    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A freshly built
     * list is first placed in the manager's static slot, then the manager is told to expand it and
     * save it to the JSON file. PLAYLIST_EXPANDED or ERROR comes back through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13801_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio13801.this);
        playlistExpander.path = "Radio13801/radio_playlist_226431_241078_13801";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Playlist newList = playlistExpander.build();
        Radio13801_PlaylistManager.setLastPlaylist(newList);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_urls_material);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_tracks);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_tooltips);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13801_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh spinner
        startRefreshAnimation();
    }


    /**
     * Shows the current playlist, restores the saved scroll position, and starts any auto-play
     * that was asked for once a service is available. It returns early when the list view isn't
     * there.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {

            return;


        }
        // The adapter is created once; later calls only hand it the new list, which keeps the same
        // adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.track_view));
        } else {
            // Update the adapter and notify it of the change.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll index
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Position saved by savePlaybackState under "listIndex"; 0 when nothing was saved.
            int index = preferences.getInt(EXTRA_LIST_POSITION, EXTRA_LIST_POSITION_DEFAULT);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist;
            // own paused playback is left alone. Both requests are cleared whether or not a track
            // started, so each one fires at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingOwnList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOwnList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isPlayingOwnList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOwnList)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }



    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    private final static String EXTRA_LIST_POSITION = "listIndex";
    private final static int EXTRA_LIST_POSITION_DEFAULT = 0;

    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;
    /**
     * Track to play as soon as both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private int lastRotation = -1;


    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingTask;

    /**
     * True while the track-info dialog is up or about to be shown. It gates onPrepareDialog and is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;


    private SharedPreferences getPlayerPreferences() {
        // Preferences file shared by the player screens, holding PLAYLIST_MODE and REPEAT_MODE; it
        // is not the activity-private file used for the scroll position.
        SharedPreferences result = getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
        return result;
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder result = null;

        if (result == null) {
            if (playlist != null) result = playlist.playOrder;
            else if (audioService != null) result = audioService.getPlayOrder();
            else result = Playlist.PlayOrder.SEQUENTIAL;
        }

        return result;
    }


    /**
     * Writes the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state and current index to this activity's private preferences. onPause
     * and refresh call it.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) firstCompletelyVisibleItemPosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_POSITION, firstCompletelyVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private void savePlaylist() {
        // The Playlist object goes through the manager's static slot rather than the intent, so
        // setLastPlaylist must run before the service reads it.
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.action.SAVE", null, Radio13801.this, Radio13801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13801_playlist.json");
        Radio13801_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingOwnPlaylist() {
        // True only when both sides exist and the service's playlist is the same logical list as
        // this screen's.
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 there is no runtime check for system settings, so writing is assumed
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) result = Settings.System.canWrite(this);
        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;

        // A missing TelephonyManager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restore the player type from the last run.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this screen writes into audioService.playerType on
            // every hand-off.
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Init the receiver that will listen for playback changes.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            // The default category matches how the service and the manager tag their broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226431.Radio13801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects, audioService may be null and this does nothing;
        // playbackConnection calls it again once bound.
        updatePlaybackUi();
    }

    /**
     * When the refresh item doesn't exist yet, only progressWhenReady is set, and
     * onCreateOptionsMenu starts the spinner once it builds the menu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu item isn't there yet; start once it is.
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        // Clearing the flag as well stops a deferred start from happening after the work has
        // already ended.
        progressWhenReady = false;
    }

    // Cache service connection.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own cache file is merged into
            // it and deleted; reversing the order would merge into whichever file was active
            // before.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio13801_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };


    // Service connection used for playback.
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;
            // The screen is redrawn as soon as the service is known, since anything received
            // before the bind was ignored.
            updatePlaybackUi();

            if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) statusBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one is given this screen's list, with
                // auto-resume turned off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Give the service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // Adopt the service's copy of this playlist.
                    boolean hasChanged = playlist.isSameAs(audioServicePlaylist);
                    if (hasChanged) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending auto-play or play-first request runs now that the service exists, and
                // is cleared so refreshPlaylistView won't repeat it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    private void setNowPlayingText(String nowPlayingText) {
        // Recorded even when the view is missing, so the text survives in the instance state.
        statusText = nowPlayingText;

        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.nowPlayingView);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(nowPlayingText);
        }
    }
    /**
     * Redraws time, now-playing text and buttons from the service, but only while it plays this
     * screen's list. The now-playing text is fetched only when nowPlayingView is null, which
     * playTrack and onStop force.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.isActive()) {
                if (nowPlayingView == null) setNowPlayingText(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                String positionText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(positionText);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single progress tick chain, however
                        // often this method runs.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private TextView nowPlayingView;
    private SeekBar seekBar;
    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean statusBlinkVisible = false;
    private boolean showShareAction = true;
    /**
     * Flips the time label between visible and invisible on each tick, which gives the blinking
     * "paused" look; the pause branches start it and the state handlers stop it.
     */
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Makes trackIndex current in the local list, hands the list to the service and sends a play
     * intent for that index. It also binds if no binding exists, otherwise it redraws right away.
     * Nothing is sent when the adapter has no item at that index or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackToPlay = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            trackToPlay = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio13801.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces updatePlaybackUi to fetch the new now-playing text on its next run.
            nowPlayingView = null;


            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Starts SetRingtoneService for the track once external storage is mounted, the index is valid
     * and the track isn't a stream. Devices without telephony can't get a phone ringtone. Each
     * failure shows a toast naming the requested ringtone type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);

                if (item != null) {
                    if (item.trackType.isStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_youtube_ringtone, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.ringtone_not_available, Toast.LENGTH_LONG).show();
                        } else {
                            // Create an intent to start the service.
                            Intent intent = new Intent(Radio13801.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.no_track_selected, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_ringtone, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;


        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone_type_ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.ringtone_type_notification);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.ringtone_type_alarm);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Updates the seek bar and time label once a second while the service is playing, and stops
     * rescheduling itself when playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition;
                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition;
                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so Runnables posted from loader callbacks run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are the ringtone types that setRingtoneWithPermission passed. A grant
        // sets the pending track; a denial does nothing. The pending request is cleared afterwards
        // in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's status picks what to do on return: EXPANDED runs
        // the expansion again, SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio13801_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }



    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The parcelable is written only when a lookup is in progress, so onCreate's null check
        // tells the two cases apart.
        if (pendingItem != null) savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live dialog only while it is showing;
        // otherwise the previously stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View textScroller = trackInfoView.findViewById(R.id.track_description_text_scroller);
            if (textScroller != null) {
                trackInfoScrollY = textScroller.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", refreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onToolbarSwatchReady(int adColor, int palettePrimaryColor) {
        // A real swatch color also paints the player area background; the palette color then goes
        // to applyThemeColors, where -1 again means use the theme.
        if (adColor != -1) {
            toolbarColor = adColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.player_stub);
            if (playerLayout != null) playerLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(palettePrimaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the base class signals a delayed ad load.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager isn't already saving or expanding, so two
        // writes to the same file can't overlap.
        if (playlistExpandable && !Radio13801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            // Disconnect from the service.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These view references are dropped so they are looked up again after a restart.
        nowPlayingView = null;
        seekBar = null;

        // The menu spinner is stopped and any deferred start is dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_player);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is handled first. Every other known item starts as handled and is reset to false when
     * it can't act, so it falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int menuItemId = item.getItemId();

        if (!handled) {
            if (menuItemId == R.id.sharePlaylist) {
                String shareMessage = "";
                // While the service is active, the share text is the now-playing text (unless it
                // is the default string) plus the current item's link. Otherwise it describes the
                // current playlist item. When neither gives any text, the app name from
                // ThemeHelper is shared.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.default_now_playing_text))) {
                        shareMessage = getString(R.string.share_track, nowPlaying);
                    }
                    AudioItem playerAudioItem = audioService.getCurrentItem();
                    if (playerAudioItem != null && playerAudioItem.hasLink()) {
                        if (shareMessage.length() > 0) shareMessage += " ";
                        shareMessage += playerAudioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareMessage = describeTrack(audioItem);
                    }
                }

                if (shareMessage.length() == 0) {
                    String colorName = ThemeHelper.getAppName(this, defaultColor);
                    shareMessage = getString(R.string.share_track, colorName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
            }
        }
        if (!handled) {
            handled = true;
            if (menuItemId == R.id.refreshPlaylist) {

                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

            } else if (menuItemId == R.id.repeatModeAll) {
                // Repeat-mode items need a playlist; without one they are passed on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            } else if (menuItemId == R.id.repeatModeOne) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            } else if (menuItemId == R.id.repeatModeDisabled) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            } else if (menuItemId == R.id.menu_shuffle) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
            } else if (menuItemId == R.id.menu_sequence) {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
            } else if (menuItemId == R.id.skip_button) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio13801.this, audioService.getClass()));
                }
            } else if (menuItemId == R.id.test_menu_item) {
                Toast.makeText(this, R.string.do_nothing, Toast.LENGTH_LONG).show();
            } else {
                handled = false;
            }
        }

        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the track index and the group id selects the action: 6 shows track
     * info, 1–4 are the ringtone types and sharing, and 11–19 cover download, play, pause, stop,
     * reset and delete. Unknown groups go to the base class, and most handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int index = item.getItemId();
        if (index != -1) {
            boolean isPlayingOwnList;
            boolean incrementVersion;
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1–3 share one flow: settings permission first when needed, then the
                    // storage permission, then the ringtone itself.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                            } else {
                                promptWriteSettings(1, index);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (downloadMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                            } else {
                                promptWriteSettings(2, index);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (cacheMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                            } else {
                                promptWriteSettings(3, index);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        // Shares the track's description; a missing track or playlist shows a
                        // toast, and the item then counts as handled without sending anything.
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem shareAudioItem = playlist.getItem(index);
                                if (shareAudioItem != null) {
                                    String shareMessage = describeTrack(shareAudioItem);
                                    if (shareMessage.length() == 0) {
                                        String colorName = ThemeHelper.getAppName(this, defaultColor);
                                        shareMessage = getString(R.string.share_track, colorName);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                } else {
                                    Toast.makeText(this, R.string.no_track_selected, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track, then play it.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // NotificationIds.next(), so separate downloads don't
                                        // replace one another's intents.
                                        int requestCode = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String audioName = audioItem.title;
                                        Intent autoPlayIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio13801_PlaylistManager.getActionPrefix());
                                        if (audioName != null && !audioName.isEmpty()) {
                                            autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", audioName);
                                        }
                                        Intent loadPlaylistIntent = Radio13801_PlaylistManager.createLoadIntent(this, "Radio13801_playlist.json");
                                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadPlaylistIntent, 0);
                                        autoPlayIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                        // When no PendingIntent can be made, a toast is shown and
                                        // the download isn't started.
                                        if (pendingIntent == null) {
                                            Toast.makeText(this, R.string.pending_intent_creation_failed, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD intent with the
                                        // auto-play flag and the PendingIntent as extras.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    }
                                }
                                break;

                            case 12:
                                // Download the track.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                                            startService(intent);
                                            return true;
                                        }
                                    }
                                }
                                break;

                            case 13:
                                // Cancel the download.
                                if (playlist != null && audioCacheService != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;

                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the chosen track.
                                playTrack(index);
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;

                            case 16:
                                // Pause and stop act only when the service is playing this list
                                // and the chosen track is the current one.
                                if (audioService != null && playlist != null) {
                                    isPlayingOwnList = playlist.isSameAs(audioService.getPlaylist());
                                    if (isPlayingOwnList && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio13801.this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;

                            case 17:
                                if (audioService != null && playlist != null) {
                                    isPlayingOwnList = playlist.isSameAs(audioService.getPlaylist());
                                    if (isPlayingOwnList && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        Intent intent = new Intent(audioService.getStopAction(), null, Radio13801.this, audioService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;

                            case 18:
                                // Resets the saved playback progress to 0. If the track is the one
                                // playing, playback is stopped first. The list is redrawn when
                                // progress was reset.
                                incrementVersion = false;
                                if (audioService != null && playlist != null) {
                                    isPlayingOwnList = playlist.isSameAs(audioService.getPlaylist());
                                    if (isPlayingOwnList && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
                                        incrementVersion = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(index), 0);
                                        incrementVersion = true;

                                    }
                                    if (incrementVersion) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;

                            case 19:
                                // Delete the downloaded file.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(audioItem.uri);
                                            return true;
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
                                            startService(intent);
                                            return true;
                                        }
                                    }
                                }
                                break;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Show the track info dialog.
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.trackType.isStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen that promptWriteSettings opened. If writing is
        // now allowed, the pending ringtone request resumes at the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (!canWriteSettings) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            } else if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills its rows from the trackInfo fields and hides each label, divider and
        // value that has no text. Dialog 3 starts the lookup that will close it and open dialog 2.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View labelView;
                View dividerView;
                TextView infoView;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.track_info_title_text);
                if (textView != null) {
                    String title = "";
                    // An empty or missing title shows the "untitled" string so the title line is
                    // never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) title = trackInfoTitle;
                    else title = getString(R.string.untitled_track);
                    textView.setText(title);
                }

                // Artist
                labelView = trackInfoView.findViewById(R.id.track_artist_label);
                dividerView = trackInfoView.findViewById(R.id.track_artist_divider);
                infoView = (TextView) trackInfoView.findViewById(R.id.track_artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                // Album
                labelView = trackInfoView.findViewById(R.id.track_album_label);
                dividerView = trackInfoView.findViewById(R.id.track_album_divider);
                infoView = (TextView) trackInfoView.findViewById(R.id.track_album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                // Release year
                labelView = trackInfoView.findViewById(R.id.track_release_year_label);
                dividerView = trackInfoView.findViewById(R.id.track_release_year_divider);
                infoView = (TextView) trackInfoView.findViewById(R.id.track_release_year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                // Shoutcast status
                labelView = trackInfoView.findViewById(R.id.shoutcast_status_label);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_status_divider);
                infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_status_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }

                // Description
                labelView = trackInfoView.findViewById(R.id.track_description_label);
                dividerView = trackInfoView.findViewById(R.id.track_description_divider);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.track_description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroller's scroll position.
                        final ScrollView textScroller = (ScrollView) trackInfoView.findViewById(R.id.track_description_text_scroller);
                        if (textScroller != null) {
                            // Wait for the UI to build the scroller
                            textScroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The scroll is posted so it runs after layout has measured
                                    // the new text; scrolling earlier would be clamped to the old
                                    // content height.
                                    textScroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }

            }

        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Streams are looked up over the network, unless their URI equals lastBadHtml;
                // then the dialog opens straight away with an empty result and no shoutcast lines.
                if (item.trackType.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final AudioItem finalItem = item;
                        TrackInfoTask.Listener trackInfoLoadListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(finalItem, result);
                            }
                        };

                        TrackInfoLoadTask trackInfoLoadTask = new TrackInfoLoadTask(trackInfoLoadListener);
                        // The task is kept so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        trackInfoTask = trackInfoLoadTask;
                        trackInfoLoadTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {

                    pendingItem = item;
                    final AudioItem finalItem = item;
                    TrackInfoTask.Listener trackInfoLoadListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(LoadResult result) {
                            showTrackInfo(finalItem, result);
                        }
                    };

                    // Asset tracks are read from the APK's assets. Other tracks go through
                    // HtmlLoadTask with their URI.
                    if (item.isAsset()) {
                        AssetDownloadTask assetDownloadTask = new AssetDownloadTask(trackInfoLoadListener);
                        trackInfoTask = assetDownloadTask;
                        try {
                            String folder = item.uri;
                            String folder1 = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name; for
                            // example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (folder1 != null && !"".equals(folder1)) folder = folder1 + "/" + folder;
                            final AssetFileDescriptor assetFile = getAssets().openFd(folder);
                            assetDownloadTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    } else {
                        HtmlLoadTask htmlLoadTask = new HtmlLoadTask(trackInfoLoadListener);
                        trackInfoTask = htmlLoadTask;
                        htmlLoadTask.execute(new String[]{item.uri});
                    }

                }
            } else {
                // Error: pending item should not be null!
                if (mainHandler != null) mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its listener can't post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int viewIndex) {
        if (playlist != null && playlist.isValidIndex(viewIndex)) {
            AudioItem audioItem = playlist.getItem(viewIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, viewIndex, 0, R.string.show_track_info);
            } else {
                menu.setHeaderTitle(R.string.no_track_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, viewIndex, 0, R.string.set_ringtone_from_track);
            }
            if (downloadMenuEnabled) {
                menu.add(2, viewIndex, 0, R.string.set_notification_from_track);
            }
            if (cacheMenuEnabled) {
                menu.add(3, viewIndex, 0, R.string.set_alarm_from_track);
            }

            if (shareMenuEnabled) {
                menu.add(4, viewIndex, 0, R.string.share_track_url);
            }
        }
    }


    @Override
    public void onTrackClick(int listIndex) {

        // Negative indexes are ignored; any other index is passed to playTrack, which checks it
        // against the adapter.
        if (listIndex < 0) {
            return;
        }


        playTrack(listIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the player buttons, told apart by view id. The play, pause and stop buttons need a
     * bound service. The previous/next buttons (player_info_button and player_download_button)
     * move the service when it plays this list, or else only move the local current index and
     * redraw. The loop and repeat buttons cycle the modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play_button) {


                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio13801.this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause_button) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio13801.this, audioService.getClass()));
                }
            } else if (id == R.id.skip_button) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio13801.this, audioService.getClass()));
                }
            } else if (id == R.id.player_info_button) {
                if (isPlayingOwnPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, Radio13801.this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio13801.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.player_download_button) {
                if (isPlayingOwnPlaylist()) startService(new Intent(audioService.getNextAction(), null, Radio13801.this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio13801.this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.player_loop_button) {
                // Toggles between sequential and shuffle, based on the order getPlaylistMode
                // reports.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.player_mode_shuffle));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.player_mode_sequence));
                }
            } else if (id == R.id.player_repeat_button) {


                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current mode
                // counts as OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (loopMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                        break;
                }
            }
        }
    }
}
