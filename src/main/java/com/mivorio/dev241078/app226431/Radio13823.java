/*
 * Runs a radio player screen: a playlist in a RecyclerView, play, pause and stop buttons, a
 * position readout and a track-info dialog, all of which drive a bound AudioService by sending it
 * start-service intents. The playlist is built straight from resource arrays. When it is
 * expandable, Radio13823_PlaylistManager loads, expands and saves it instead, and sends results
 * back as local broadcasts that PlaylistManagerReceiver handles. onStart binds the player service
 * and registers three local receivers, and onStop saves the list, unbinds and unregisters them, so
 * service and manager updates reach the screen only between those two calls. Ringtone,
 * notification and alarm actions first pass a system-settings write check and then a storage
 * permission request. The request stays in pendingRequestCode and pendingTrackIndex until the
 * result callbacks finish with it.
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
import unnamed.HtmlLoadTask;

/**
 * The adapter calls back into this activity through onTrackClick for taps and
 * onCreateTrackContextMenu for long presses, while onClick handles the player bar buttons.
 */
public class Radio13823 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean DEFAULT_ENABLED = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker sParentReachability = new MivorioActivity.ParentChecker();

    /**
     * -1 means no theme color is resolved yet; onCreate replaces it with ThemeHelper's default,
     * and the share fallbacks pass it to ThemeHelper.getAppName.
     */
    int themeColor = -1;
    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds 1, 2 or 3 for a ringtone, notification or alarm request that is waiting on a
     * permission or settings screen; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the waiting ringtone request applies to; it is reset to -1
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. It stays null until it is built from resources or
     * delivered by the playlist manager, so most handlers check it first.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind; playTrack and onStart use it to decide
     * whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested, so onStart doesn't issue a second bind while the first
     * is still connecting.
     */
    private boolean serviceBinding = false;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    private SeekBar seekBar;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are available;
     * whichever of onServiceConnected or refreshPlaylistView gets there first clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1. It takes priority
     * over startPlaybackPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until the options menu keeps the refresh action, so the progress helpers check it
     * before showing a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused, so a new message replaces the previous one instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheNotifier;
    /**
     * Set only while cacheConnection is connected. Context actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * This flag and the three below decide which entries onCreateTrackContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Last text put in the status line. It is kept even when the view is missing, so it can be
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * ARGB tint for player icons and texts; applyTintColor recomputes it from the theme or the
     * toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tint blended with the theme's icon color; it starts equal to tintColor when the theme
     * attribute is missing.
     */
    private int darkTintColor = 0xDFFFFFFF;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Cancelled and dropped in onStop so a running reconciliation stops with the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track-info dialog, carried across recreation
     * and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the texts of the track-info dialog. applyTrackInfo fills
     * them, and they are saved and restored by key so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", and a restored non-null
     * value makes onCreate ask for a playlist with zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info fetch failed. isNewHtml compares against it, so a failed
     * stream shows empty info instead of fetching again. It is written from posted runnables.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the manager's load, expand and save cycle rather than
     * straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so posted runnables run on the thread that built the screen,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    // Toggles the position text on every tick while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // The stored flag is applied first and then inverted, so successive blinker ticks
                // alternate between shown and hidden.
                if (timeVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service position, shows it on the seek bar and as text, and schedules itself again
     * after 1000 ms only while the service reports playing, so the loop ends by itself once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted through the seek bar here and through the time
                        // view in the other branch. Both post to the main thread, so either view
                        // can carry the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text readout is updated.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Binds the activity to AudioService and merges the screen's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service, and get() can return null, so
            // audioService is null-checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is brought in line with the service before any playlist swap, so buttons and
            // time reflect what is already playing.
            syncPlaybackUi();
            // Reconnecting to a paused service restarts the blinking time readout.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this screen's list replaces the local
                // instance, so the current index and state come from the service. An empty or
                // missing service list is replaced by the local one instead, and a non-matching
                // list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this activity passes on every hand-off
                        // to the service.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over the generic start request. Both are
                // cleared after use, so a later reconnect doesn't replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connects to the audio cache service. Once bound, it switches the service to the shared cache
     * file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The switch has to come first so the merge writes the old per-screen records into the
            // shared file rather than into whatever file was active before.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio13823_cache.dat");
        }

        // cacheNotifier is dropped with the connection because it depends on the bound service.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheNotifier = null;
        }
    };
    /**
     * Display rotation at creation time, read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Lower-cases the prefix and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.radio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends on the shared static checker and the fixed key "material".
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_radio_main);
    }

    /**
     * The body is empty and super isn't called, so the base class's handling of this callback
     * doesn't run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Starts a full expansion of the playlist: an expander described in code becomes the manager's
     * current playlist, and the manager gets resource ids for the files, titles, descriptions and
     * track types. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // The application context is used so the request doesn't hold a reference to this
        // activity.
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio13823_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio13823/radio_playlist_226431_241078_13823";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current play order is carried into the rebuilt list, so a refresh keeps shuffle or
        // sequential as the user left it.
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The expander result goes to the manager through a static setter rather than as an extra,
        // so it has to be set before startService.
        Radio13823_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files_13823);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles_13823);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions_13823);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types_13823);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13823_playlist.json");
        // Asks the manager to write the expanded list to the JSON file straight away, which is why
        // the EXPANDED handler doesn't call savePlaylist.
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or marks it to start once the options menu exists.
        updateProgressFlag();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead. For example, onCreate passes 1440 * 60 * 1000 = 86,400,000 ms (one day), or
     * 0 to force a fresh expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.action.LOAD",
                null, this, Radio13823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13823_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current list to the manager and then asks it to write the list to the JSON
     * file. The setter must run before startService, because the service reads the static value.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.action.SAVE",
                null, Radio13823.this, Radio13823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13823_playlist.json");
        Radio13823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The list's play order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder order = null;
        // The local list wins. The service's order is used only before any list exists, and
        // SEQUENTIAL only when neither exists.
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Hands a newly delivered list to the service and keeps the current track and player state
     * when the service is playing an equivalent list. If the service holds a different list that
     * also doesn't match the new one, the method returns without touching the service.
     */
    private void applyPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is the screen's current list, the index lookup is
                // skipped and only the player state is copied below.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the item the
                    // service reports as current; otherwise the item is searched for in the new
                    // list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            // Falling back to a URI match lets a rebuilt item with the same
                            // address keep its place. For example, if the playing item is found
                            // only by URI at position 4, the new list's current index becomes 4.
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isn't valid in the new list, including -1, leaves the list's
                    // own current index as it is.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so buttons and list rows
                // reflect what is actually playing.
                list.playerState = audioService.getState();
            }
            // Every path that gets past the early return gives the service the new list with
            // player type 3.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences name is used, so PLAYLIST_MODE and REPEAT_MODE are visible to any
        // screen that opens the same name.
        return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the play order to the local list, the service's list and the PLAYLIST_MODE
     * preference, then shows the message only if it is non-empty. Menu callers pass null to skip
     * the toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before the method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same flow as setPlaylistMode, but the service is updated through its own setter and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds share text as "title (artist, album, year)" leaving out the empty parts, then appends
     * the link if the item has one and wraps the result in the radio's share string. For example,
     * title "Night", artist "A", no album, year "2001" gives "Night (A, 2001)". An item without a
     * title falls back to its URI alone.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised block is added only when at least one of the three details is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The link is separated by a space only when some text precedes it.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item still produces the share sentence, with an empty track part.
        return getString(R.string.msg_listening_to_radio_13823, text);
    }

    /**
     * Empty or null text is ignored. Otherwise the single cached Toast is created on first use and
     * re-shown with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * The time view is looked up lazily and cached. It is used again only if the layout provides
     * R.id.position.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.position);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The text is recorded before the view lookup, so it is saved even when the status view isn't
     * in the layout.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinking and forces the time text visible, so it isn't left hidden on an off tick.
     * It does nothing while the time view is unknown.
     */
    private void resumeBlinker() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinker, whose ticks toggle the time readout on and off while playback is paused.
     */
    private void pauseBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Moves the seek bar, once found, and the time text back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Makes index the current track and asks the service to play it. This happens only when the
     * adapter has an item at that index and the service reference exists. recyclerView is used
     * without a null check, so this needs onCreate to have run.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets the screen's list before the PLAY intent so TRACK_INDEX refers to
            // the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio13823.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next syncPlaybackUi reload the now-playing
            // text, since that method sets the title only when titleView is null.
            titleView = null;
            // If the connection was lost, the same intent is used to bind again, and
            // onServiceConnected syncs the UI. Otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Shows the pause button in place of the play button only when asked to and when the service
     * is playing this screen's list. The two buttons are never visible together.
     */
    private void updatePlayerButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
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
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service exists and holds a list that isSameAs this screen's list. The
     * playback state isn't checked.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * On API 23 and above, writing system settings needs the user's explicit grant; older releases
     * grant it with the install, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then asks the user to allow system-settings writes. OK opens the
     * system screen for this app with request code 50, which onActivityResult handles. Cancel, the
     * negative button and dismissal clear the pending request.
     */
    private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.msg_ask_permission_write_settings),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Treats a missing telephony manager as having phone service, and otherwise requires a phone
     * type other than NONE. It hides the ringtone context entry and blocks call ringtones on
     * devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without it, the
     * permission is requested, after a rationale dialog if the system suggests one, using the
     * request code itself, so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
     * type. With it, the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.rationale_write_external_storage),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when OK is pressed, so it is the
                                // request recorded at the top of this method.
                                ActivityCompat.requestPermissions(Radio13823.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1, 2 and 3 map to call ringtone, notification and alarm, the same numbers the
            // context menu uses as group ids.
            switch (pendingRequestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared once handled, so a later permission result can't
            // repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages, and throws
     * IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone_type_call;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.ringtone_type_notification;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.ringtone_type_alarm;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item isn't a stream and, for a call ringtone, that the device has phone
     * service. Each failed check shows its own toast. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A stream has no local file to install, so the user is told it must be
                    // downloaded first, naming the requested type.
                    if (!item.trackType.isStream()) {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio13823.this, R.string.msg_ringtone_no_phone_service,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent serviceIntent = new Intent(Radio13823.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(Radio13823.this,
                                getString(R.string.msg_ringtone_not_downloaded,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio13823.this, R.string.err_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio13823.this, R.string.err_playlist_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio13823.this,
                    getString(R.string.msg_ringtone_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state, then posts to the handler so the dialogs are changed on the screen's
     * thread even when a background task calls this. The posted code closes the progress dialog,
     * fills the info fields, resets the description scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For a stream with a load result, the title gets the stream title after a blank line, and a
     * details block (stream status, listeners, peak, maximum, bitrate) is built. Artist, album
     * and year are always cleared, so the dialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        // The empty result is compared by reference, so only that exact instance counts as empty;
        // any other result, even one with blank fields, builds the details block.
        if (result != null && result != LoadResult.empty()) {
            String sep = System.getProperty("line.separator");
            // For example, an item titled "Jazz FM" with song title "Blue Train" gives "Jazz FM",
            // two line separators, then "Blue Train". An empty song title keeps the item title
            // alone.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + sep + sep + result.getSongTitle() : item.title;
            // A non-zero streamStatus selects the terrestrial radio label and zero the internet
            // radio label. The listener counts and bitrate are then formatted into the four
            // following resource strings, one per line.
            shoutcast = (result.streamStatus != 0 ?
                    getString(R.string.terrestrial_radio) : getString(R.string.internet_radio))
                    + sep +
                    getString(R.string.rel_bitrate, result.currentListeners, result.uniqueListeners) + sep +
                    getString(R.string.rel_samplerate, result.peakListeners) + sep +
                    getString(R.string.rel_channels, result.maxListeners) + sep +
                    getString(R.string.rel_codec, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service derives for it.
     */
    private boolean hasCacheFile(String strUri) {
        return audioCacheService != null && strUri != null && strUri.length() > 0 &&
                (new File(audioCacheService.cachePath(strUri))).exists();
    }

    /**
     * True for any non-null URI that differs from the last failed one. With lastBadHtml null,
     * every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stops the spinner if the item exists and cancels any deferred start, so a later menu rebuild
     * doesn't revive it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            ActionProgressHelper.hideProgress(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Without a menu item the flag stays true, and onCreateOptionsMenu starts the spinner when it
     * builds the refresh action.
     */
    private void updateProgressFlag() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            ActionProgressHelper.showProgress(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_radio_main);
        // The player bar is inflated into the stub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub partnerView = (ViewStub) findViewById(R.id.partner_accessory_bar);
        if (partnerView != null) {
            partnerView.setLayoutResource(R.layout.mivorio_bar_player_radio);
            partnerView.setInflatedId(View.NO_ID);
            View view = partnerView.inflate();
            if (view == null) {
                partnerView.setVisibility(View.GONE);
            }
        }
        // The three player buttons are looked up once and routed to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next_button);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // R.id.list has to exist in the layout, since later methods such as playTrack use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getDefaultColor(this);
        }
        // Set from the restored pending info item; when true it forces a zero-age playlist load
        // below.
        boolean hasNetwork;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            hasNetwork = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the status line at once, so it doesn't flash
            // empty before the service reports.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasNetwork = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation doesn't start the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is idle, an expandable list is loaded from its saved JSON, and any
        // other list is built synchronously from resource arrays.
        if (!Radio13823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.playlist_track_types_13823,
                            R.array.playlist_files_13823);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info was showing or being fetched, which forces
                // a fresh expansion, and otherwise 1440 * 60 * 1000 = 86,400,000 ms, one day.
                requestPlaylistLoad(((showingTrackInfo || hasNetwork) ? 0 : 1440) * 60 * 1000L);
            } else {
                // Non-expandable lists skip the manager and are shown right away through
                // refreshPlaylistView.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio13823/radio_playlist_226431_241078_13823";
                expander = expander.loadResources(Radio13823.this,
                        R.array.playlist_files_13823,
                        R.array.playlist_titles_13823,
                        R.array.playlist_descriptions_13823,
                        R.array.playlist_track_types_13823);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, no new request is sent. A fresh launch still works
            // out whether the refresh action is needed, while a restore keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(Radio13823.this,
                                R.array.playlist_track_types_13823,
                                R.array.playlist_files_13823);
            }
            // A running expansion shows the refresh spinner so the user can see the list is being
            // rebuilt.
            if (Radio13823_PlaylistManager.isExpanding(this)) {
                updateProgressFlag();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_ll));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTintColor derive the tint from the theme instead of a toolbar swatch.
        applyTintColor(-1);
    }

    /**
     * With swatchColor -1, the tint is the contrast color of the theme's action-bar icon tint, and
     * the previous tint stays if the attribute is missing; any other value is used as is. The
     * play, pause and next icons get a SRC_IN color filter, and the status and position texts get
     * the same color.
     */
    private void applyTintColor(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.action_bar_icon_tint_color);
            if (attr != 0) {
                tintColor = ThemeAttributes
                        .getContrastColor(ThemeAttributes.getColor(this, attr));
            }
        } else {
            tintColor = swatchColor;
        }
        // darkTintColor starts equal to tintColor and is blended with the theme color only when
        // the attribute resolves.
        darkTintColor = tintColor;
        int attr = ThemeAttributes.resolveAttribute(this, R.attr.action_bar_icon_tint_color);
        if (attr != 0) {
            darkTintColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, attr), tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play_button);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause_button);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.position);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.next_button);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // A primary color of -1 means there is none, so the player bar keeps its background and
        // only the tint is updated.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout partner =
                    (LinearLayout) findViewById(R.id.partner_accessory_bar);
            if (partner != null) {
                partner.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(swatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when the base class signals a delayed
        // ad load.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_ll));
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
    protected void onPause() {
        super.onPause();
        // The list's scroll position and playback state are stored each time the screen leaves the
        // foreground, so refreshPlaylistView can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable list follows the manager's last status: EXPANDED triggers a new
        // expansion, and SAVED reloads the JSON if it is no more than 24 * 60 * 60 * 1000 =
        // 86,400,000 ms old.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio13823_PlaylistManager.getStatus(Radio13823.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 3. The two flags keep a bound or connecting service
        // from being bound again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, Radio13823.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Syncs right away with whatever the service already knows, before the next broadcast.
        syncPlaybackUi();
    }

    /**
     * Updates the title, time and buttons only when the service is playing this screen's list. The
     * title is taken from the service only when titleView is null, which playTrack and onStop
     * arrange.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    // Removing pending callbacks first keeps repeated syncs from starting a second
                    // one-second polling loop beside the first.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayerButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written to JSON when the screen stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Radio13823_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled before the references it reports into are cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch that is still running is saved, and onCreate uses its presence to force a
        // fresh playlist load.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored value isn't saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.description_scroll);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio, menu);
        // Pins the share action as an always-visible white icon, or removes it when the share
        // action is disabled.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share_radio_13823);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_white_48dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share_radio_13823);
        }
        // The refresh action stays only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.action_refresh_13823);
            if (progressWhenReady) {
                updateProgressFlag();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh_13823);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false are also passed to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Toast.makeText(Radio13823.this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
                break;
            // The three repeat entries need a playlist; without one they fall through to the
            // superclass.
            case R.id.action_set_rep_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_set_rep_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.action_set_rep_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The mode entries change the order and still report unhandled, so the superclass also
            // receives them.
            case R.id.action_mode_a_z:
                handled = false;
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.action_mode_shuffle:
                handled = false;
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.action_refresh_13823:
                // The scroll position and state are stored before the list is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.action_share_radio_13823:
                String message = "";
                // The share text prefers the service's now-playing text, unless it is the loading
                // placeholder, plus the current item's link. Otherwise it describes the list's
                // current item, and if both give nothing it names the app.
                if (audioService != null && audioService.isActive()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.loading))) {
                        message = getString(R.string.msg_listening_to_radio_13823,
                                titleText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.msg_listening_to_radio_13823,
                            ThemeHelper.getAppName(Radio13823.this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            // This menu id sends the service's stop action, the same as the button with that id in
            // onClick.
            case R.id.next_button:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio13823.this,
                            audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service this screen's list and asks for its current index, or 0
                // when there is no list.
                case R.id.play_button:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio13823.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause_button:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Radio13823.this,
                                audioService.getClass()));
                    }
                    break;
                // The button with this id sends the service's stop action.
                case R.id.next_button:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Radio13823.this,
                                audioService.getClass()));
                    }
                    break;
                // With this list playing, the service is asked for the previous track. Otherwise
                // only the local selection moves back and the rows are redrawn.
                // isPlayingThisPlaylist has already confirmed audioService isn't null.
                case R.id.view_buttons:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio13823.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio13823.this, R.string.err_playlist_not_found,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same pattern as the previous branch, moving forward: the service's next action,
                // or a local advance when the list isn't the one playing.
                case R.id.generate_buttons:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio13823.this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio13823.this, R.string.err_playlist_not_found,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.mode_button:
                    // Toggles between sequential and shuffle and shows a toast naming the new
                    // order.
                    if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                                getString(R.string.msg_play_shuffle));
                    } else {
                        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                                getString(R.string.msg_play_sequential));
                    }
                    break;
                case R.id.repeat_button:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from
                    // OFF when there is no list.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.msg_play_repeat_one));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.msg_play_repeat_all));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.msg_play_repeat_off));
                            break;
                        default:
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen. If the grant was given and
        // a request is waiting, the request goes on to the storage permission step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone requests and set the ringtone for the remembered index
        // when the first result is a grant; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * and current index, in this activity's private preferences. refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the playlist, creating the adapter the first time and swapping its list afterwards,
     * restores the saved scroll row, and then handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity serves as both the tap listener and the context menu listener of the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    (PlaylistAdapter.OnTrackContextMenuListener) this, playlist, R.layout.radio13823_playlist_item));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A requested track starts when the service is stopped, or when it is paused on a
        // different list. A paused service on the same list is left paused, and a playing one is
        // left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(autoPlayTrack);
                    }
                }
                // The auto-play index is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean same = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(0);
                    }
                }
            } else {
                // With nothing requested, the method returns early; otherwise the generic start
                // request is cleared below.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and the current
     * playback, and returns whether any record changed. It reads everything through activity,
     * which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio13823 activity;

        @Override
        protected Boolean doInBackground(Void... list) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks are taken once per run, so the whole pass sees the same storage and
                // download conditions.
                boolean hasData = NetworkState.isStorageReadable();
                boolean hasNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another list is playing, each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size();
                            i < count;
                            ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemBusy = item.isSameAs(audioItem);
                            if (activity.audioCacheService
                                    .isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                // A record marked cached loses the mark when storage can't be read
                                // or its file is gone. A DOWNLOADED record that isn't marked
                                // cached gains the mark if the file exists, and otherwise returns
                                // to NONE.
                                if (cacheItem.cached) {
                                    if (!hasData ||
                                            !activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasData &&
                                            activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only when downloads are allowed and
                                // the item is downloadable and isn't a stream.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.trackType.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !itemBusy)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (sameList && itemBusy) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, since playback states
                    // can't be checked.
                    for (int i = 0, count = activity.playlist.size();
                            i < count;
                            ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService
                                    .isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                if (cacheItem.cached) {
                                    if (!hasData ||
                                            !activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasData &&
                                            activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When something changed and the task wasn't cancelled, all rows are redrawn so they
            // show the updated cache states.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative indexes, such as a tap on no valid row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id carries the action, matching
        // how onCreateTrackContextMenu adds its entries.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need the system-settings write grant, which opens a dialog, and
            // then the storage permission step. When their feature flag is off they break and
            // still return true.
            case 1:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        showWriteSettingsDialog(1, index);
                    } else {
                        setRingtoneWithPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        showWriteSettingsDialog(2, index);
                    } else {
                        setRingtoneWithPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        showWriteSettingsDialog(3, index);
                    } else {
                        setRingtoneWithPermission(3, index);
                    }
                    return true;
                }
                break;
            // Share builds text for the chosen track, or names the app when that text is empty,
            // and starts a chooser-less ACTION_SEND with it.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String message = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.msg_listening_to_radio_13823,
                                        ThemeHelper.getAppName(Radio13823.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio13823.this, R.string.err_track_not_found,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio13823.this, R.string.err_playlist_not_found,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.trackType.isStream();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PLAY intent for this track and a playlist load intent are
            // wrapped in PendingIntents for the cache service to fire after the download. Each
            // gets its own NotificationIds.next() request code, so the system doesn't merge them
            // with earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                        String stringExtra = track.uri;
                        PendingIntent autoPlayIntent = null;
                        int requestCode = NotificationIds.next();
                        Playlist pl = playlist;
                        String title = track.title;
                        Intent autoPlay = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null,
                                Radio13823.this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", pl.id);
                        }
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13823_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio13823_PlaylistManager.createLoadIntent(Radio13823.this,
                                "Radio13823_playlist.json");
                        autoPlay.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio13823.this,
                                        NotificationIds.next(),
                                        loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(Radio13823.this, requestCode,
                                autoPlay, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(stringExtra, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", stringExtra);
                                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio13823.this, R.string.err_cannot_send_to_player,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay, again either through the bound service or through
            // an intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act on the track the service is on in this list; otherwise the
            // item falls through to return true without effect.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio13823.this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio13823.this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resets the stored progress of the track to 0, stopping playback first if it is the
            // current track. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean needsUpdate = false;
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index),
                                    0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index),
                                0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group that breaks out of the switch reports the item as handled.
        return true;
    }

    /**
     * Builds the long-press menu for a valid index: a header with the track title, a track-info
     * entry, then ringtone, notification, alarm and share entries as their flags allow. The group
     * ids match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, index, 0, R.string.context_get_track_info);
                } else {
                    menu.setHeaderTitle(R.string.header_track);
                }
                // The call ringtone entry also needs phone service, as setRingtone requires.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.context_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.context_notification);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.context_alarm);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.context_share_track_13823);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each optional row shows its two dividers
        // and its value only when its text is non-empty, and the title falls back to a no-info
        // message.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle
                            .length() > 0 ? trackInfoTitle :
                            getString(R.string.no_track_info));
                }
                View divider1 = trackInfoView.findViewById(R.id.artist_divider1);
                View divider2 = trackInfoView.findViewById(R.id.artist_divider2);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_value);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                divider1 = trackInfoView.findViewById(R.id.album_divider1);
                divider2 = trackInfoView.findViewById(R.id.album_divider2);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_value);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                divider1 = trackInfoView.findViewById(R.id.year_divider1);
                divider2 = trackInfoView.findViewById(R.id.year_divider2);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_value);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                divider1 = trackInfoView.findViewById(R.id.shoutcast_divider1);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_divider2);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_value);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                divider1 = trackInfoView.findViewById(R.id.description_divider1);
                divider2 = trackInfoView.findViewById(R.id.description_divider2);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_value);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout by posting it, since scrolling
                        // before the text is measured would not land on the stored offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.description_scroll);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The method ends here because the description row is the last one to
                        // fill.
                        return;
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    // A stream whose last fetch failed gets empty info right away instead of a new
                    // fetch.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, LoadResult.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        // The callback runs off the screen's thread, so it posts its work. Success
                        // clears the failure mark and shows the info; failure posts the dialog
                        // removal and toast, and records the URI so the next try skips the fetch.
                        TrackInfoTask.Listener progressHelper = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final LoadResult result) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result != null && result != LoadResult.empty()) {
                                                lastBadHtml = null;
                                                showTrackInfo(item, result);
                                            } else {
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(3);
                                                            pendingTrackInfoItem = null;
                                                            Toast.makeText(Radio13823.this,
                                                                    "Error getting the track info",
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                                lastBadHtml = item.uri;
                                                trackInfoTask = null;
                                            }
                                        }
                                    });
                                }

                            }
                        };
                        // Streams are fetched with TrackInfoLoadTask, which is kept so a cancel
                        // can stop it.
                        TrackInfoLoadTask htmlTask = new TrackInfoLoadTask(progressHelper);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener progressHelper = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final LoadResult result) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result != null && result != LoadResult.empty()) {
                                            lastBadHtml = null;
                                            showTrackInfo(item, result);
                                        } else {
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        pendingTrackInfoItem = null;
                                                        Toast.makeText(Radio13823.this,
                                                                "Error getting the track info",
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            lastBadHtml = item.uri;
                                            trackInfoTask = null;
                                        }
                                    }
                                });
                            }

                        }
                    };
                    // An asset is opened from the app's assets, under the playlist folder when one
                    // is set; any other item is fetched as a page by HtmlLoadTask.
                    if (item.isAsset()) {
                        AssetDownloadTask assetTask = new AssetDownloadTask(progressHelper);
                        trackInfoTask = assetTask;
                        try {
                            String fn = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // For example, folder "radio" and URI "a.mp3" open "radio/a.mp3"; a
                            // null or empty folder leaves the URI as is.
                            if (dir != null && !"".equals(dir)) {
                                fn = dir + "/" + fn;
                            }
                            assetTask.execute(getAssets().openFd(fn));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio13823.this,
                                                "Error getting the track info", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlLoadTask urlTask = new HtmlLoadTask(progressHelper);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio13823.this,
                                    "Error getting the track info", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The info layout is inflated once per dialog creation and kept in trackInfoView
                // for onPrepareDialog; OK and cancel both clear showingTrackInfo.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.title_track_info_dialog).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                // The indeterminate progress dialog stays until showTrackInfo or an error removes
                // it. Cancelling it stops the running task and removes the dialog, so the next
                // request creates and prepares a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Mirrors service broadcasts on the screen, ignoring all of them unless the service is playing
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent
                            .getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a state name the enum doesn't define, so the service must
                    // send one of the PlaybackState names.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the pause button and the current title, stops the
                        // blinking and resets the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayerButtons(true);
                            resumeBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayerButtons(false);
                            resumeBlinker();
                            // On stop the title is cleared, unless it currently shows the loading
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.loading)))
                                setTitleText("");
                            break;
                        case Playing:
                            syncPlaybackUi();
                            updatePlayerButtons(true);
                            resumeBlinker();
                            break;
                        // Paused shows the play button and starts blinking the time readout.
                        case Paused:
                            updatePlayerButtons(false);
                            pauseBlinker();
                            break;
                    }
                    // Every state change redraws the rows so the playing and paused markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates default to 0 when the extra is missing and go to both
                        // the seek bar and the text.
                        int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the loading placeholder. While the service
                    // is stopped, other text clears the status line unless it currently shows the
                    // loading text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.loading);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.loading))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the screen's
     * list, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced, because the comparison needs the old
                // list: the service counts as following this screen when it has no list or an
                // equivalent one.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio13823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio13823.this.playlist = newPlaylist;
                    // The delivered list gets repeat OFF and the screen's current play order
                    // before it is handed to the service.
                    Radio13823.this.playlist.repeatMode = repeatMode;
                    Radio13823.this.playlist.playOrder = playOrder;
                    applyPlaylist(Radio13823.this.playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is written back to JSON, so the file carries the order
                    // applied above.
                    savePlaylist();
                    // If the service was following the old list, it is switched to the new
                    // instance so both share one object.
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio13823.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // After a load, a paused service on this list restarts the blinking readout.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseBlinker();
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio13823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio13823.this.playlist = newPlaylist;
                    Radio13823.this.playlist.repeatMode = repeatMode;
                    Radio13823.this.playlist.playOrder = playOrder;
                    applyPlaylist(Radio13823.this.playlist);
                    refreshPlaylistView();
                    // The expanded list is handed over like a loaded one, without saving, since
                    // the expansion request already asks the manager to save.
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio13823.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list was delivered.
                hideRefreshAction();
            } else if (!"com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name the enum doesn't define.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(
                                    statusString);
                    switch (status) {
                        // Only an expansion error needs the UI changed, because only expansion
                        // starts the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
