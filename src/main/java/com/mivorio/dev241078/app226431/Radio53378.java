/*
 * Runs a playlist-and-player screen. The Playlist comes either from resource arrays, built at
 * once, or from the started service Radio53378_PlaylistManager, which loads, expands or saves it
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. The activity binds
 * to AudioService in onStart and unbinds in onStop; while bound, audioService carries play, pause,
 * stop, previous, next and mode changes, and AudioServiceReceiver turns the service's state,
 * position and text broadcasts into button, time and status updates. The playlist field is shared
 * by all these paths and may be swapped for the service's own object when both are isSameAs. Each
 * row's context menu picks an action by group id, including a track info flow (spinner dialog 3, a
 * background loader, then dialog 2) and a ringtone flow that passes write-settings and storage
 * permission checks before starting SetRingtoneService.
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

/**
 * Implements PlaylistAdapter's row click and row context-menu callbacks itself, so
 * refreshPlaylistView passes this activity three times when it creates the adapter; clicks on the
 * transport buttons also arrive in onClick here.
 */
public class Radio53378 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Vertical scroll offset of the info dialog's description area; reset to 0 for each new
     * result, read from the live ScrollView in onSaveInstanceState and reapplied by
     * onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog rows, filled by showTrackInfoDialog or restored in onCreate;
     * onPrepareDialog hides a row and both of its bars when its text is null or empty, and shows
     * the no_title string when the title is.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True once showTrackInfoDialog shows dialog 2, false again after its OK button or a cancel;
     * it survives recreation through saved state, and a restored true makes onCreate load the
     * playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set before dialog 3 is shown and read by onPrepareDialog
     * to start the loader, then cleared when the result arrives, when loading is cancelled, when
     * the asset cannot be opened and in onDestroy. Saved as a Parcelable so a recreated activity
     * can start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Loader started by onPrepareDialog for dialog 3; cancelled with interruption from the
     * spinner's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri compared by isNewHtml; a stream item whose uri equals it gets an empty result at
     * once instead of a network lookup. Carried across recreation under the key LastBad7Html,
     * which onSaveInstanceState and onCreate must spell the same way.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate; playTrack, the broadcast receivers and several click handlers call
     * getAdapter on it with no null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved listIndex in refreshPlaylistView and to read the first fully
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from ThemeHelper.getDefaultColor; the share fallbacks pass
     * it to ThemeHelper.getAppName.
     */
    int appId = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setNowPlayingText, kept even when the status view is missing so
     * onSaveInstanceState can store it; AudioServiceReceiver compares it with the no_selection
     * string to decide whether a stop should blank the status.
     */
    private String statusText;
    /**
     * The list this screen shows and plays. onCreate assigns it for non-expandable lists,
     * PlaylistManagerReceiver replaces it with the manager's current playlist, and
     * onServiceConnected swaps in the service's own object when the two are isSameAs, so index
     * changes made on either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the types and files arrays. When true, the list goes
     * through the manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart tests for null so a
     * second onStart does not register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Transport buttons, looked up lazily. pauseButton holds the view with id backward_button and
     * nextButton the one with id forward_button; onClick sends the pause action for the former and
     * the stop action for the latter.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    /**
     * Expand action item from onCreateOptionsMenu; null before the menu exists and whenever
     * needRefreshAction is false, since the item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when updateRefreshAction runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * start the progress indicator once the menu is built; cleared by stopRefreshAction.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the expand action in the options menu; true for an expandable list, and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * Request to play track 0 once both playlist and service are available; consumed by
     * onServiceConnected or refreshPlaylistView, and reset to false in onCreate.
     */
    private boolean autoPlayPending;
    /**
     * AudioService taken from the binder in onServiceConnected; null before the first connection
     * and after onDestroy. Most player actions test it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart and playTrack do not bind again before the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private CacheLoader pendingSync;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection; null while not connected. Each cache action in the
     * context menu falls back to an intent to AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it, and its loops check isCancelled
     * before each item.
     */
    private CacheSyncTask cacheTask;
    /**
     * Ringtone request carried across the settings screen, the rationale dialog and the permission
     * callback. pendingRequestType is 1, 2 or 3, the context menu group that is also the
     * permission request code; pendingTrackIndex is the row. -1 in either means no request is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * These three gate the ringtone, notification and alarm entries in the context menu and their
     * handlers in onContextItemSelected; the constructor sets all three to false.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * canShare gates the share entry of the context menu and its handler; shareInActionBar decides
     * whether onCreateOptionsMenu pins the share action or removes it.
     */
    private boolean canShare;
    private boolean shareInActionBar;
    /**
     * Player type read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playbackMode;
    /**
     * Seek bar, looked up only when a Stopped state arrives; the position update paths test it for
     * null and otherwise update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Cached status TextView. playTrack and onStop set it to null, and refreshPlayerUi refills the
     * status from the service only while it is null, so clearing it forces one fresh now-playing
     * text on the next refresh.
     */
    private TextView nowPlayingView;
    /**
     * accentColor tints the transport icons and colors the status and time text; accentColorTint
     * is that color blended with the theme color when the theme attribute resolves. Both hold
     * 0xDFFFFFFF until applyThemeColor runs.
     */
    private int accentColor;
    private int accentColorTint;
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState for the row views and the scroll view.
     */
    private View trackInfoView;
    /**
     * Visibility the next blinker tick applies to timeView; flipped after each tick so the time
     * text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * showTrackInfoDialog and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start so a recreated
     * activity does not replay it; -1 means none. Consumed once by onServiceConnected or
     * refreshPlaylistView, whichever first sees both playlist and service, and it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack;

    /**
     * Only plain defaults are set here; views and the playlist do not exist until onCreate.
     */
    public Radio53378() {
        playbackMode = PlayerType.STREAM;
        toast = null;
        accentColor = 0xDFFFFFFF;
        accentColorTint = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = true;
        shareInActionBar = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share sentence for one item: the title, then whichever of artist, album and year
     * are non-empty in parentheses, then the uri when hasLink is true, all passed to the
     * listening_snippet format. Example: title Song, artist A, no album, year 1999 and no link
     * give Song (A, 1999). Without a title the uri alone is used; a null item formats an empty
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem == null) {
            return getString(R.string.listening_snippet, text);
        }
        String label = audioItem.title;
        if (label != null && label.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum;
            boolean hasYear;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            } else {
                hasYear = false;
            }
            // The parenthesis opens only if at least one detail exists, and a comma follows a part
            // only when a later part comes after it, so artist plus year gives A, 1999 with no
            // dangling separator.
            if (hasArtist || hasAlbum || hasYear) {
                label = (new StringBuilder()).append(label).append(" (").toString();
                if (hasArtist) {
                    label = (new StringBuilder()).append(label).append(artist).toString();
                    if (hasAlbum || hasYear) {
                        label = (new StringBuilder()).append(label).append(", ").toString();
                    }
                }
                if (hasAlbum) {
                    label = (new StringBuilder()).append(label).append(album).toString();
                    if (hasYear) {
                        label = (new StringBuilder()).append(label).append(", ").toString();
                    }
                }
                if (hasYear) {
                    label = (new StringBuilder()).append(label).append(year).toString();
                }
                label = (new StringBuilder()).append(label).append(")").toString();
            }
            text = label;
            // A link item gets its uri after one space, e.g. Song (A) followed by a space and the
            // uri.
            if (audioItem.hasLink()) {
                label = text;
                if (text.length() > 0) {
                    label = (new StringBuilder()).append(text).append(" ").toString();
                }
                text = (new StringBuilder()).append(label).append(audioItem.uri).toString();
            }
        } else {
            // Untitled items fall back to the uri; if that is empty too, the snippet is formatted
            // with an empty string.
            label = audioItem.uri;
            if (label != null && label.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_snippet, text);
    }

    /**
     * Entry point of the ringtone flow once system settings may be written. The pending fields are
     * stored first because the rationale dialog and onRequestPermissionsResult read them later.
     * With storage write permission already granted, menu types 1, 2 and 3 map to ringtone kinds
     * 1, 2 and 4 and the request is cleared at once; otherwise the permission is requested with
     * the menu type as request code, so onRequestPermissionsResult can repeat the same mapping.
     */
    private void checkStoragePermission(int i, int j) {
        pendingRequestType = i;
        pendingTrackIndex = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (i) {
                case 1:
                    setAsRingtone(j, 1);
                    break;

                case 2:
                    setAsRingtone(j, 2);
                    break;

                case 3:
                    setAsRingtone(j, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
        }
        // When the platform says a rationale is due, the user confirms first: OK requests the
        // permission with pendingRequestType as code, while Cancel, any other button code or
        // dismissing the dialog drops the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.permission_needed), new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE: // -2
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE: // -1
                            ActivityCompat.requestPermissions(com.mivorio.dev241078.app226431.Radio53378.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                    return;
                }


            }, new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialoginterface) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    return;
                }

            });
            return;
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
    }

    /**
     * Starts a LOAD of Radio53378_playlist.json in the manager service, passing maxAgeMillis as an
     * extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.action.LOAD", null, this, Radio53378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53378_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result callback of each track info loader. infoTask and trackInfoItem are cleared before
     * posting so the lookup counts as finished; a later onPrepareDialog for dialog 3 then finds no
     * item and only removes that dialog. The dialog work itself is posted to handler's thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    String shoutcastText = "";
                    removeDialog(3);
                    // A null result, or the very object LoadResult.empty() returns (compared by
                    // reference), yields just the item title and no stream details.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String text;
                        // A non-empty song title goes under the item title after a blank line,
                        // e.g. Station, an empty line, then Song.
                        if (result.getSongTitle().length() > 0) {
                            text = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(result.getSongTitle()).toString();
                        } else {
                            text = item.title;
                        }
                        trackInfoTitle = text;
                        // A non-zero streamStatus picks the title_status_selected line and zero
                        // picks title_status_playing; four more formatted lines follow with the
                        // listener counts and bitrate, each joined by the system line separator.
                        if (result.streamStatus != 0) {
                            text = getString(R.string.title_status_selected);
                        } else {
                            text = getString(R.string.title_status_playing);
                        }
                        text = (new StringBuilder()).append(text).append(lineSeparator).append(getString(R.string.title_port_listeners, new Object[] {
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.title_listen_url, new Object[] {
                            Integer.valueOf(result.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.title_genre, new Object[] {
                            Integer.valueOf(result.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.title_bitrate, new Object[] {
                            Integer.valueOf(result.bitrate)
                        })).toString();
                        shoutcastText = text;
                    }
                    // Artist, album and year are reset to empty, which hides those rows; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 was removed above, so dialog 2 takes the place of the spinner.
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores its name under PLAYLIST_MODE in the audio preferences with a
     * synchronous commit. A null or empty message skips the toast, which the options menu uses for
     * silent changes.
     */
    private void setPlaylistMode(Playlist.PlayOrder playorder, String s) {
        if (playlist != null) {
            playlist.playOrder = playorder;
        }
        Playlist playlist1;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.playOrder = playorder;
        }
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playorder.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except the service is told through
     * setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button code: BUTTON_POSITIVE is
     * -1 and BUTTON_NEGATIVE is -2. Dismissing the dialog without a button reaches the cancel
     * listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause instead of play only when the caller says the service is playing and the
     * service's playlist isSameAs this one; the two buttons are set to opposite visibilities on
     * each call.
     */
    private void updatePlaybackButtons(boolean servicePlaying) {
        boolean showPause;
        showPause = true;
        if (!servicePlaying || !isPlayingThisPlaylist()) {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.backward_button);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            } else {
                pauseButton.setVisibility(View.GONE);
                return;
            }
        } else {
            return;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, so such
     * a stream gets the empty result.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty name; cachePath turns the name into a path
     * that is then checked on disk.
     */
    private boolean cachedFileExists(String s) {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.cachePath(s)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. If the service holds
        // no playlist, the new one is handed over without index repair.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the activity's current object, no index repair is
                // done. A service playlist that is not isSameAs the new list is left in place, and
                // the method returns without handing the new list over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise that item is looked up in the new list by item, then
                    // by uri. Example: service index -1 while a track is loaded, and indexOfUri
                    // finds it at row 5, so the new list is set to 5. An invalid result leaves the
                    // new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied to the new list whenever the service had a playlist
                // and the method did not return above, even if no index was repaired.
                newPlaylist.playerState = audioService.getState();
            }
            // The service switches to the new list, with playerType 3 as at the other hand-over
            // points in this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed feature switches for this screen. isCacheEnabled returning false makes
     * onServiceConnected turn auto-resume off, and getDefaultRepeatMode makes each loaded or
     * expanded list start with repeat OFF.
     */
    private static boolean isCacheStateShown() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Runs when system settings may not be written yet. OK opens the platform screen for this
     * package's write-settings access with request code 50; onActivityResult then checks again
     * and, if granted with a request still pending, continues with checkStoragePermission. Cancel
     * or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRequestType = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_NEGATIVE: // -2
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE: // -1
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                return;
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
            }
        });
        return;

    }

    /**
     * Null or empty text is ignored; the toast is created once with empty text and then reused.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view on first use and caches it; without that view the text is dropped.
     */
    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * 0xffffffff as argument means no color was supplied: the accent becomes the contrast color of
     * the theme color the attribute resolves to, or stays unchanged if it does not resolve.
     * accentColorTint starts as the accent and becomes a blend of the theme color with it when the
     * attribute resolves. The result tints the play, backward and forward icons with SRC_IN, which
     * keeps each icon's shape but replaces its color, and colors the status and time text.
     */
    private void applyThemeColor(int i) {
        if (i == 0xffffffff) {
            int j = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (j != 0) {
                accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, j));
            }
        } else {
            accentColor = i;
        }
        accentColorTint = accentColor;
        i = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (i != 0) {
            i = ThemeAttributes.getColor(this, i);
            accentColorTint = ThemeAttributes.blend(i, accentColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play_button);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.backward_button);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.status);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.time);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        imageview = (ImageView) findViewById(R.id.forward_button);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and a failing check shows a long toast and stops: external storage
     * mounted, playlist loaded, valid index, item not a stream, and for kind 1 a device with phone
     * service. The kind must be 1, 2 or 4, because the error toasts name it through
     * getRingtoneTypeName, which throws otherwise. SetRingtoneService does the work and gets the
     * item, the playlist folder and the kind.
     */
    private void setAsRingtone(int i, int j) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.ringtone_install_error, new Object[] {
                getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(i)) {
            audioItem = playlist.getItem(i);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isStream()) {
            Toast.makeText(this, getString(R.string.cannot_set_offline_item, new Object[] {
                getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone kind needs telephony; notification and alarm sounds pass on any
        // device.
        if (!hasPhoneService() && j == 1) {
            Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
            return;
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", j);
            startService(intent);
            return;
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into saved state.
     */
    private void setNowPlayingText(String s) {
        statusText = s;
        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.status);
        }
        if (nowPlayingView != null) {
            nowPlayingView.setText(s);
        }
    }

    /**
     * Plays row i through the service. The activity's list moves to i, the row item is read from
     * the adapter, the list goes to the service with auto-resume off, and the service's play
     * action is started with TRACK_INDEX i. Nothing is sent when the adapter has no item there or
     * the service is not bound yet, which is why autoplay requests are replayed from
     * onServiceConnected.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null) {
            audioItem = (AudioItem) playlistadapter.getItem(i);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached status view makes the next refreshPlayerUi fetch the new track's
            // text. If not bound, the same play intent is used to bind and onServiceConnected
            // refreshes; otherwise the UI refreshes at once.
            nowPlayingView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps ringtone kinds 1, 2 and 4 to their description strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1: // '\001'
            i = R.string.ringtone_description;
            break;

        case 2: // '\002'
            i = R.string.notification_description;
            break;

        case 4: // '\004'
            i = R.string.alarm_description;
            break;
        }
        return getString(i);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. A skeleton playlist
     * with path, automatic expand mode, the current play order, repeat OFF and this class as owner
     * is published as the manager's current playlist first. The EXPAND intent then names the
     * files, titles, descriptions and types arrays and asks for a save afterwards. The refresh
     * action shows progress now, or once the menu exists; a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53378_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio53378/radio_playlist_226431_241078_53378";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.playOrder = getPlaylistOrder();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        Radio53378_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53378_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53378_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53378_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53378_types);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53378_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Binds the current playlist to the list: the adapter is created on first use and given the
     * new playlist afterwards, and the list scrolls to the listIndex stored by savePlaylistState,
     * 0 if none.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio53378_playlist_item));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0x0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Autoplay runs only when both playlist and service exist, and an explicit autoPlayTrack
        // wins over autoPlayPending. Since && binds tighter than ||, a track starts when the
        // service is stopped, or paused on a different list. Example: the service is paused on
        // this same list, so nothing starts, but autoPlayTrack is still reset to -1 and the
        // request is not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request set, the method returns before touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
            return;
        }
    }

    /**
     * Private preferences file holding the play order and repeat mode that setPlaylistMode and
     * setRepeatMode write; separate from getPreferences, which savePlaylistState uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order source in priority: the activity's playlist, then the bound service, then SEQUENTIAL.
     * The local variable starts null, so the first branch is the one taken.
     */
    private Playlist.PlayOrder getPlaylistOrder() {
        Playlist.PlayOrder playorder = null;
        if (playorder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }

            if (audioService != null) {
                return audioService.getPlayOrder();
            } else {
                return  Playlist.PlayOrder.SEQUENTIAL;

            }

        } else {
            return playorder;
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences for
     * refreshPlaylistView, 0 when no row is fully visible, plus the playlist's player state name
     * and current index.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }
        SharedPreferences sharedpreferences = getPreferences(0x0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False when either side is missing; otherwise asks whether the activity's list isSameAs the
     * service's list. Many UI updates gate on this so broadcasts about another list's playback are
     * ignored.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.isSameAs(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * API 23 and later need a runtime grant, checked with Settings.System.canWrite; earlier
     * versions have no such check here, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports no phone only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            deferred = false;
        }
        progressWhenReady = deferred;
    }

    /**
     * Hides the spinner if the item exists, and drops any deferred request either way.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the bound service is playing from this list. An inactive service shows
     * 0:00; an active one fills the status if no status view is cached, shows the position (0:00
     * for -1) and, while playing, schedules progressUpdater one second later. removeCallbacks
     * comes first so repeated calls do not stack several update loops. The buttons are updated
     * last in both cases.
     */
    private void refreshPlayerUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (!audioService.isActive()) {
            setTimeText("0:00");
        } else {
            int i;
            if (nowPlayingView == null) {
                setNowPlayingText(audioService.getNowPlayingText());
            }
            i = audioService.getPosition();
            if (i != -1) {
                setTimeText(TimeFormatter.format(i));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeView != null) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000L);
            }
        }
        updatePlaybackButtons(audioService.isPlaying());
    }

    /**
     * Publishes the activity's list as the manager's current playlist, then asks the manager to
     * write Radio53378_playlist.json; the SAVE intent carries only the file name, so the list must
     * be published first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.action.SAVE", null, this, Radio53378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53378_playlist.json");
        Radio53378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connection for AudioService. A disconnect clears only serviceBound; audioService keeps its
     * last reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // On connect the UI is refreshed, and the blinker starts if this list is paused in the
        // service. If the service holds a non-empty list that isSameAs ours, the activity adopts
        // the service's object so both share one current index; an empty or missing service list
        // is replaced with ours; a different non-empty list is left alone. Pending autoplay then
        // starts without checking the player state, unlike refreshPlaylistView.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0) {
                    if (playlist.isSameAs(playlist1)) {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(playlist1);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    };

    /**
     * Connection for the cache service: on connect it selects audio_cache.dat as the cache file
     * and calls mergeAndDelete with Radio53378_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio53378_cache.dat");
            isCacheEnabled();
        }

        // A disconnect drops the bound flag and the pending sync.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingSync = null;
            isCacheEnabled();
        }
    };
    // Toggles the time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then inverts it, so the time text alternates; code
        // that stops the blinker sets the view visible again itself.
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    }
    );
    /**
     * Self-repeating position update, rescheduled every 1000 ms while the service is playing, so
     * it ends on its own once playback stops. With a seek bar, both the bar and the time text are
     * updated; without one only the time text. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        SeekBar seekbar = seekBar;
                        Runnable runnable = progressUpdater;
                        seekbar.postDelayed(runnable, 1000L);
                    }
                } else {
                    hasTimeDisplay();
                    int j = audioService.getPosition();
                    if (j != -1) {
                        setTimeText(TimeFormatter.format(j));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }


    /**
     * Turns AudioService broadcasts into UI updates; each broadcast is dropped unless the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (!"com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(s)) {
                // POSITION_CHANGED carries SEEK_POSITION, 0 when absent; it moves the seek bar if
                // there is one and updates the time text.
                if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(s)) {
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                        return;
                    } else {
                        hasTimeDisplay();
                        int j = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(j));
                        return;
                    }
                }
                // A missing or empty text shows the no_selection string. When the service has
                // stopped and the status shows something other than no_selection, the status is
                // blanked instead of taking the new text.
                if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                    showsNowPlayingText();
                    s = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_selection);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                        s = "";
                    }
                    setNowPlayingText(s);
                    return;
                }
                // No branch handles TRACK_CHANGED; ERROR shows its ERROR_MESSAGE extra in the
                // status when present.
                if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(s) && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(s)) {
                    s = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setNowPlayingText(s);
                        return;
                    }
                }
            } else {
                // The STATE extra must name a PlaybackState constant: Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                s = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(s)) {
                    // Preparing counts as playing for the buttons, stops the blinker with the time
                    // visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());

                        }
                        updatePlaybackButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing restarts the position loop through refreshPlayerUi and shows the
                    // time steadily again.
                    case Playing:
                        isCacheStateShown();
                        hasTimeDisplay();
                        refreshPlayerUi();
                        updatePlaybackButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets seek bar and time, shows the play button, and blanks the
                    // status unless it is null or already no_selection.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_selection))) {
                            break;
                        }
                        setNowPlayingText("");
                        break;

                    default:
                        break;
                }
                // After a state change all rows are redrawn, so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives the manager service's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist, PLAYLIST_NOT_LOADED falls back to expanding from resources, and
     * an ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // matchesService is computed against the old playlist before it is replaced: true
                // when the service has no list or was playing the previous version of this one, so
                // the service can be moved to the new object below.
                boolean matchesService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    matchesService = true;
                }
                // The order is read before the field is replaced, so it comes from the previous
                // list (else the service, else SEQUENTIAL) and the user's choice survives a
                // reload; repeat is reset to OFF.
                Playlist.RepeatMode repeatmode = getDefaultRepeatMode();
                Playlist.PlayOrder playorder = getPlaylistOrder();
                Playlist playlist1 = Radio53378_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.playOrder = playorder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back through the manager at once, keeping the file
                    // in step with the order and repeat mode just applied.
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheStateShown();
                    hasTimeDisplay();
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                    isCacheEnabled();
                }
            } else {
                if ("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                    expandPlaylist();
                    return;
                }
                if ("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                    // Same installation as for a loaded list, without the extra save because
                    // expandPlaylist asked the manager to save after expanding; the refresh
                    // progress stops even when the manager has no playlist to give.
                    boolean matchesService = false;
                    if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                        matchesService = true;
                    }
                    Playlist.RepeatMode repeatmode1 = getDefaultRepeatMode();
                    Playlist.PlayOrder playorder1 = getPlaylistOrder();
                    Playlist playlist3 = Radio53378_PlaylistManager.getCurrentPlaylist();
                    if (playlist3 != null) {
                        playlist = playlist3;
                        playlist.repeatMode = repeatmode1;
                        playlist.playOrder = playorder1;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        if (matchesService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        isCacheEnabled();
                    }
                    stopRefreshAction();
                    return;
                }
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; of the
                // error statuses, only ERROR_EXPANDING has a visible effect.
                if (!"com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.ERROR".equals(s)) {
                    s = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                    if (s != null) {
                        switch (PlaylistStatus.valueOf(s)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(s);
            }
        }

    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity; doInBackground and onPostExecute dereference it, so it must be assigned
         * before execute.
         */
        Radio53378 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed. For each playlist
         * entry the cache service reports as downloaded, the cached flag is matched to the file: a
         * cached entry whose file is missing, or whose storage is unreadable, is uncached, and a
         * DOWNLOADED entry becomes cached if its file exists or goes back to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound service the loop also starts queued downloads when downloads are
                // allowed, sets stale PLAYING or STREAMING marks on other items to STOPPED, and
                // sets the current item's mark from the live player. When this list is not the
                // service's, currentItem is AudioItem.empty() and the isCurrentPlaylist checks
                // keep any item from being treated as current.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when downloadable and not a
                                // stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped and nothing changes.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; continue skips entries
                    // that need no change, so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the rows only if the task was not cancelled, something changed and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Dispatches on view id. Play hands this list to the service and starts the play action at the
     * list's current index, or 0 with no list loaded; backward_button sends pause and
     * forward_button sends stop. Each of these does nothing while the service is not bound.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int i = view.getId();

            if (i == R.id.play_button) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j = 0;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", j);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (i == R.id.backward_button) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.forward_button) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                 return;
                }
            } else if (i == R.id.clear) {
                // If the service is playing this list, the service moves back; otherwise the local
                // list moves back manually and the rows are redrawn, and with no list a toast says
                // so.
                if (isPlayingThisPlaylist()) {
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
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            } else if (i == R.id.shuffle) {
                // Same as the clear handler, but moving forward with the service's next action or
                // the list's advance.
                if (isPlayingThisPlaylist()) {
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
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            } else if (i == R.id.repeat) {
                // Toggles the order: SEQUENTIAL switches to SHUFFLE, and any other order switches
                // to SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.PlayOrder.SEQUENTIAL) {

                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                }
                 else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));

                }
            } else if (i == R.id.loop) {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast per
                // step. Without a list the current mode counts as OFF, so the first press stores
                // ONE_TRACK in the preferences and the service.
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
    }

    @Override
    public final void onTrackClick(int i) {
        // Negative positions are ignored; others play that row through playTrack.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id carries the row position;
        // onContextItemSelected dispatches on the group, and the group 6 entry opens the track
        // info flow there. Nothing is added without a list or for an invalid position.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioitem = playlist.getItem(position);

                if (audioitem != null) {
                    menu.setHeaderTitle(audioitem.title);
                    menu.add(6, position, 0, R.string.action_play);
                } else {
                    menu.setHeaderTitle(R.string.context_song);
                }
                // The ringtone entry also needs a device with phone service, matching the check in
                // setAsRingtone.
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.menu_item_set_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.menu_item_set_notification);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.menu_item_set_alarm);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.menu_item_share);
                }

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_radio_53378);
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
        return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // the result code is ignored and the permission is checked directly. If it is granted and
        // a request is still pending, the flow continues to the storage permission step; otherwise
        // the request is dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // Item ids are row positions and group ids pick the action; an item id of -1 and unknown
        // groups go to the superclass. Each handled group returns true, even when its checks stop
        // the action.
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }

        switch (menuitem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuitem);

            // Group 13 cancels a running download of the row's item.
            case 13: // '\r'
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Group 12 downloads without playing, directly through the bound cache service or else
            // by a DOWNLOAD intent with AUTOPLAY false; streams and non-downloadable items are
            // skipped.
            case 12: // '\f'
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                break;

            // Group 11 downloads and then plays. The play intent names the row, player type 3,
            // playlist id, the manager's action prefix and the title, and carries a PendingIntent
            // that reloads the playlist file. Two fresh ids from NotificationIds.next serve as
            // request codes, so these PendingIntents are not merged with earlier ones. The play
            // PendingIntent then goes to the cache service, or in a DOWNLOAD intent with AUTOPLAY
            // true.
            case 11: // '\013'
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null && item.isDownloadable() && !item.trackType.isStream()) {
                        int j = NotificationIds.next();
                        Playlist playlist1 = playlist;

                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", playlist1.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53378_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio53378_PlaylistManager.buildLoadIntent(this, "Radio53378_playlist.json");
                        int requestCode = NotificationIds.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, j, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14: // '\016'
            case 15: // '\017'
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the row is the current item of the list the
            // service is playing.
            case 16: // '\020'
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // '\021'
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Group 18 rewinds the row's saved progress to 0, stopping playback first when the row
            // is the current item of the playing list; the rows are redrawn only when something
            // was reset.
            case 18: // '\022'
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(i), 0);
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

            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19: // '\023'
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Group 6 starts the info flow: trackInfoItem is set before showDialog(3), so
            // onPrepareDialog finds the item and launches the matching loader.
            case 6: // '\006'
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        item.trackType.isStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Group 4 shares describeTrack's sentence as plain text, falling back to the app name
            // snippet when it is empty; a missing list or item shows an error toast instead.
            case 4: // '\004'
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String description = describeTrack(item);
                            String shareText;
                            if (description.length() == 0) {
                                shareText = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, appId));
                            } else {
                                shareText = description;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups 3, 2 and 1 start the alarm, notification and ringtone flows when enabled:
            // straight to the storage check if settings may be written, else through the
            // write-settings prompt. The group number is the request type that
            // checkStoragePermission maps to a ringtone kind.
            case 3: // '\003'
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;

            case 2: // '\002'
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;

            case 1: // '\001'
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are looked up and listeners attached before saved state
        // restores the status text into its view, and only then is the playlist built or
        // requested.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_radio_53378);

        ViewStub stub = (ViewStub) findViewById(R.id.title_bar);
        if (stub != null) {

            // Inflates the action bar layout in place of the stub; -1 (View.NO_ID) as inflated id
            // keeps the inflated layout's own id.
            stub.setLayoutResource(R.layout.action_bar_layout);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }

        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);

        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.backward_button);

        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.forward_button);

        }

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The list gets a fixed size and a vertical LinearLayoutManager; the adapter comes later
        // from refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_main);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = ThemeHelper.getDefaultColor(this);

        }
        boolean initDataInServices = false;

        // On recreation the dialog state, info texts and scroll, status text and refresh flags
        // come back; initDataInServices becomes true when the info dialog was open or a lookup was
        // running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            initDataInServices = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                initDataInServices = true;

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
                setNowPlayingText(statusText);

            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is loaded from its file with
        // a maximum age of 86400000 ms (24 hours), or 0 when info state was restored, and a
        // non-expandable list is built at once from the resource arrays and shown. When a load is
        // already running no second one starts; only a fresh start recomputes the expand flag, and
        // a running expansion shows progress.
        if (!Radio53378_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio53378_types, R.array.radio53378_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !initDataInServices) {
                    l = 86400000L;
                } else {
                    l = 0L;
                }
                loadPlaylist(l);
            } else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio53378/radio_playlist_226431_241078_53378";
                Playlist.PlaylistExpander playlistexpander = builder.loadResources(this, R.array.radio53378_files, R.array.radio53378_titles, R.array.radio53378_descriptions, R.array.radio53378_types);

                playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander.playOrder = getPlaylistOrder();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.ownerClassName = getClass().getName();
                playlist = playlistexpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.radio53378_types, R.array.radio53378_files);

                needRefreshAction = playlistExpandable;

             }
            if (Radio53378_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();

            }
        }

        // Routes the hardware volume keys to stream type 3 while this activity is in front.
        setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }
        // Colors are applied with the no-color value, so the theme decides the accent until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(0xffffffff);

    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Managed dialogs: 2 is the track info dialog and 3 the loading spinner shown while its
        // data is fetched.
        switch (i) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so saved state no longer marks
                    // the dialog as open.
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.loading));
                progressdialog.setIndeterminate(true);
                // Cancelling the spinner stops the running loader; removeDialog discards the
                // managed instance, so the next showDialog(3) creates a new one.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressdialog;

        }
        return super.onCreateDialog(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned with its icon or removed. The expand action is kept only
        // while needRefreshAction holds, and a progress request made before the menu existed is
        // replayed now that refreshMenuItem is set.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.share_menu_res_226431, menu);
        if (shareInActionBar) {

            MenuItem menuitem = menu.findItem(R.id.shareAction);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);


                 menuitem.setShowAsAction(2);
                            menuitem.setIcon(R.drawable.ic_menu_share_grey600_48dp);

            }
        } else {

            menu.removeItem(R.id.shareAction);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.expandAction);
            if (progressWhenReady) {
                updateRefreshAction();

            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.expandAction);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_view));
    }

    @Override
    protected void onDestroy() {
        // Cancels the info loader with interruption and drops the item and service references.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // play_shuffle and play_sequential change the order silently but leave handled false, so
        // the superclass also sees them; the repeat items count as handled only when a list is
        // loaded.
        boolean handled = false;
        switch (menuitem.getItemId()) {
            case R.id.shareAction:
                String text = "";
                // Shares the service'text now-playing text while a track is loaded, else the
                // description of the playlist'text current track, else the app name.
                if (audioService != null && audioService.isActive()) {
                    // A now-playing text other than no_selection becomes the snippet, and a
                    // current item with a link gets its uri appended after a space.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_selection))) {
                        text = getString(R.string.listening_snippet, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        String prefix = text;
                        if (text.length() > 0) {
                            prefix = (new StringBuilder()).append(text).append(" ").toString();
                        }
                        text = (new StringBuilder()).append(prefix).append(currentItem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    String description = describeTrack(item);
                    text = description;
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, appId));
                } else {
                    shareText = text;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                    break;
                }
                break;

            case R.id.repeat_mode_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                    break;

                }
                break;
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.expandAction:
                // The list position is stored first so refreshPlaylistView can scroll back to it
                // when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.forward_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }
                handled = true;
                break;

        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields on each show; dialog 3 starts the lookup
        // for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.no_title);
                    }
                    titleView.setText(title);
                }
                // Each optional row has two separator bars and a text view that are shown or
                // hidden together, depending on whether its text is empty.
                View bar1 = trackInfoView.findViewById(R.id.artist_bar1);
                View bar2 = trackInfoView.findViewById(R.id.artist_bar2);
                TextView detailView = (TextView) trackInfoView.findViewById(R.id.artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (bar1 != null) {
                        bar1.setVisibility(View.VISIBLE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoArtist);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bar1 != null) {
                        bar1.setVisibility(View.GONE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                bar1 = trackInfoView.findViewById(R.id.album_bar1);
                bar2 = trackInfoView.findViewById(R.id.album_bar2);
                detailView = (TextView) trackInfoView.findViewById(R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (bar1 != null) {
                        bar1.setVisibility(View.VISIBLE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoAlbum);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bar1 != null) {
                        bar1.setVisibility(View.GONE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }

                bar1 = trackInfoView.findViewById(R.id.year_bar1);
                bar2 = trackInfoView.findViewById(R.id.year_bar2);
                detailView = (TextView) trackInfoView.findViewById(R.id.year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (bar1 != null) {
                        bar1.setVisibility(View.VISIBLE);
                    }

                    if (bar2 != null) {
                        bar2.setVisibility(View.VISIBLE);
                    }

                    if (detailView != null) {
                        detailView.setText(trackInfoYear);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bar1 != null) {
                        bar1.setVisibility(View.GONE);
                    }

                    if (bar2 != null) {
                        bar2.setVisibility(View.GONE);
                    }

                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                bar1 = trackInfoView.findViewById(R.id.shoutcast_bar1);
                bar2 = trackInfoView.findViewById(R.id.shoutcast_bar2);
                detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (bar1 != null) {
                        bar1.setVisibility(View.VISIBLE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoShoutcast);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bar1 != null) {
                        bar1.setVisibility(View.GONE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                bar1 = trackInfoView.findViewById(R.id.info_bar1);
                bar2 = trackInfoView.findViewById(R.id.info_bar2);
                detailView = (TextView) trackInfoView.findViewById(R.id.info);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (bar1 != null) {
                        bar1.setVisibility(View.VISIBLE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoDescription);
                        detailView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // dialog's pending layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else {
                    if (bar1 != null) {
                        bar1.setVisibility(View.GONE);
                    }
                    if (bar2 != null) {
                        bar2.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        if (id != 3) {
            return;
        }
        // Without an item, for example after a finished or cancelled lookup, the spinner is
        // removed in a posted runnable rather than during this prepare call.
        final AudioItem item = trackInfoItem;
        if (item == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            return;
        }

        // Streams load through TrackInfoLoadTask unless the uri equals lastBadHtml, in which case
        // the empty result is delivered at once.
        if (item.trackType.isStream()) {
            if (isNewHtml(item.uri)) {
                trackInfoItem = item;
                TrackInfoLoadTask htmlTask = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                    public final void onTrackInfoLoaded(LoadResult result) {
                        showTrackInfoDialog(item, result);
                    }
                });
                infoTask = htmlTask;
                htmlTask.execute(new String[] {
                    item.uri
                });
                return;
            } else {
                showTrackInfoDialog(item, LoadResult.empty());
                return;
            }
        }
        trackInfoItem = item;
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            public final void onTrackInfoLoaded(LoadResult result) {
                showTrackInfoDialog(item, result);
            }
        };
        // Bundled assets are opened relative to the playlist folder: folder f and uri a.mp3 give
        // f/a.mp3, while a null or empty folder leaves the uri as is. If openFd throws, the lookup
        // is abandoned and the spinner removed.
        if (item.isAsset()) {
            AssetDownloadTask assetTask = new AssetDownloadTask(callback);
            infoTask = assetTask;
            try {
                String assetPath = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                    assetPath = (new StringBuilder()).append(folder).append("/").append(assetPath).toString();
                }
                assetTask.execute(new AssetFileDescriptor[] {
                    getAssets().openFd(assetPath)
                });
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
        // Any other item is loaded by HtmlLoadTask from its uri.
        HtmlLoadTask fileTask = new HtmlLoadTask(callback);
        infoTask = fileTask;
        fileTask.execute(new String[] {
            item.uri
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        // Request codes are the menu types set by checkStoragePermission, and 1, 2 and 3 map to
        // ringtone kinds 1, 2 and 4 as there. A grant is a non-empty result whose first entry is 0
        // (PERMISSION_GRANTED). The pending request is cleared afterwards in each case, unknown
        // codes included.
        switch (i) {
            case 2: // '\002'
                if (ai.length > 0 && ai[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3: // '\003'
                if (ai.length > 0 && ai[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            case 1: // '\001'
                if (ai.length > 0 && ai[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. AdBannerHelper.reset runs first, then the
        // manager's stored status decides: EXPANDED re-expands, SAVED reloads with a maximum age
        // of 0x5265c00 ms, the same 86400000 as onCreate, and other statuses do nothing.
        if (!playlistExpandable) {
            return;
        }
        AdBannerHelper.reset();
        PlaylistStatus playliststatus = Radio53378_PlaylistManager.readStatus(this);
        if (playliststatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playliststatus == PlaylistStatus.SAVED) {
            loadPlaylist(0x5265c00L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys must match the reads in onCreate. The scroll offset is read from the live dialog
        // only while the info dialog is showing; otherwise no offset is stored and onCreate's
        // default of 0 applies.
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.trackInfoScroll);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds to AudioService with the START action and player type 3, creating it if needed;
        // serviceBinding prevents a second bind until the connection arrives. The three receivers
        // are registered with LocalBroadcastManager, so they see only this process's broadcasts.
        // refreshPlayerUi at the end does nothing until the service is bound.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");

            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);

            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is already saving, cancels
        // the cache task, unbinds, unregisters each receiver, and forgets cached views, which are
        // looked up again later; progress on the refresh item stops.
        super.onStop();
        if (playlistExpandable && !Radio53378_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        nowPlayingView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        // i is the toolbar color and j the accent; 0xffffffff for i leaves the title bar as is,
        // and j goes to applyThemeColor, where the same value means the accent is derived from the
        // theme.
        if (i != 0xffffffff) {
            toolbarColor = i;

            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.title_bar);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);

            }
        }
        applyThemeColor(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }
}
