/*
 * Shows one radio playlist in a RecyclerView and controls playback by sending action intents to a
 * bound AudioService, with player type 3, a track index and playlist extras. The playlist is
 * either built from four resource arrays in onCreate or, when those resources mark it as
 * expandable, loaded or expanded by the Radio53372_PlaylistManager service, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into button, status and position updates, but only while this activity's playlist is
 * the one the service holds. Track context menus encode the action in the group id and the track
 * index in the item id; they lead to ringtone setting behind permission prompts, sharing, a
 * two-dialog track-info flow and download or delete requests to AudioCacheService. Service binding
 * and the three receiver registrations are made in onStart and undone in onStop, so UI updates
 * only arrive while the activity is started.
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
 * Receives its own button clicks plus the adapter's track click and context-menu callbacks;
 * refreshPlaylistAdapter hands this activity to the PlaylistAdapter constructor, which is how the
 * track callbacks reach onTrackClick and onCreateTrackContextMenu.
 */
public class Radio53372
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop; CacheSyncTask.onPostExecute checks isCancelled before
     * touching the list, so a cancelled sync does not redraw rows after the activity stops.
     */
    private CacheSyncTask loadTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset, both guarding for null because it stays null until dialog 2 has
     * been created once.
     */
    View infoDialogView;
    /**
     * Background loader started by onPrepareDialog for dialog 3; the progress dialog's cancel
     * listener and onDestroy cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream track's URI by differsFromLastHtml; when they match, onPrepareDialog
     * skips the network fetch and shows an empty result. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track-info scroll view: captured in onSaveInstanceState,
     * reapplied in onPrepareDialog after layout, and reset to 0 by showTrackInfo whenever new info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track-info dialog; onPrepareDialog hides a section
     * whenever its string is null or empty, and all of them are saved and restored so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the playlist resources call for the playlist manager; it decides whether onStop
     * saves the playlist, whether onRestart reloads it, and it is saved under
     * "PlaylistIsExpandable".
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no auto-play index is waiting, playback of track 0 starts once both the
     * service and the playlist are available; onCreate resets it to false.
     */
    private boolean playlistPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Last now-playing text passed to setNowPlayingText, kept even when the view is missing so it
     * can be saved under "StatusText" and compared with the no_selection string by the receiver.
     */
    private String statusText;
    /**
     * Track whose info dialog 3 is loading; onSaveInstanceState parcels it under
     * "GettingTrackInfo" so a recreated activity resumes the request, and showTrackInfo, the
     * cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog only fills the view when it is true.
     */
    boolean showingTrackInfo;
    /**
     * The expand action's menu item, or null before the options menu exists or when the item was
     * removed; startProgressIndicator records a deferred request in progressStarted when this is
     * null.
     */
    private MenuItem progressMenuItem;
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the expand action; saved under
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share paths pass it
     * to ThemeHelper.getAppName for their fallback text.
     */
    int defaultStyle = -1;
    /**
     * Pending ringtone request while a permission prompt or the write-settings screen is open:
     * code 1 ringtone, 2 notification, 3 alarm, and -1 for none. Every outcome path resets both
     * fields to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; onActivityResult only continues when both
     * are not -1.
     */
    private int permissionTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private TextView nowPlayingView;
    private TextView positionView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors once a theme color resolves or a title color is passed in.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last swatch color applied to the title bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding
     * again while a bind from onStart or playTrackAt is still outstanding. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Capability flags that decide which context-menu items are added and which selections act;
     * the ringtone item also needs telephony.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable so the position text alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts from loader listeners run dialog
     * changes on the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. The service connection or refreshPlaylistAdapter consumes it and sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Service instance taken from the binder in audioConnection; null until connected and after
     * onDestroy, so the playback paths check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache service state, set and cleared by cacheConnection's callbacks; fileExists and the
     * download paths fall back to start-service intents when the reference is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheListener;

    private static boolean flag = true;
    /**
     * Shared across instances and asked by isParentReachable whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Builds share text for one track. With a title it appends the non-empty artist, album and
     * year in that order inside parentheses, joined by ", ", then a space and the URI if the track
     * has a link. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title the URI alone is used, and a null track leaves the text empty before it is
     * wrapped by the listening_snippet format.
     */
    private String formatTrackTitle(AudioItem track) {
        String trackTitle = "";

        // Ensure that the track is valid
        if (track != null) {
            String rawTitle = track.title;
            if (rawTitle != null && rawTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = rawTitle;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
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
                // The URI follows the title part after a single space when the track reports a
                // link.
                if (track.hasLink()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    // Append URL
                    trackTitle += track.uri;
                }
            } else {
                // Use the url instead
                String url = track.uri;
                if (url != null && url.length() > 0)
                    trackTitle = track.uri;
            }
        }
        // The assembled text is inserted into the listening_snippet string resource.
        return getString(R.string.listening_snippet, trackTitle);
    }

    /**
     * Stores the code and index first because the rationale dialog and onRequestPermissionsResult
     * continue later and read them back. When external-storage write permission is already granted
     * it acts at once: code 1 sets a ringtone, 2 a notification sound, 3 an alarm, then the
     * pending state is cleared.
     */
    private void setRingtoneWithPermission(int code, int index) {
        permissionRequestCode = code;
        permissionTrackIndex = index;

        // Without the permission, either a rationale dialog or the system prompt is shown, and
        // setRingtone runs later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.permission_needed),
                    new DialogInterface.OnClickListener() {
                        // OK requests the permission with the stored code, whose result comes back
                        // to onRequestPermissionsResult; Cancel or any other button drops the
                        // pending request.
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request write permission
                                    ActivityCompat.requestPermissions(Radio53372.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the rationale dialog with back also drops the pending
                        // request.
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);

                // permissionRequestCode and permissionTrackIndex will be set to -1 after
                // the result of the permission request is determined in onRequestPermissionsResult
            }
        } else {
            // Permission already granted
            switch (code) {
                // Codes other than 1, 2 or 3 match no case and only clear the pending state below.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no asynchronous step follows in the already-granted branch.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with an age limit in
     * milliseconds; onCreate passes 0 when track info was showing or pending and
     * DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The outcome comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.LOAD", null, this, Radio53372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53372_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Listener target of the three loaders in onPrepareDialog. It clears the task and pending
     * item, then posts to the main-thread handler to remove progress dialog 3, fill the track-info
     * fields from the result and show dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // The shared empty result is compared by identity, so LoadResult.empty()
                        // and null both take the title-only branch with no metadata section.
                        if (loadResult != null && loadResult != LoadResult.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            // Append page title to song title
                            if (loadResult.getSongTitle().length() > 0) {
                                String fullTitle = track.title;
                                fullTitle += lineSeparator;
                                fullTitle += lineSeparator;
                                fullTitle += loadResult.getSongTitle();
                                trackInfoTitle = fullTitle;
                            } else {
                                trackInfoTitle = track.title;
                            }

                            // The heading depends on whether the host reported a stream status
                            // of 0.
                            String prefix = getString((loadResult.streamStatus == 0 ? R.string.title_status_playing : R.string.title_status_selected));
                            // Builds the metadata section as one line per value: the heading
                            // chosen from streamStatus, then the listener, peak, maximum and
                            // bitrate lines from the loaded result.
                            StringBuilder sb = new StringBuilder(prefix);
                            sb.append(lineSeparator);
                            sb.append(getString(R.string.title_port_listeners, loadResult.currentListeners, loadResult.uniqueListeners));
                            sb.append(lineSeparator);
                            sb.append(getString(R.string.title_listen_url, loadResult.peakListeners));
                            sb.append(lineSeparator);
                            sb.append(getString(R.string.title_genre, loadResult.maxListeners));
                            sb.append(lineSeparator);
                            sb.append(getString(R.string.title_bitrate, loadResult.bitrate));
                            trackInfoShoutcast = sb.toString();
                        } else {
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are blanked so onPrepareDialog hides those
                        // sections for any track shown here.
                        trackInfoArtist = "";
                        trackInfoAlbum  = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;

                        // The flag must be set before showDialog(2) because onPrepareDialog only
                        // fills the view when showingTrackInfo is true; the scroll offset starts
                        // at the top for new info.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        differsFromLastHtml(track.uri);
                    }
                });
        }
    }

    /**
     * Applies a play order to the activity's playlist and the service's playlist, then persists
     * the enum name under "PLAYLIST_MODE", which getPlaylistMode reads back. A toast is shown only
     * for a non-empty message, so the options-menu path that passes null shows none.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String promptMessage) {
        // Update current playlist
        if (playlist != null)
            playlist.playOrder = mode;

        // Update audio service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }

        // Save selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getPlaylistMode restores it with valueOf,
                // which throws IllegalArgumentException for a name no constant has.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0)
            showToast(promptMessage);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the "REPEAT_MODE"
     * preference, then shows the optional toast under the same non-empty rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptMessage) {
        // Update audio service playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update current playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptMessage != null && promptMessage.length() > 0)
            showToast(promptMessage);
    }

    /**
     * One listener serves both buttons, so callers switch on the button value; pressing back
     * reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows the pause control only when playback has started and this playlist is the service's
     * active one; otherwise the play control is shown. Both views are looked up lazily, the pause
     * control by the view id backward_button.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean isPlaying = started && isPlaylistActive();

        // Update the visibility of the play/pause buttons
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play_button);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.backward_button);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value different from lastBadHtml; a null URI gives false, which
     * sends a stream track straight to the empty result.
     */
    private boolean differsFromLastHtml(String html) {
        boolean ret = html != null && !html.equals(lastBadHtml);
        return ret;
    }

    /**
     * Stores the pending request, then on OK opens the system screen that lets this package modify
     * system settings, using request code 50. onActivityResult picks up code 50, checks
     * canWriteSettings again and continues with setRingtoneWithPermission; Cancel or dismissal
     * clears the pending request.
     */
    private void promptWriteSettings(int code, int index) {
        // Prompt the user
        permissionRequestCode = code;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.ringtone_settings_permission_needed),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Bring up the permission activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.mivorio.dev241078.app226431"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Reuses a single Toast so quick successive mode changes replace the shown text instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String promptMessage) {
        if (promptMessage != null && promptMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(promptMessage);
                toast.show();
            }
        }
    }

    /**
     * Caches the time view in positionView, which the blink runnable and positionUpdater also use.
     */
    private void setPositionText(String text) {
        if (positionView == null)
            positionView = (TextView)this.findViewById(R.id.time);
        if (positionView != null)
            positionView.setText(text);
    }

    /**
     * An argument of -1 means derive the accent from the theme: the resolved theme color is passed
     * through getContrastColor. Any other value is used directly. The secondary color starts as
     * the accent and is blended with the theme color when the attribute resolves, then the accent
     * tints the play, backward and forward buttons and colors the status and time text. onCreate
     * calls it with -1 and onToolbarSwatchReady with the title color.
     */
    private void applyThemeColors(int accentColor) {
        // Set our custom theme colors
        if (accentColor == -1) {

            // Get theme accent color from context
            int resId = ThemeAttributes.resolveAttribute(this, 2130969112);
            if (resId != 0) {
                int defColor = ThemeAttributes.getColor(this, resId);
                this.accentColor = accentColor = ThemeAttributes.getContrastColor(defColor);
            }
        } else {
            this.accentColor = accentColor;
        }

        // Falls back to the accent color when the theme attribute below does not resolve.
        secondaryColor = this.accentColor;

        // Derive the secondary color from the theme
        int resId = ThemeAttributes.resolveAttribute(this, 2130969112);
        if (resId != 0) {
            int defColor = ThemeAttributes.getColor(this, resId);
            this.secondaryColor = ThemeAttributes.blend(defColor, this.accentColor);
        }

        ImageView img = (ImageView)this.findViewById(R.id.play_button);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)this.findViewById(R.id.backward_button);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)this.findViewById(R.id.status);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        textView = (TextView)this.findViewById(R.id.time);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        img = (ImageView)this.findViewById(R.id.forward_button);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, playlist loaded, index valid, track not a stream,
     * and telephony present for the ringtone type. Each failure shows a long toast; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int index, int type) {
        // First make sure we have write access to external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                AudioItem item = null;
                // An invalid index leaves both items null and ends at the list_index_error toast.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    item = audioItem;
                }
                if (item != null) {
                    // Make sure we don't try to set a ringtone on a stream!
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.cannot_set_offline_item, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service to set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtone_install_error, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it can still be saved
     * and restored.
     */
    private void setNowPlayingText(String status) {
        statusText = status;
        if (nowPlayingView == null)
            nowPlayingView = (TextView)this.findViewById(R.id.status);
        if (nowPlayingView != null)
            nowPlayingView.setText(status);
    }

    /**
     * Marks the index as current in the activity's playlist, takes the track from the adapter and,
     * only when the service is known, hands the playlist to the service with player type 3 and
     * auto-resume off before starting the play intent carrying the index. Without a track or
     * service nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the track at the specified index
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (track != null) {
            if (audioService != null) {

                // Tell the service which playlist we're playing
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                audioService.setAutoResume(false);

                // Start the audio service to play the track
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear status text (to allow service to set it later)
                nowPlayingView = null;

                // If the connection has not completed yet, the same play intent is used to bind so
                // the service connection can finish the UI work; otherwise the UI is refreshed
                // now.
                if (!serviceBound) {
                    // Start playing after the service binds
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings; any other type throws
     * IllegalArgumentException, and setRingtone only passes the three handled types.
     */
    private String ringtoneTypeLabel(int type) {
        String strType;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                strType = getString(R.string.alarm_description);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strType = getString(R.string.notification_description);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strType = getString(R.string.ringtone_description);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return strType;
    }

    /**
     * Yields "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Callback method invoked when when the user clicks on a track item.
     * @param position The index of the track in the playlist.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;

        // Start the service to play the selected track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Callback method invoked to create a menu for the specified item.
     * @param menu The context menu for the item.
     * @param index The index of the track item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Items are added only for a valid index. Each item's group id names the action and its
        // item id holds the track index, which onContextItemSelected reads back; group 6 is added
        // only when the track exists and is handled there by opening the track-info flow.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, Menu.NONE, R.string.action_play);
            } else {
                menu.setHeaderTitle(R.string.context_song);
            }
            // The ringtone item also needs telephony, matching the check in setRingtone.
            if (canSetRingtone && hasTelephony())
                menu.add(1, index, Menu.NONE, R.string.menu_item_set_ringtone);
            if (canSetNotification)
                menu.add(2, index, Menu.NONE, R.string.menu_item_set_notification);
            if (canSetAlarm)
                menu.add(3, index, Menu.NONE, R.string.menu_item_set_alarm);
            if (canShareTrack)
                menu.add(4, index, Menu.NONE, R.string.menu_item_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same title resource that onCreate puts in the toolbar.
        return getString(R.string.title_radio_53372);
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
        // Parent class names come from the PARENT_CLASS_NAMES string-array resource.
        return this.getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the write settings screen.
     *
     * @param requestCode  Request code that identifies the started activity.
     * @param resultCode   Result code returned by the activity.
     * @param data         The passed data on activity exit
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by promptWriteSettings. If permission is now
        // granted and a request is still pending, setRingtoneWithPermission resumes it and may
        // still ask for storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        //  Add action for buttons
        if (view != null) {
            // Play Button
            final int viewId = view.getId();
            // Play sends the current playlist to the service and starts the play action with the
            // playlist's current index, or 0 when no playlist exists, plus player type 3.
            if (viewId == R.id.play_button) {
                if (audioService != null) {

                    // Tell the service which playlist we're playing
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                    // Start the service
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                // Pause Button
            } else if (viewId == R.id.backward_button) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop Button
            } else if (viewId == R.id.forward_button) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Rewind button
            } else if (viewId == R.id.clear) {
                // When this playlist is active, the service moves to the previous track; otherwise
                // only the local current-track marker moves back and the list is redrawn, with a
                // toast when no playlist exists.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the active indicator to the first track
                    playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
                // Fast forward button
            } else if (viewId == R.id.shuffle) {
                // Mirror of the previous-track branch: the service advances when this playlist is
                // active, otherwise only the local marker moves forward.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the active indicator to the next track
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
                // Play mode button
            } else if (viewId == R.id.repeat) {
                // Toggles between SEQUENTIAL and SHUFFLE; any stored order other than SEQUENTIAL
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.shuffle_toast));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_all_toast));
                }

                // Repeat button
            } else if (viewId == R.id.loop) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF, so the first press selects ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * Callback method invoked when user selects an item from a context menu.
     * @param item The selected context menu item.
     * @return True if this method handles the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, and -1 goes straight to
        // the superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12
        // download, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 stops and
        // resets cached progress, 19 deletes the cached file. Handled groups return true and
        // unknown groups go to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (canSetRingtone) {
                        // Write-settings access is checked first because it needs the separate
                        // system screen; storage permission is then handled inside
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            // NOTE: See onRequestPermissionsResult() for continuation
                            setRingtoneWithPermission(1, index);
                        } else {
                            promptWriteSettings(1, index);
                        }
                    }
                    break;

                case 4:
                    // Share track
                    if (canShareTrack) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if (track != null) {
                                String trackTitle = formatTrackTitle(track);

                                // Falls back to the listening snippet with the app name when the
                                // formatted text is empty.
                                if (trackTitle.length() == 0)
                                    trackTitle = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, defaultStyle));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

                case 6:
                    // Show track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.trackType.isStream();
                            // The pending item must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to choose and start a loader.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 2:
                    // Set as notification
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            // NOTE: See onRequestPermissionsResult() for continuation
                            setRingtoneWithPermission(2, index);
                        } else {
                            promptWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            // NOTE: See onRequestPermissionsResult() for continuation
                            setRingtoneWithPermission(3, index);
                        } else {
                            promptWriteSettings(3, index);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.trackType.isStream()) {

                            // This value is only for use with local pending intents
                            int requestCode = NotificationIds.next();

                            Playlist trackPlaylist = playlist;
                            String title = track.title;

                            // Compose the intent
                            final Intent playCachedFileIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
                            playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
                            playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio53372_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio53372_PlaylistManager.createLoadIntent(this, "Radio53372_playlist.json");
                            playCachedFileIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            // Set up the pending intent for playing the cached file
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playCachedFileIntent, 0);
                            // Without a PendingIntent the download is not started, but the
                            // selection still counts as handled.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable, non-stream tracks are fetched, here without autoplay.
                        if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                // Compose the intent
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                                // Set autoplay to false
                                downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);

                                // Start the service for downloading the asset
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Action: Play the selected track
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Action: Pause the selected track
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Start the service to pause the track
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Action: Stop the selected track
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Start the service to stop the track
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Action: Stop all tracks
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        // Only if the playlist is actually the current playlist
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }

                        // Redraw changed rows
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }

                    }
                    break;

                case 19:
                    // Action: Delete the downloaded track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                // Compose the intent
                                Intent deleteIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: base setup, broadcast manager, toolbar and action-bar stub, button listeners,
        // list setup, state restore, auto-play read, playlist source choice, volume stream, ad
        // banner, rotation and theme colors. Button and list views must exist before the playlist
        // adapter is attached.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_radio_53372);

        // The stub is inflated with the action-bar layout; if inflation returns null the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.title_bar);
        if (stub != null) {
            stub.setLayoutResource(R.layout.action_bar_layout);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play_button);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.backward_button);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)this.findViewById(R.id.forward_button);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The list view is required here; later methods use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view_main);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStyle == -1)
            defaultStyle = ThemeHelper.getDefaultColor(this);

        // Set when track info was being shown or fetched before the restart
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or an info request was
        // pending, which later forces loadPlaylist with an age limit of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track being asked
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed into the view at once so it shows before the service
            // reconnects.
            if (statusText != null)
                setNowPlayingText(statusText);

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start so a recreated activity does not start the auto-play track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;

        // While the manager is loading or expanding, PlaylistManagerReceiver delivers the playlist
        // later, so no new request is made.
        boolean loading = Radio53372_PlaylistManager.isLoadingOrExpanding(this);

        if (!loading) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.radio53372_types, R.array.radio53372_files);

            // Expandable playlists come from the manager; needRefreshAction keeps the expand
            // action in the menu.
            if (playlistIsExpandable) {

                // Set the need to refresh flag to true to force menu to refresh
                needRefreshAction = true;

                loadPlaylist(((showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS));

            } else {

                // Generate the playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio53372/radio_playlist_226431_241078_53372";
                playlistExpander = playlistExpander.loadResources(this, R.array.radio53372_files, R.array.radio53372_titles, R.array.radio53372_descriptions, R.array.radio53372_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.PlayOrder playlistMode = getPlaylistMode();

                playlistExpander.playOrder = playlistMode;
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        } else {

            // The receiver will take care of the playlist once it's ready
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.radio53372_types, R.array.radio53372_files);

            // While an expansion runs, the progress indicator is shown or deferred until the menu
            // exists.
            if (Radio53372_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_view));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Records the current rotation; a null display leaves it at -1.
            lastRotation = display.getRotation();
        }

        // Apply color theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is an indeterminate loading indicator. Dialog 2
        // is created once and refilled by onPrepareDialog each time it is shown; dialog 3 is
        // removed after use so the next showDialog(3) creates it anew and prepares a fresh loader.
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelled
                            showingTrackInfo = false;
                        }
                    });
                dlg = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.loading));
                progress.setIndeterminate(true);
                // Cancelling the loading indicator cancels the running loader, drops the pending
                // track and removes dialog 3; with no task running the dismissal does nothing
                // more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown as a toolbar icon when showShareAction is set and removed
        // otherwise. The expand action is kept only when needRefreshAction is true, and a progress
        // start requested before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu_res_226431, menu);

        // Only show the share button for supported platforms
        // NOTE: onOptionsItemSelected() must be modified as well if this is enabled
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.shareAction);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Change the icon
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
                }
            }
        } else {
            // Remove the action item from the menu
            menu.removeItem(R.id.shareAction);
        }

        // Add or remove the refresh button based on whether the playlist can be expanded
        if (needRefreshAction) {
            progressMenuItem = menu.findItem(R.id.expandAction);
            if (progressStarted)
                startProgressIndicator();
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.expandAction);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is reloaded into the ad_view container after the base class handles the
        // delayed load.
        super.onDelayedAdLoad();

        // Reload the ad view
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_view));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Handle item selection
        boolean handled = false;
        switch (mi.getItemId()) {
            case R.id.play_sequential:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.play_shuffle:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.forward_button:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The settings item shows the msg_TestCompleted toast.
            case R.id.menu_settings:
                Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first because the expanded playlist replaces the adapter
            // data.
            case R.id.expandAction:
                // Save the list position, as we expect it to be reset,
                savePosition();

                // then do the action
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shareAction:
                // Get current track
                String sharedText = "";
                if (audioService != null && audioService.isActive()) {

                    // Get the now playing text
                    String strDescription = audioService.getNowPlayingText();
                    if (strDescription != null && strDescription.length() > 0 && !strDescription.equals(getString(R.string.no_selection))) {
                        sharedText = getString(R.string.listening_snippet, strDescription);
                    }

                    // Add the url if the track allows it
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasLink()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sharedText = formatTrackTitle(playlist.getCurrentItem());
                    }
                }

                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_snippet, ThemeHelper.getAppName(this, defaultStyle));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(mi))
                return true;
            else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Saves the first fully visible row and the playlist's player state and current track
        // whenever the activity leaves the foreground.
        super.onPause();
        savePosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && infoDialogView != null) {
                    // Show the title for the dialog box
                    TextView dialogTitle = (TextView) infoDialogView.findViewById(R.id.title);
                    if (dialogTitle != null)
                        dialogTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.no_title));

                    // Show or hide the album
                    View labelView = infoDialogView.findViewById(R.id.album_bar1);
                    View dividerView = infoDialogView.findViewById(R.id.album_bar2);
                    TextView textView = (TextView) infoDialogView.findViewById(R.id.album);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the artist
                    labelView = infoDialogView.findViewById(R.id.artist_bar1);
                    dividerView = infoDialogView.findViewById(R.id.artist_bar2);
                    textView = (TextView) infoDialogView.findViewById(R.id.artist);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the year
                    labelView = infoDialogView.findViewById(R.id.year_bar1);
                    dividerView = infoDialogView.findViewById(R.id.year_bar2);
                    textView = (TextView) infoDialogView.findViewById(R.id.year);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the shoutcast metadata
                    labelView = infoDialogView.findViewById(R.id.shoutcast_bar1);
                    dividerView = infoDialogView.findViewById(R.id.shoutcast_bar2);
                    textView = (TextView) infoDialogView.findViewById(R.id.shoutcast);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = infoDialogView.findViewById(R.id.info_bar1);
                    dividerView = infoDialogView.findViewById(R.id.info_bar2);
                    textView = (TextView) infoDialogView.findViewById(R.id.info);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Reset the scroll position
                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.trackInfoScroll);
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
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copied to a final local so the anonymous listeners can capture it.
                final AudioItem track = pendingTrackInfoItem;
                if (track != null) {
                    if (track.trackType.isStream()) {
                        // Fetch the stream metadata unless this url failed last time
                        if (differsFromLastHtml(track.uri)) {
                            pendingTrackInfoItem = track;
                            TrackInfoLoadTask task = new TrackInfoLoadTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result) {
                                    showTrackInfo(track, result);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, LoadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = track;
                        TrackInfoTask.Listener loadListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(track, result);
                            }
                        };
                        if (track.isAsset()) {
                            // Read the description from the asset file
                            AssetDownloadTask task = new AssetDownloadTask(loadListener);
                            trackInfoTask = task;
                            try {
                                // Get the fully-qualified path to the asset file
                                String filename = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the request is cleared and empty
                                // info is posted so the loading dialog still closes.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlLoadTask task = new HtmlLoadTask(loadListener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track, dialog 3 is removed through a post rather than inside
                    // this preparation callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ringtone
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm ringtone
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The permission request became stale
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdBannerHelper.reset();

            // Reload the playlist if necessary
            PlaylistStatus status = Radio53372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.trackInfoScroll);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save the status
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type preference, binds AudioService with its START action and player
        // type 3 unless bound or already requested, registers the three receivers if not
        // registered, and refreshes the playback UI.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start the audio service and have it bind to this activity
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the audio service
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register to receive messages from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive messages from the PlaylistManager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service reference left from an earlier connection, if any; a fresh bind
        // refreshes again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save is not started on top of one
        // it is already running.
        if (playlistIsExpandable && !Radio53372_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the AudioService receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the status
        nowPlayingView = null;

        // Release the ui views
        seekBar = null;

        stopProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
        // Set the toolbar color
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout toolbar = (LinearLayout)this.findViewById(R.id.title_bar);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
        }

        // Apply color theme
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing intentionally.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_activity_with_ad);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's reference, which may yield null, marks the
        // connection and refreshes the UI, blinking if this playlist is paused. An empty service
        // playlist receives this one; an equivalent one is adopted so the activity and service
        // share one copy. A pending auto-play index or playlistPending then starts playback.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive()) {

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (null != playlist && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this playlist with player type 3
                // and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play index is used once and then reset so reconnecting does not start
                // it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrackAt(0);
                    playlistPending = false;
                }
            }
        }

        // Only the bound flag changes; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // After connecting, the service switches to the shared "audio_cache.dat" file and is asked
        // to merge and delete the activity-specific "Radio53372_cache.dat".
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio53372_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // The listener is dropped along with the connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick shows or hides the position text and flips blinkVisible; startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if( positionView != null )
            {
                positionView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it, with -1 shown as "0:00", then reposts itself one
     * second later while the service is playing. It reposts on the seek bar when one exists, else
     * on the time view; refreshPlaybackUi removes earlier callbacks before posting so only one
     * chain runs.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if( seekBar != null ) {
                    final int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setPositionText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setPositionText("0:00");
                    }
                    // Once playback stops, no repost happens and the chain ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else
                {
                    final int position = audioService.getPosition();
                    if( position != -1 ) {
                        setPositionText(TimeFormatter.format(position));
                    } else {
                        setPositionText("0:00");
                    }
                    if (audioService.isPlaying())
                        positionView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    // This is the standard audio service activity receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while this playlist is not the service's active one, so another
         * playlist's playback does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // If this playlist isn't the active one, then ignore these changes
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play control, ends blinking
                    // and blanks the status unless it already shows no_selection.
                    case Stopped:
                        // Update state
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setPositionText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                            setNowPlayingText("");
                        }
                        break;

                    // Preparing shows the service's text, shows the pause control and resets the
                    // position.
                    case Preparing:
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setPositionText("0:00");
                        break;

                    // Playing refreshes the whole playback UI, which also starts the position
                    // updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows the play control and starts blinking the position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Update the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                    setPositionText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the status line
                String status = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");

                // Empty text is replaced by no_selection; non-empty text is blanked when the
                // service is stopped and the previous status was not no_selection.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_selection);
                else {
                    // Clear the message if we're stopped and the last status wasn't the label
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_selection))) {
                            status = "";
                        }
                    }
                }
                setNowPlayingText(status);
            } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                // Set the status line
                String status = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                // A missing error message leaves the status line unchanged.
                if (status != null)
                    setNowPlayingText(status);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or holds one equivalent to the old one, in which case the new playlist is handed
                // to the service below.
                boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Save the current modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playMode = getPlaylistMode();

                Playlist tempPlaylist = Radio53372_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // Restore the saved play mode and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    // Aligns the new playlist's current track and player state with the service
                    // before the adapter and UI are refreshed.
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistAdapter();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the manager builds it from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement steps as PLAYLIST_LOADED without the save and playback UI
                // refresh; the progress indicator stops whether or not a playlist arrived.
                boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playMode = getPlaylistMode();

                // Get the expanded playlist from the playlist manager
                Playlist tempPlaylist = Radio53372_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistAdapter();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopProgressIndicator();
            } else if ("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; valueOf throws for a status name with no
                // matching constant.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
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

    private void expandPlaylist()
    {
        // Start up the playlist manager
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53372_PlaylistManager.class);

        // Set up the parameters for the playlist expander
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio53372/radio_playlist_226431_241078_53372";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.PlayOrder playlistMode = getPlaylistMode();
        playlistExpander.playOrder = playlistMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        // Hand the playlist to the manager
        Radio53372_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Add in the ResId intent extras
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.radio53372_files);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.radio53372_titles);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio53372_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio53372_types);

        // Set the playlist filename
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53372_playlist.json");

        // And finally start the playlist loader
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown now or deferred until the menu exists; PLAYLIST_EXPANDED or ERROR_EXPANDING stops
        // it.
        startProgressIndicator();
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // Update the adapter with the playlist
        PlaylistAdapter adapter = null;
        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
        if (baseAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio53372_playlist_item));
        } else {
            adapter = (PlaylistAdapter)baseAdapter;
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved position
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            int position = savedValues.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                // If the track was selected, then start playing the indicated track
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this same playlist gives a false condition and the
                // paused track is kept; paused on another playlist starts the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPending = false;

            } else if (playlistPending) {

                // If the auto play flag is set, then start playing the first track
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
                    playTrackAt(0);
                }
                playlistPending = false;
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that is not equal to the activity's but is equivalent
        // to the new one, the new list's current index is moved to the service's track. The
        // service's index is used if its item matches the service's current item; otherwise the
        // new list is searched by item and then by URI, and only a valid index is applied.
        // Example: the playing track at index 4 moved to index 5 after expansion is found by
        // indexOf.
        if (audioService != null && newPlaylist != null) {

            // Get the playlist from the audio service
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist keeps it, and the new playlist is
                        // not handed over.
                        return;
                    }

                    // Find the track that the audio service is using
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // Move to the same track as the audio service
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Synchronize the playlist state to the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Hand the loaded playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            // Reached when the service has no playlist, or one that is equal or equivalent to the
            // new one.
            audioService.playerType = 3;
        }
    }

    private boolean fileExists(String name) {
        // False without a bound cache service or with an empty name; otherwise checks the file at
        // the cache path.
        return audioCacheService != null && name != null && name.length() > 0
            && new File(audioCacheService.cachePath(name)).exists();
    }

    private SharedPreferences getPrefs() {
        // Shared preference file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlayOrder getPlaylistMode() {
        // Stored name first, then the activity's playlist, then the service, and SEQUENTIAL when
        // none of them is available.
        Playlist.PlayOrder playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            playlistMode = Playlist.PlayOrder.valueOf(storedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePosition() {
        // Saves the first fully visible row, with -1 (no row fully visible) saved as 0, together
        // with the player state name and current track when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    // Save the layout index
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        // Starts the blink runnable that toggles the position text.
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking() {
        // Does nothing when the time view was never found; otherwise stops blinking and leaves the
        // text visible.
        if (blinkController != null && positionView != null) {
            blinkController.stop();
            positionView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        // The playlist is handed over statically before the SAVE intent starts the manager.
        final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.SAVE", null, this, Radio53372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53372_playlist.json");
        Radio53372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlaylistActive()
    {
        // True only when the service and playlist exist and the service's playlist is equivalent
        // by isSameAs.
        boolean playlistActive = (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return playlistActive;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // reports true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A null manager counts as having telephony; only PHONE_TYPE_NONE reports no phone.
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Show the progress indicator in the toolbar, or remember to once the menu is ready
    private void startProgressIndicator()
    {
        // progressStarted is saved under "StartProgressWhenActionReady" so a deferred start
        // survives recreation.
        if( progressMenuItem != null ) {
            ActionProgressHelper.showProgress(progressMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void stopProgressIndicator()
    {
        if( progressMenuItem != null )
            ActionProgressHelper.hideProgress(progressMenuItem);
        progressStarted = false;
    }

    private void refreshPlaybackUi()
    {
        if( null != audioService && isPlaylistActive() )
        {
            if (audioService.isActive()) {
                if( nowPlayingView == null)
                    setNowPlayingText(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                setPositionText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && positionView != null) {
                    positionView.removeCallbacks(positionUpdater);
                    positionView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setPositionText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Radio53372 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached item whose file is missing, or whose storage is
                                    // unreadable, loses its cached flag.
                                    if (!(storageReady && activity.fileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active playlist gets STREAMING, PLAYING or
                            // PAUSED from the service's state.
                            if (active && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the current item's status is
                                    // left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag reconciliation runs; skipped items do
                    // not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
