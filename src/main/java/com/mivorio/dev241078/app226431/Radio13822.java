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
 * Handles clicks on the transport buttons and implements the two PlaylistAdapter callbacks, which
 * is why refreshPlaylistAdapter passes this activity to the adapter as its listeners.
 */
public class Radio13822 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Intent extra with a track index to play once both the playlist and the service are ready;
     * onCreate reads it with a default of -1, which means no autoplay.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in the activity-private preferences written by savePlaybackState; in this class only
     * PREF_LIST_INDEX is read back, by refreshPlaylistAdapter, to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the named preference file returned by getPrefs; setPlaylistMode and setRepeatMode
     * store the enum name() under them.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the shared preference file from getPrefs, which is kept apart from the
     * getPreferences file that holds the list position.
     */
    private static final String PREF_NAME = "com.mivorio.dev241078.app226431.AudioActivity";

    /**
     * File name handed to the playlist manager for load, save and expand requests, and to the
     * reload intent bundled with a download-then-play request.
     */
    private static final String PLAYLIST_FILE = "Radio13822_playlist.json";
    /**
     * Extra keys understood by Radio13822_PlaylistManager; the four *_RESID extras carry the array
     * resource IDs from which expandPlaylist asks the manager to build the list.
     */
    private static final String PLAYLIST_FILES_RESID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RESID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCS_RESID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TYPES_RESID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    /**
     * Set to true by expandPlaylist so the manager also saves the list after expanding it.
     */
    private static final String PLAYLIST_SAVE_AFTER_EXPAND = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds sent by loadPlaylist; onCreate sends 0 when a
     * track-info dialog was open or being fetched and one day otherwise.
     */
    private static final String PLAYLIST_MAX_AGE = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    /**
     * Actions started on the playlist manager service; its answers come back as the RESULT_*
     * broadcasts below and are handled by PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_EXPAND_INTENT = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_INTENT = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions from the playlist manager that onStart subscribes to through the local
     * broadcast manager.
     */
    private static final String RESULT_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String RESULT_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String RESULT_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String RESULT_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String RESULT_PLAYLIST_ERROR = "com.mivorio.dev241078.app226431.Radio13822.PlaylistManager.broadcast.ERROR";

    /**
     * AUDIO_ACTION_START is only used for the bind intent in onStart; AUDIO_ACTION_PLAY is the
     * action of the play intent wrapped in a PendingIntent for the download-then-play menu entry.
     */
    private static final String AUDIO_ACTION_START = "com.mivorio.dev241078.app226431.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "com.mivorio.dev241078.app226431.audio.action.PLAY";
    /**
     * Local broadcasts from the audio service consumed by AudioServiceReceiver; TRACK_CHANGED is
     * registered, but the receiver has no branch that acts on it.
     */
    private static final String AUDIO_ACTION_STATE_CHANGED = "com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED";
    private static final String AUDIO_ACTION_NOW_PLAYING_CHANGED = "com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_ACTION_POSITION_CHANGED = "com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED";
    private static final String AUDIO_ACTION_TRACK_CHANGED = "com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ACTION_ERROR = "com.mivorio.dev241078.app226431.broadcast.ERROR";

    /**
     * Extras read from those broadcasts; EXTRA_STATE holds an AudioService.PlaybackState name that
     * the receiver converts with valueOf.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev241078.app226431.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev241078.app226431.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE";

    /**
     * Actions for intents started on AudioCacheService when no cache service is bound: a download,
     * with or without autoplay, and a delete.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev241078.app226431.AudioCache.action.DELETE";

    /**
     * Results of the ringtone service, received by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR";

    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * 24 * 60 * 60 * 1000 = 86400000, one day in milliseconds; onCreate and onRestart pass it to
     * loadPlaylist as the maximum playlist age.
     */
    private static final int TRACK_INFO_MAX_AGE_MILLISECS = 86400000;
    /**
     * IDs for the managed showDialog/onCreateDialog/onPrepareDialog mechanism: 2 is the filled
     * track-info dialog, 3 the indeterminate spinner shown while the info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Extras shared with AudioCacheService and AudioService intents; EXTRA_AUTOPLAY_INTENT carries
     * the PendingIntent built for context-menu group 11 that starts playback of the downloaded
     * track.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app226431.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev241078.app226431.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.extra.PLAYLIST_ID";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app226431.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app226431.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_MANAGER = "com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_AUDIO_TITLE = "com.mivorio.dev241078.app226431.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar background colour other than -1 passed to onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with what the audio service is doing, and returns whether any record changed so
     * onPostExecute can redraw the list. It reaches everything through the outer activity held in
     * the activity field, which has to be set before execute is called; with no playlist or no
     * cache service it returns false without touching anything.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13822 activity;

        @Override
        protected final Object doInBackground(Object[] urlArray) {
            Playlist plist = this.activity.playlist;
            boolean modified = false;
            // Both checks are taken once before the loop, so a storage or network change during
            // the pass is only seen by the next run.
            if (plist != null && this.activity.cacheService != null) {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound audio service the pass also mirrors playback status into the
                // records; the else branch further down only reconciles the cached flag.
                if (this.activity.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // playlist; otherwise an empty item is used so that no row matches as playing.
                    boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = playingPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    modified = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items rather than mid-item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            // For a downloaded record, a cached flag whose file is missing or
                            // whose storage is unreadable gets cleared; a DOWNLOADED record
                            // without the flag is promoted to cached if the file exists, or reset
                            // to NONE if it does not.
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED records start a download only when downloads are allowed
                                // and the item is downloadable and not a stream; a PLAYING or
                                // STREAMING record for an item the service is not playing is set
                                // to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !playing)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // For the item the service is playing, the record becomes STREAMING or
                            // PLAYING while it plays and PAUSED while paused; in any other state
                            // continue skips the update so modified is left untouched.
                            if (playingPlaylist && playing) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.cacheService.setStatus(uri,
                                            this.activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag is reconciled; items whose
                    // flag already matches the file are skipped with continue so they do not mark
                    // the pass as modified.
                    int count = this.activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            // Boxed to fit the raw AsyncTask signature; onPostExecute casts it back to Boolean.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object mod) {
            Boolean modified = (Boolean)mod;
            // The list is redrawn only when a record changed and the task was not cancelled, so a
            // pass cut short by onStop leaves the view alone.
            if (!isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds share text wrapped in the listening_snippet string. A non-empty title gets whichever
     * of artist, album and year are present, comma separated in parentheses, e.g. title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)"; an item with a link then gets a space and
     * its uri. Without a title the uri alone is used, and a null item leaves the snippet's
     * argument empty.
     */
    private String formatTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.hasLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_snippet, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the ringtone action
     * stored by requestWriteSettings; if it is still missing, the stored type and index are
     * cleared. The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1)
                    setRingtoneWithPermission(this.pendingType, this.pendingIndex);
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the on-screen controls by view ID: play_button starts the service's play action
     * at the playlist's current index (0 with no playlist), backward_button sends the pause action
     * and forward_button the stop action. clear and shuffle step to the previous and next track,
     * through the service when it plays this playlist, otherwise by moving the local playlist's
     * index and redrawing the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play_button) {
                if (audioService != null) {
                    // The playlist goes to the service before the intent so the index in
                    // EXTRA_TRACK_INDEX refers to this list; playerType is set to 3 here, as on
                    // every path in this class that hands the service a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.backward_button) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.forward_button) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.clear) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.shuffle) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.repeat) {
                // Toggles between sequential and shuffle.
                if (this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
                    this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                            this.getString(R.string.shuffle_toast));
                else
                    this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                            this.getString(R.string.play_all_toast));
            } else if (id == R.id.loop) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
                switch (this.playlist != null ? this.playlist.repeatMode : getRepeatMode()) {
                    // The current mode comes from the playlist when it is loaded and otherwise
                    // from getRepeatMode, which always returns OFF, so without a playlist a tap
                    // always selects ONE_TRACK.
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.loop_one_toast));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.loop_playlist_toast));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.loop_off_toast));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item ID is the row position set in onCreateTrackContextMenu and the group ID selects the
     * action; an ID of -1 and unknown groups go to the superclass. Groups that break out of the
     * switch still reach the final return true, so the selection counts as consumed even when
     * nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // Group 6 stores the item and shows the spinner dialog; onPrepareDialog for that
                // dialog starts the background fetch that ends in showTrackInfo.
                case 6:
                    if (this.playlist != null) {
                        AudioItem tiItem = this.playlist.getItem(id);
                        if (tiItem != null) {
                            tiItem.trackType.isStream();
                            this.trackInfoItem = tiItem;
                            this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound, gated by
                // ringtoneMenuEnabled, downloadMenuEnabled and cacheMenuEnabled respectively; when
                // the system write-settings permission is missing, the choice is stored by
                // requestWriteSettings and resumed in onActivityResult.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.downloadMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.cacheMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                // Shares the row's formatted title as plain text; an empty title falls back to the
                // snippet around the app name, and a missing playlist or a bad index shows a toast
                // and starts nothing.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent send = null;
                        if (playlist != null) {
                            AudioItem aitem = playlist.getItem(id);
                            if (aitem != null) {
                                String titleText = formatTitle(aitem);
                                if (titleText.length() == 0) {
                                    titleText = this.getString(R.string.listening_snippet, ThemeHelper.getAppName(this, themeColor));
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
                            } else {
                                Toast.makeText(this, R.string.list_index_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.playlist_not_loaded,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (send != null)
                            startActivity(send);
                    }
                    break;
                // Group 11 downloads a non-stream track and then plays it: it builds a play intent
                // for this row, attaches a PendingIntent that reloads the playlist file, wraps the
                // play intent itself in a PendingIntent and hands it to the bound cache service,
                // or in a DOWNLOAD intent to AudioCacheService when none is bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                            // Request codes come from NotificationIds.next; with flags 0,
                            // PendingIntent.getService returns an existing PendingIntent whose
                            // request code and intent match apart from extras, and that one keeps
                            // its old extras.
                            int requestID = NotificationIds.next();
                            Playlist plist = this.playlist;
                            String title = track.title;
                            Intent intent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, id);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (plist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER, Radio13822_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra(EXTRA_AUDIO_TITLE, title);
                            Intent loadIntent = Radio13822_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestID, intent, 0);
                            // A null PendingIntent is reported with a position_error toast; both
                            // outcomes return true.
                            if (startIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(track.uri, false, true, startIntent);
                                } else {
                                    Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, startIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.position_error,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Group 12 queues a plain download of a non-stream track, through the bound cache
                // service when there is one, otherwise by starting AudioCacheService with autoplay
                // set to false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(track.uri);
                                return true;
                            }
                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service; without one it
                // breaks out and the method still returns true.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    this.playTrack(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Groups 16 and 17 pause or stop only when the service plays this playlist and the
                // chosen row is its current track; auto-resume is switched off before the intent
                // is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Group 18 resets a track's saved progress to 0 through the cache service, first
                // stopping playback when that row is the one playing; the list is redrawn only
                // when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playing = (this.playlist.isSameAs(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id));
                        boolean updated = false;
                        if (playing) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(id), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or with a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(track.uri);
                                return true;
                            }
                            Intent intent = new Intent(CACHE_ACTION_DELETE, null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views, restores dialog and status state, then obtains the playlist. An expandable
     * playlist is requested from the playlist manager and arrives later through
     * PlaylistManagerReceiver, registered in onStart; a non-expandable one is built here from the
     * resource arrays. If the manager is already loading or expanding, no new request is made and
     * only the refresh action state is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to exist before onStart, which registers the receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_radio_13822);

        // Replaces the title_bar stub with the action bar layout; setInflatedId(-1) leaves the
        // inflated view with the ID from its own layout.
        ViewStub sliderStub = (ViewStub) this.findViewById(R.id.title_bar);
        if (sliderStub != null) {
            sliderStub.setLayoutResource(R.layout.action_bar_layout);
            sliderStub.setInflatedId(-1);
            View sliderView = sliderStub.inflate();
            if (sliderView == null) {
                sliderStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet set and may be absent from the layout, so each
        // listener is attached only to a view that was found.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play_button);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.backward_button);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (skipButton == null) {
            skipButton = (ImageButton)this.findViewById(R.id.forward_button);
        }
        if (skipButton != null) skipButton.setOnClickListener(this);

        // Later code such as playTrack, the receivers and the click handler calls
        // recyclerView.getAdapter() without a null check, so the layout has to contain
        // recycler_view_main.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view_main);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeColor starts at -1 and falls back to the theme default; it is later passed to
        // ThemeHelper.getAppName to build share text.
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getDefaultColor(this);
        }

        boolean isShowingTrackInfo;
        // Values written by onSaveInstanceState; a non-null GettingTrackInfo item means a
        // track-info fetch was running, which counts as showing track info when the max age is
        // chosen below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) isShowingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring StatusText puts the last now-playing text back on screen before the
            // service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) this.setNowPlayingText(this.statusText);

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Skips new manager requests while one started earlier is still loading or expanding, so a
        // rotation does not queue a second request.
        if (!Radio13822_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.radio13822_types, R.array.radio13822_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                // One day normally and 0 when a track-info dialog was open or being fetched; e.g.
                // rotating with the info dialog open sends 0.
                long maxAge = !this.showingTrackInfo && !isShowingTrackInfo ?
                        TRACK_INFO_MAX_AGE_MILLISECS : 0;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built here from the resource arrays with AUTOMATIC
                // expand mode, the order from getPlaylistMode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = (
                        new Playlist.PlaylistExpander(this));
                expander.path = "Radio13822/radio_playlist_226431_241078_13822";
                expander = expander.loadResources(this, R.array.radio13822_files, R.array.radio13822_titles,
                        R.array.radio13822_descriptions, R.array.radio13822_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag still has to be
            // computed so the refresh item appears; during an expansion the spinner is requested
            // now and appears once the menu exists.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.radio13822_types, R.array.radio13822_files);
                this.refreshAction = this.playlistExpandable;
            }
            if (Radio13822_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) this.findViewById(R.id.ad_view);
        AdBannerHelper.loadBanner(this, bannerLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor take the accent from the theme attribute.
        this.applyThemeColor(-1);
    }

    /**
     * Each managed dialog is created once, and Android calls onPrepareDialog before every showing.
     * Dismissing the info dialog by OK or by cancelling clears showingTrackInfo, so
     * onSaveInstanceState stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.track_info, null);
            return (new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        DialogInterface dialog, int which) {
                                    Radio13822.this.showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio13822.this.showingTrackInfo = false;
                        }
                    })
                    .create());
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Cancelling the spinner cancels a running info task, forgets its item and removes the
            // dialog so the next showDialog builds a fresh one and refetches.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Radio13822.this.infoTask != null) {
                        Radio13822.this.infoTask.cancel(true);
                        Radio13822.this.infoTask = null;
                        Radio13822.this.trackInfoItem = null;
                        Radio13822.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            return progressDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the toolbar when showShareAction is set and removed
     * otherwise. The expand item is kept only when refreshAction is true and remembered in
     * refreshMenuItem for updateRefreshAction; a spinner requested before the menu existed
     * (progressWhenReady) is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.shareAction);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.shareAction);
        }
        if (this.refreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.expandAction);
            if (this.progressWhenReady) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.expandAction);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into ad_view when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) this.findViewById(R.id.ad_view);
        AdBannerHelper.loadBanner(this, bannerLayout);
    }

    /**
     * Cancels a running info fetch and drops the track-info item and the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; the two play-order items set the mode but leave handled false, so the
     * superclass still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.menu_settings) {
            Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.expandAction) {
            // Saving the scroll position and current track first lets refreshPlaylistAdapter
            // scroll back once the expanded list is shown.
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all_tracks) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_one_track) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shareAction) {
            // Share text prefers the service's now-playing text (unless it is the no_selection
            // placeholder) plus the current item's link; without an active service the playlist's
            // current item is formatted, and an empty result falls back to the app name.
            String shareText = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String playText = this.audioService.getNowPlayingText();
                if (playText != null && playText.length() > 0 &&
                        !playText.equals(this.getString(R.string.no_selection))) {
                    shareText = this.getString(R.string.listening_snippet, playText);
                }
                AudioItem item2 = this.audioService.getCurrentItem();
                if (item2 != null && item2.hasLink()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = formatTitle(this.playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_snippet, ThemeHelper.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            this.startActivity(intent);
            handled = true;
        } else if (id == R.id.play_sequential) {
            this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.play_shuffle) {
            this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.forward_button) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Persists scroll position and track so refreshPlaylistAdapter can scroll back;
     * retainingInstance is cleared here and set again only if
     * onRetainCustomNonConfigurationInstance runs afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For the info dialog, fills each row from the trackInfo fields, hiding the icon, label and
     * value of every empty field, and restores the description's scroll offset. For the spinner
     * dialog, starts the fetch that matches the item: TrackInfoLoadTask for streams,
     * AssetDownloadTask for assets and HtmlLoadTask for the rest, each finishing in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing to fill until showTrackInfo has marked the dialog as showing and
            // onCreateDialog has inflated infoView.
            if (!this.showingTrackInfo || infoView == null) return;
            TextView titleTextView = (TextView)infoView.findViewById(R.id.title);
            if (titleTextView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
                    titleTextView.setText(getString(R.string.no_title));
                } else {
                    titleTextView.setText(this.trackInfoTitle);
                }
            }
            View artistIcon = infoView.findViewById(R.id.artist_bar1);
            View artistLabel = infoView.findViewById(R.id.artist_bar2);
            TextView artistView = (TextView)infoView.findViewById(R.id.artist);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistIcon != null) artistIcon.setVisibility(View.VISIBLE);
                if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistIcon != null) artistIcon.setVisibility(View.GONE);
                if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }
            View albumIcon = infoView.findViewById(R.id.album_bar1);
            View albumLabel = infoView.findViewById(R.id.album_bar2);
            TextView albumView = (TextView)infoView.findViewById(R.id.album);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumIcon != null) albumIcon.setVisibility(View.VISIBLE);
                if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumIcon != null) albumIcon.setVisibility(View.GONE);
                if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }
            View yearIcon = infoView.findViewById(R.id.year_bar1);
            View yearLabel = infoView.findViewById(R.id.year_bar2);
            TextView yearView = (TextView)infoView.findViewById(R.id.year);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearIcon != null) yearIcon.setVisibility(View.VISIBLE);
                if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearIcon != null) yearIcon.setVisibility(View.GONE);
                if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            View shoutcastIcon = infoView.findViewById(R.id.shoutcast_bar1);
            View shoutcastLabel = infoView.findViewById(R.id.shoutcast_bar2);
            TextView shoutcastView = (TextView)infoView.findViewById(R.id.shoutcast);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastIcon != null) shoutcastIcon.setVisibility(View.VISIBLE);
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastIcon != null) shoutcastIcon.setVisibility(View.GONE);
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }
            View descIcon = infoView.findViewById(R.id.info_bar1);
            View descLabel = infoView.findViewById(R.id.info_bar2);
            TextView descView = (TextView)infoView.findViewById(R.id.info);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descIcon != null) descIcon.setVisibility(View.VISIBLE);
                if (descLabel != null) descLabel.setVisibility(View.VISIBLE);
                if (descView != null) {
                    descView.setText(this.trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView)infoView.findViewById(R.id.trackInfoScroll);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio13822.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descIcon != null) descIcon.setVisibility(View.GONE);
                if (descLabel != null) descLabel.setVisibility(View.GONE);
                if (descView != null) descView.setVisibility(View.GONE);
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched; the dialog opens with
                    // an empty result instead.
                    if (this.hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                Radio13822.this.showTrackInfo(item, result);
                            }
                        };
                        TrackInfoLoadTask task = new TrackInfoLoadTask(streamCallback);
                        this.infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result) {
                        Radio13822.this.showTrackInfo(item, result);
                    }
                };
                // Assets are opened under the playlist folder when one is set, e.g. folder
                // "sounds" and uri "a.mp3" open "sounds/a.mp3"; with no folder the uri is used as
                // is.
                if (item.isAsset()) {
                    AssetDownloadTask task = new AssetDownloadTask(callback);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio13822.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlLoadTask task = new HtmlLoadTask(callback);
                this.infoTask = task;
                task.execute(new String[] { item.uri });
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio13822.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type 1 to 3 passed to requestPermissions, so each case sets the
     * stored row as ringtone, notification or alarm sound when granted; the pending type and index
     * are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status decides: EXPANDED triggers a
     * new expansion and SAVED a reload with the one-day max age; any other status leaves the
     * playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio13822_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(TRACK_INFO_MAX_AGE_MILLISECS);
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes each key onCreate reads back. The info dialog's scroll offset is taken from the live
     * ScrollView only while that dialog shows; otherwise the key is left out and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service once, registers any missing local receivers,
     * then refreshes the player UI, which does nothing while audioService is null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a quick stop
        // and start does not bind twice.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_ACTION_STATE_CHANGED);
            filter.addAction(AUDIO_ACTION_NOW_PLAYING_CHANGED);
            filter.addAction(AUDIO_ACTION_POSITION_CHANGED);
            filter.addAction(AUDIO_ACTION_TRACK_CHANGED);
            filter.addAction(AUDIO_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(RESULT_PLAYLIST_LOADED);
            filter.addAction(RESULT_PLAYLIST_NOT_LOADED);
            filter.addAction(RESULT_PLAYLIST_SAVED);
            filter.addAction(RESULT_PLAYLIST_EXPANDED);
            filter.addAction(RESULT_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the three receivers and drops cached views; stopProgress
     * hides any refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio13822_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // nowPlayingView is looked up again by setNowPlayingText and seekBar by resetProgress when
        // they are next needed.
        this.nowPlayingView = null;
        this.seekBar = null;
        this.stopProgress();
    }

    /**
     * A background of -1 means no colour to apply; the foreground is always forwarded, and -1
     * there makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            this.swatchColor = backColor;
            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.title_bar);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColor(foreColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the accent becomes the contrast colour of the colour held by a theme attribute; if
     * that attribute does not resolve, accentColor keeps its previous value. darkColor blends the
     * same theme colour with the accent. The accent then tints the three transport buttons and the
     * status and time texts.
     */
    private void applyThemeColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int attrRes = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (attrRes != 0) {
                foregroundColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrRes));
                this.accentColor = foregroundColor;
            }
        } else {
            this.accentColor = foregroundColor;
        }
        this.darkColor = this.accentColor;
        int attrRes = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (attrRes != 0) {
            this.darkColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, attrRes), this.accentColor);
        }
        ImageView imgView = (ImageView) this.findViewById(R.id.play_button);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) this.findViewById(R.id.backward_button);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.status);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imgView = (ImageView) this.findViewById(R.id.forward_button);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.podcast_activity_with_ad);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.title_radio_13822);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Expand item kept by onCreateOptionsMenu; null before the menu is built or when refreshAction
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu shows
     * it once the menu is built; it survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the expand item belongs in the menu; set from the playlist's expandability.
     */
    private boolean refreshAction;

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) return;
        this.playTrack(pos);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose item ID is the row position and whose group ID the selection handler
     * switches on: group 6 first, then 1 to 4 for ringtone, notification, alarm and share when
     * their flags allow; ringtone also requires isPhone. An invalid position adds nothing, and a
     * null item gets only the generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem audioItem = this.playlist.getItem(pos);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }

            if (this.ringtoneMenuEnabled && this.isPhone())
                menu.add(1, pos, 0, R.string.menu_item_set_ringtone);

            if (this.downloadMenuEnabled)
                menu.add(2, pos, 0, R.string.menu_item_set_notification);

            if (this.cacheMenuEnabled)
                menu.add(3, pos, 0, R.string.menu_item_set_alarm);

            if (this.shareMenuEnabled)
                menu.add(4, pos, 0, R.string.menu_item_share);
        }
    }

    /**
     * Runs only when the service plays this playlist. An active service sets the now-playing text
     * (only while the view is not yet resolved), the formatted position or 0:00, and reschedules
     * the one-second progressUpdater while playing; removeCallbacks first keeps a single update
     * pending.
     */
    private void refreshPlayerUi() {
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) return;

        if (this.audioService.isActive()) {
            if (this.nowPlayingView == null) {
                setNowPlayingText(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.timeView != null) {
                this.timeView.removeCallbacks(this.progressUpdater);
                this.timeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        this.updatePlayButtons(audioService.isPlaying());
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows the spinner on the expand item, or when the menu has not been built yet, records
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshAction() {
        boolean progressNow;
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.showProgress(this.refreshMenuItem);
            progressNow = false;
        } else {
            progressNow = true;
        }
        this.progressWhenReady = progressNow;
    }

    /**
     * Hides the spinner and clears any deferred request for it.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it
     * afterwards; an unexpanded list built here is handed to the manager first. The result arrives
     * as RESULT_PLAYLIST_EXPANDED, and the spinner runs until that broadcast or an ERROR_EXPANDING
     * status calls stopProgress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_EXPAND_INTENT, null, this.getApplicationContext(), Radio13822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = (
                new Playlist.PlaylistExpander(this));
        expander.path = "Radio13822/radio_playlist_226431_241078_13822";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio13822_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(PLAYLIST_FILES_RESID, R.array.radio13822_files);
        intent.putExtra(PLAYLIST_TITLES_RESID, R.array.radio13822_titles);
        intent.putExtra(PLAYLIST_DESCS_RESID, R.array.radio13822_descriptions);
        intent.putExtra(PLAYLIST_TYPES_RESID, R.array.radio13822_types);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_SAVE_AFTER_EXPAND, true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the saved first
     * visible row (0 if none). A pending autoplay is then served: the track plays only if the
     * service is stopped, or paused on a different playlist, and the request is cleared either
     * way. Without a bound service the autoplay request is left for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.radio13822_playlist_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean playing;
            if (this.autoPlayTrack >= 0) {
                playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing))
                    this.playTrack(0);
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves play order from the activity's playlist, then from the service, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder order;
        order = null;
        if (order != null) return order;
        if (this.playlist != null) return this.playlist.playOrder;
        if (this.audioService != null) return this.audioService.getPlayOrder();
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Always OFF, so every playlist adopted by PlaylistManagerReceiver gets repeat mode OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index; commit writes to disk before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the activity's playlist is the one loaded in the service, as judged by isSameAs;
     * most UI updates from the service are skipped otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Each tick of the blink controller toggles the time label between visible and invisible,
     * which makes it blink while paused; blinkVisible holds the state for the next tick.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio13822.this.timeView != null) {
                Radio13822.this.timeView.setVisibility(Radio13822.this.blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                Radio13822.this.blinkVisible = !Radio13822.this.blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the label visible so stopping during an invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the seek bar and time label, looking the seek bar up first if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE rules out
     * setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the check is skipped and true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Fixed feature switches for this activity; the false from isCacheEnabled is what
     * onServiceConnected passes to setAutoResume.
     */
    private static boolean isAlbumArtEnabled() {
        return false;
    }

    private static boolean isTrackPositionEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved cache path
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.cachePath(fileName)).exists();
    }

    /**
     * Set by audioConnection and cleared only in onDestroy; it is null on every UI path until the
     * first bind completes.
     */
    private AudioService audioService;
    /**
     * On connect, takes the service from the binder, refreshes the UI and starts blinking if it is
     * paused on this playlist. It then reconciles playlists: a non-empty service list that
     * isSameAs ours replaces the activity's instance so both refer to one object, while a missing
     * or empty service list is replaced by ours. Finally a pending autoplay is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio13822.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio13822.this.serviceBound = true;
            isTrackPositionEnabled();
            Radio13822.this.refreshPlayerUi();
            if (Radio13822.this.audioService != null && Radio13822.this.isPlayingCurrentPlaylist()
                    && Radio13822.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio13822.this.startBlinking();
            }
            if (Radio13822.this.playlist != null && Radio13822.this.audioService != null) {
                Playlist plist = Radio13822.this.audioService.getPlaylist();
                if (plist != null && plist.size() != 0) {
                    if (Radio13822.this.playlist.isSameAs(plist)) {
                        Radio13822.this.playlist = plist;
                        Radio13822.this.audioService.playerType = 3;
                        Radio13822.this.audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio13822.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                } else {
                    Radio13822.this.audioService.setPlaylist(Radio13822.this.playlist);
                    Radio13822.this.audioService.playerType = 3;
                    Radio13822.this.audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                if (Radio13822.this.autoPlayTrack >= 0) {
                    Radio13822.this.playTrack(Radio13822.this.autoPlayTrack);
                    Radio13822.this.autoPlayTrack = -1;
                    Radio13822.this.autoPlayPending = false;
                    return;
                }
                if (Radio13822.this.autoPlayPending) {
                    Radio13822.this.playTrack(0);
                    Radio13822.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Radio13822.this.serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * On connect, switches the cache service to audio_cache.dat and merges this activity's own
     * Radio13822_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio13822.this.cacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio13822.this.cacheBound = true;
            Radio13822.this.cacheService.switchFile("audio_cache.dat");
            Radio13822.this.cacheService.mergeAndDelete("Radio13822_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio13822.this.cacheBound = false;
            Radio13822.this.pendingRequest = null;
            isCacheEnabled();
        }
    };

    private CacheLoader pendingRequest;

    /**
     * Polls the service position once a second while playing, reposting itself on the seek bar
     * when there is one, otherwise on the time label; a position of -1 is shown as 0:00. It stops
     * rescheduling as soon as the service reports it is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio13822.this.audioService == null) return;
            int position;
            if (Radio13822.this.seekBar != null) {
                position = Radio13822.this.audioService.getPosition();
                if (position != -1) {
                    Radio13822.this.seekBar.setProgress(position);
                    Radio13822.this.setTimeText(formatTime(position));
                } else {
                    Radio13822.this.seekBar.setProgress(position);
                    Radio13822.this.setTimeText("0:00");
                }
                if (Radio13822.this.audioService.isPlaying()) {
                    Radio13822.this.seekBar.postDelayed(Radio13822.this.progressUpdater, 1000L);
                }
            } else {
                isTrackPositionEnabled();
                position = Radio13822.this.audioService.getPosition();
                if (position != -1) {
                    Radio13822.this.setTimeText(formatTime(position));
                } else {
                    Radio13822.this.setTimeText("0:00");
                }
                if (Radio13822.this.audioService.isPlaying()) {
                    Radio13822.this.timeView.postDelayed(Radio13822.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the time label on first use; a layout without it leaves the text unset.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            timeView = (TextView) this.findViewById(R.id.time);
        }
        if (this.timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState saves and the receivers
     * compare against no_selection.
     */
    private void setNowPlayingText(String nowPlaying) {
        statusText = nowPlaying;
        if (this.nowPlayingView == null) {
            nowPlayingView = (TextView) this.findViewById(R.id.status);
        }
        if (this.nowPlayingView != null) {
            nowPlayingView.setText(nowPlaying);
        }
    }

    private SeekBar seekBar;
    private TextView timeView;
    private TextView nowPlayingView;
    private String statusText;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;

    /**
     * -1 until onCreate assigns the theme default.
     */
    int themeColor = -1;

    /**
     * Content of the info dialog, filled by fillTrackInfo and carried through saved state so a
     * recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set when the menu choice is made and cleared by
     * showTrackInfo or a failed fetch, and saved so a recreated spinner can fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the spinner is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A stream uri equal to this is not fetched by onPrepareDialog; the value round-trips through
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Colours used until applyThemeColor replaces them.
     */
    private int accentColor = -536870913;
    private int darkColor = -536870913;

    /**
     * serviceBound is set in onServiceConnected and cleared on unbind or disconnect.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Flags gating context-menu entries and their handlers; only sharing is on, and
     * showShareAction controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean downloadMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Menu type 1 to 3 and row stored while a permission request is outstanding; -1 means nothing
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Track to play once playlist and service are both ready; whichever of refreshPlaylistAdapter
     * or onServiceConnected sees both first handles it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it
     * controls loading, saving and the refresh item.
     */
    private boolean playlistExpandable;

    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View infoView;

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * buttons, blinking, time and now-playing text and then redraw the list so row states match;
     * position broadcasts move the seek bar and time label; empty now-playing text becomes
     * no_selection; an error message replaces the now-playing text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if (AUDIO_ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws for a name that is not a PlaybackState constant and for a missing
                // extra, so every STATE_CHANGED broadcast has to carry EXTRA_STATE.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio13822.this.audioService != null) {
                            setNowPlayingText(Radio13822.this.audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Clears the now-playing text unless it already shows the no_selection
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                            setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        isAlbumArtEnabled();
                        isTrackPositionEnabled();
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // The time label keeps blinking until a Preparing, Stopped or Playing state
                    // stops it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (AUDIO_ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTrackPositionEnabled();
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(formatTime(position));
                }
            } else if (AUDIO_ACTION_NOW_PLAYING_CHANGED.equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_selection);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                        nowPlaying = "";
                    }
                }
                setNowPlayingText(nowPlaying);
            } else if (!AUDIO_ACTION_TRACK_CHANGED.equals(action) && AUDIO_ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setNowPlayingText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current play order, carry the service's current track over, refresh the
     * list and hand the list to the service when it had none or the same one; LOADED also saves it
     * and refreshes the player UI, EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RESULT_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares the
                // service's list with the old one.
                boolean movePlaylist = (Radio13822.this.audioService != null &&
                        (Radio13822.this.audioService.getPlaylist() == null ||
                                Radio13822.this.audioService.getPlaylist().isSameAs(Radio13822.this.playlist)));
                Playlist.RepeatMode rptmode = getRepeatMode();
                // Captured before replacing the playlist because getPlaylistMode reads the order
                // of whatever list the field holds.
                Playlist.PlayOrder plmode = Radio13822.this.getPlaylistMode();

                Playlist plist = Radio13822_PlaylistManager.getLoadedPlaylist();

                if (plist != null) {
                    Radio13822.this.playlist = plist;
                    Radio13822.this.playlist.repeatMode = rptmode;
                    Radio13822.this.playlist.playOrder = plmode;
                    Radio13822.this.moveCurrentTrack(Radio13822.this.playlist);
                    Radio13822.this.refreshPlaylistAdapter();
                    Radio13822.this.savePlaylist();

                    if (movePlaylist) {
                        Radio13822.this.audioService.setPlaylist(Radio13822.this.playlist);
                        Radio13822.this.audioService.playerType = 3;
                    }
                    isAlbumArtEnabled();
                    isTrackPositionEnabled();
                    Radio13822.this.refreshPlayerUi();

                    if (Radio13822.this.audioService != null && Radio13822.this.isPlayingCurrentPlaylist()
                            && Radio13822.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio13822.this.startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if (RESULT_PLAYLIST_NOT_LOADED.equals(action)) {
                Radio13822.this.expandPlaylist();
            } else if (RESULT_PLAYLIST_EXPANDED.equals(action)) {
                boolean movePlaylist = (Radio13822.this.audioService != null &&
                        (Radio13822.this.audioService.getPlaylist() == null ||
                                Radio13822.this.audioService.getPlaylist().isSameAs(Radio13822.this.playlist)));

                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.PlayOrder plmode = Radio13822.this.getPlaylistMode();

                Playlist raw = Radio13822_PlaylistManager.getLoadedPlaylist();

                if (raw != null) {
                    Radio13822.this.playlist = raw;
                    Radio13822.this.playlist.repeatMode = rptMode;
                    Radio13822.this.playlist.playOrder = plmode;
                    Radio13822.this.moveCurrentTrack(Radio13822.this.playlist);
                    Radio13822.this.refreshPlaylistAdapter();
                    if (movePlaylist) {
                        Radio13822.this.audioService.setPlaylist(Radio13822.this.playlist);
                        Radio13822.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                Radio13822.this.stopProgress();
            } else if (!RESULT_PLAYLIST_SAVED.equals(action) && RESULT_PLAYLIST_ERROR.equals(action)) {
                String resultText = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (resultText != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    PlaylistStatus effectiveStatus = PlaylistStatus.valueOf(resultText);
                    switch (effectiveStatus) {
                        case ERROR_EXPANDING:
                            Radio13822.this.stopProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager takes the list to save from setLoadedPlaylist, so it is set just before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_SAVE_INTENT, null, this, Radio13822_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE);
        Radio13822_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The answer arrives as RESULT_PLAYLIST_LOADED or NOT_LOADED; NOT_LOADED makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_LOAD_INTENT, null, this, Radio13822_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the pending action and asks the user to open the system write-settings page for this
     * app; OK starts it for REQ_WRITE_SETTINGS, while the negative button or cancelling clears the
     * stored type and index.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            } default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onAction,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Applies the order to the activity's list and the service's list, stores the enum name and
     * shows a toast only for a non-empty message; a null message keeps the change silent.
     */
    private void setPlaylistMode(Playlist.PlayOrder order, String message) {
        if (this.playlist != null) this.playlist.playOrder = order;
        Playlist lst = null;
        if (audioService != null) {
            lst = audioService.getPlaylist();
        }
        if (lst != null) lst.playOrder = order;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode and the activity's playlist field directly; the
     * enum name is stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The play button and the backward_button view swap visibility; the latter shows only when
     * playing and the service plays this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton =
                (ImageButton)findViewById(R.id.play_button);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton =
                (ImageButton)findViewById(R.id.backward_button);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item there and the service is known,
     * gives the service this playlist and starts its play action at that row. nowPlayingView is
     * dropped so refreshPlayerUi resolves it again and sets the text; when not bound, the same
     * play intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            nowPlayingView = null;
            if (!serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_description);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone_description);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_description);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setRingtone. Without it, a rationale dialog or a direct
     * request is shown, with the menu type as request code so onRequestPermissionsResult knows
     * which sound to set; with it, the type is mapped to the RingtoneManager constant and the
     * stored pair cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.permission_needed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio13822.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
                                    } default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
        } else {
            // Menu types 1-3 map to ringtone, notification and alarm sounds.
            switch (type) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                } case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                } case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Requires mounted external storage, a loaded playlist and a valid row; streams are refused
     * and so is a ringtone on a device that is not a phone. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int listIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!this.isPhone()) &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.missing_phone_service,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.list_index_error,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtone_install_error,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Keeps the service's current track selected when its playlist is replaced.
    private void moveCurrentTrack(Playlist newPlaylist) {
        // When the service holds a list other than the activity's old one, the new list must be
        // isSameAs it or nothing changes. The service list's index is kept if it still points at
        // the playing item; otherwise the item is searched in the new list, then by uri, e.g.
        // index -1 while playing an item found at 6 makes 6 current. The player state is copied
        // and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist srcPlaylist = audioService.getPlaylist();
            if (srcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!srcPlaylist.equals(this.playlist)) {
                    if (!srcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = srcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(srcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /**
     * Runs from a task callback; clears the fetch state and posts to the main thread to swap the
     * spinner for the filled info dialog, scrolled back to the top.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        infoTask = null;
        trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio13822.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    Radio13822.this.fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    Radio13822.this.showingTrackInfo = true;
                    Radio13822.this.showDialog(TRACK_INFO_DIALOG);
                    Radio13822.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a non-empty result, the result's song title follows the item title after a blank line,
     * e.g. "Station" and "Song" give "Station", an empty line, then "Song"; the info text joins
     * five lines formatted from the result's fields. Artist, album and year are set blank and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
        String info;
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lt = System.getProperty("line.separator");
            trackInfoTitle = loadResult.getSongTitle().length() > 0 ?
                    item.title + lt + lt + loadResult.getSongTitle() : item.title;
            // A streamStatus of 0 selects title_status_playing; any other value selects
            // title_status_selected.
            info = new StringBuilder()
                    .append(getString(loadResult.streamStatus != 0 ? R.string.title_status_selected : R.string.title_status_playing)).append(lt)
                    .append(getString(R.string.title_port_listeners, loadResult.currentListeners, loadResult.uniqueListeners)).append(lt)
                    .append(getString(R.string.title_listen_url, loadResult.peakListeners)).append(lt)
                    .append(getString(R.string.title_genre, loadResult.maxListeners)).append(lt)
                    .append(getString(R.string.title_bitrate, loadResult.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
