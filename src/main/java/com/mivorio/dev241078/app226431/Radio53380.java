/*
 * Runs the player screen for one radio playlist: it builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService. Playlist loading, expanding and
 * saving go through Radio53380_PlaylistManager as started-service requests, and their results come
 * back as local broadcasts handled by PlaylistManagerReceiver. Playback changes come back the same
 * way through AudioServiceReceiver, which updates the title, elapsed time, seek bar and play/pause
 * buttons only while this activity's playlist is the one the service holds. Context-menu items on
 * each row open a track-info dialog, set the track as a ringtone, notification or alarm after
 * permission checks, share it, or start cache downloads.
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
 * Acts as the click listener for the bottom toolbar buttons and as both the tap and the
 * context-menu listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio53380 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  /**
   * Dialog ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
   * onPrepareDialog; the first holds the filled track info, the second is the spinner shown while
   * that info is fetched.
   */
  static final private int DIALOG_TRACK_INFO = 2;
  static final private int DIALOG_GETTING_TRACK_INFO = 3;
  private static boolean enabledByDefault = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set in playerConnection.onServiceConnected from the binder and cleared in onDestroy; nearly
   * every playback path checks it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info text; captured in onSaveInstanceState, restored in onCreate
   * and reapplied by onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Holds the multi-line stream details built by fillTrackInfo, or an empty string when no result
   * was loaded, which hides that row of the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; saved as a parcelable so a recreated activity sees it in
   * onCreate and the progress dialog's onPrepareDialog restarts the fetch.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * URI whose stream-info fetch last failed; volatile because the failure callback writes it while
   * the dialog code reads it, and a matching URI skips the network fetch and shows an empty
   * result.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem progressMenuItem;
  /**
   * Remembers that the progress spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can start it once the refresh item is available; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader pendingTask;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton skipButton;
  /**
   * -1 means not yet computed; onCreate fills it from ThemeHelper and the share fallbacks pass it
   * to ThemeHelper.getAppName.
   */
  int colorSeed = -1;
  /**
   * Ringtone request code (1, 2 or 3) and row index carried across the permission dialog, the
   * system settings screen and the permission callback; -1 in both means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Stops onStart and playTrack from binding twice while a bind is under way; onStop clears it
   * together with serviceBound after unbinding.
   */
  private boolean bindRequested = false;
  /**
   * Gate both which context-menu rows onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on groups 1 to 3.
   */
  private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
  private boolean shareEnabled = true, shareAsAction = true;
  /**
   * Toggled by the blinker runnable; it holds the visibility that the next tick will apply to the
   * time text.
   */
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Row to play at once, read from the "AutoPlayTrack" extra only on a fresh start; -1 means none,
   * and it is reset to -1 after its first use.
   */
  private int autoPlayTrack = -1;

  /**
   * Once bound, reconciles this activity's playlist with the one the service already holds, then
   * handles any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the running service; the cast assumes the bound service
      // is an AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // When our playlist is the active one and the service is paused, the elapsed-time text
      // blinks, as after the Paused broadcast.
      if (audioService != null && isCurrentPlaylistActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        stopBlinking();
      }//endif
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service already plays the same list, the activity adopts the service's instance
        // so both share one current index and state; when the service has no tracks it receives
        // this activity's list instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }//endif
          }//endif
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }//endif
        // A requested row wins over the generic auto-play; both flags are cleared here so
        // refreshPlaylistView cannot start playback a second time.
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
    }//end onServiceConnected()

    @Override public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared; bindRequested stays set until onStop unbinds.
      serviceBound = false;
    }//end onServiceDisconnected()
  };//end playerConnection

  /**
   * On connection the cache service is pointed at the shared cache file first, and only then is
   * this activity's own cache file merged into it and deleted.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio53380_cache.dat");
    }//end onServiceConnected()

    @Override public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Drops the cache loader reference together with the binding.
      pendingTask = null;
    }//end onServiceDisconnected()
  };//end cacheConnection

  /**
   * Each tick applies timeVisible and then flips it, so consecutive ticks alternate the time text
   * between VISIBLE and INVISIBLE.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override public void run() {
      if (timeView != null) {
        timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }//end run()
  });

  /**
   * Pulls the position from the service, shows it on the seek bar and as text, and reposts itself
   * every 1000 ms only while the service reports playing, so the chain ends by itself on pause or
   * stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // A position of -1 is shown as "0:00" instead of formatting it.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar the time text's view posts the next tick instead.
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }//endif
    }//end run()
  };//end progressUpdater

  /**
   * Construct a displayable string based on the specified audio track information.
   * @param item the AudioItem containing track metadata.
   * @return a formatted String ready for display or sharing.
   */
  private String formatTrackLabel(AudioItem item) {
    // Builds "title (album, artist, year)" from the non-empty fields, or the bare URI when the
    // title is empty, then wraps it in the share prompt string.
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumAvailable = (album != null && album.length() > 0);
        boolean artistAvailable = (artist != null && artist.length() > 0);
        boolean yearAvailable = (year != null && year.length() > 0);
        // For example title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
        // 1999)"; with only a year it is "Song (1999)", and with none of the three just "Song".
        if (albumAvailable || artistAvailable || yearAvailable) {
          result = title + " (";
          if (albumAvailable) {
            result += album;
            if (artistAvailable) {
              result += ", " + artist;
            }
            if (yearAvailable) {
              result += ", " + year;
            }
          } else {
            if (artistAvailable) {
              result += artist;
              if (yearAvailable) {
                result += ", " + year;
              }
            } else if (yearAvailable) {
              result += year;
            }
          }
          result += ")";
        } else {
          result = title;
        }
        // Linked items get their URI appended after a space, such as "Song (Band) " followed by
        // the URI.
        if (item.hasLink()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      } else {
        // Without a title the URI alone is used, whether or not the item has a link.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.share_listen_prompt, result);
  }//end formatTrackLabel()

  /**
   * Ask for the storage permission if needed, then set a ringtone for the specified track.
   * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm.
   * @param trackIndex the index of the track in the playlist.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    // The request is stored before any asynchronous step so the permission callback, the rationale
    // dialog or onActivityResult can resume it.
    pendingRingtoneType = requestCode;
    pendingRingtoneTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a confirm dialog asks first; OK requests
      // the permission with the stored type as request code, which onRequestPermissionsResult maps
      // back to 1, 2 or 3, and Cancel or a cancel gesture clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.prompt_write_external_track),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio53380.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
              }
            });
        return;
      }
      // The request code is the ringtone type itself, so the result callback knows which kind to
      // set.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      return;
    }//end if permission not granted
    // With the permission already granted, the code is mapped to the matching RingtoneManager
    // type; any other code does nothing, and the pending request is cleared after.
    switch (requestCode) {
      case 1:
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }//end switch(requestCode)
    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }//end setRingtoneWithPermission()

  /**
   * Ask the user to allow this app to modify the system settings.
   * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm.
   * @param trackIndex the index of the track in the playlist.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRingtoneType = requestCode;
    pendingRingtoneTrack = trackIndex;
    // OK opens the system screen for this package with request code 50, which onActivityResult
    // checks before resuming the ringtone request; Cancel or a dismissal clears the pending
    // request.
    showConfirmDialog(getString(R.string.prompt_write_settings),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The data URI must name this application's package so the settings screen shows
                // its own toggle.
                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
          }
        });
  }//end requestWriteSettings()

  /**
   * Load the playlist from file.
   * @param maxAgeMillis maximum age in millisecs.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // The playlist manager service reads the saved JSON file no older than maxAgeMillis and
    // answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes
    // PlaylistManagerReceiver expand from resources instead.
    Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.action.LOAD", null, this,
        Radio53380_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53380_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }//end loadPlaylist()

  /**
   * Show the track info dialog.
   * @param item the item from which to get metadata.
   * @param result the result of the info load task.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult result) {
    // The task and item are cleared first so onSaveInstanceState no longer stores the item and a
    // recreated activity does not start the fetch again.
    infoTask = null;
    pendingItem = null;
    // The handler was created with the activity, so the dialog work runs on that thread whatever
    // thread the task callback used.
    if (handler != null) handler.post(new Runnable() {
      @Override public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        fillTrackInfo(item, result);
        trackInfoScrollY = 0;
        // The flag must be set before showDialog, because onPrepareDialog leaves the views
        // unfilled when showingTrackInfo is false.
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isDifferentFromLastHtml(item.uri);
      }
    });
  }//end showTrackInfo()

  private void fillTrackInfo(AudioItem item, LoadResult result) {
    String info;
    // The empty result is compared by identity with LoadResult.empty(), the value the failure
    // paths pass in.
    if (result != null && result != LoadResult.empty()) {
      String ret = System.getProperty("line.separator");
      // A non-empty song title is placed under the item title after a blank line, for example
      // "Station" and "Tune" give "Station", two separators, then "Tune".
      trackInfoTitle = (result.getSongTitle().length() > 0) ?
          item.title + ret + ret + result.getSongTitle() : item.title;
      // The stream details are joined by line separators, one line each for stream status,
      // current and unique listeners, peak listeners, maximum listeners and bitrate.
      info = getString(result.streamStatus != 0 ? R.string.stream_info_live : R.string.stream_info_not_live) + ret +
          getString(R.string.stream_info_bitrate, Integer.valueOf(result.currentListeners),
              Integer.valueOf(result.uniqueListeners)) + ret +
          getString(R.string.stream_info_sample_rate, Integer.valueOf(result.peakListeners)) + ret +
          getString(R.string.stream_info_channels, Integer.valueOf(result.maxListeners)) + ret +
          getString(R.string.stream_info_errors, Integer.valueOf(result.bitrate));
    } else {
      trackInfoTitle = item.title;
      info = "";
    }
    trackInfoShoutcast = info;
    // Artist, album and year are always blanked here, so onPrepareDialog hides those three rows
    // for every track.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }//end fillTrackInfo()

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument, as
    // setRingtoneWithPermission and requestWriteSettings do.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }//end showConfirmDialog()

  private void updatePlayPauseButtons(boolean play) {
    // The pause button is shown only when play is requested and this activity's playlist is the
    // one in the service; otherwise the play button is shown.
    boolean playing = play && isCurrentPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.playButton);
    if (playButton != null) {
      if (playing) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.button);
    if (pauseButton != null) {
      if (playing) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }//end updatePlayPauseButtons()

  private boolean isCachedFileAvailable(String fileName) {
    // False while the cache service is unbound, even if the file exists on disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.cachePath(fileName)).exists();
  }//end isCachedFileAvailable()

  private boolean isDifferentFromLastHtml(String uri) {
    // A null URI counts as not different, so the caller treats it like a URI that has failed
    // before.
    return uri != null && !uri.equals(lastBadHtml);
  }//end isDifferentFromLastHtml()

  /** Hand the new playlist to the audio service, keeping the current track where possible. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service still holds a different list, the new list is used only if it is the same
    // playlist as the service's, and then the service's current track is carried over to it.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // A different playlist in the service is left alone, so loading this list does not
            // interrupt other playback.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if its item matches the service's current
          // item; otherwise the current item is searched in the new list by item, then by URI, and
          // -1 when nothing matches.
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
          // An index not valid in the new list leaves that list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }//end syncServicePlaylist()

  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      // One Toast is created lazily and then reused, so each new message replaces the text of the
      // shown one.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }//end showToast()

  private void applyThemeColor(int color) {
    int primaryTextColor;
    // -1 means no color was given: the contrast of the theme's text color is used, and when that
    // attribute does not resolve themeColor keeps its earlier value.
    if (color == -1) {
      primaryTextColor = ThemeAttributes.resolveAttribute(this, R.attr.colorText);
      if (primaryTextColor != 0) {
        themeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, primaryTextColor));
      }
    } else {
      themeColor = color;
    }
    // The accent starts equal to the theme color and becomes a blend of the theme text color and
    // the theme color when that attribute resolves.
    accentColor = themeColor;
    primaryTextColor = ThemeAttributes.resolveAttribute(this, R.attr.colorText);
    if (primaryTextColor != 0) {
      accentColor = ThemeAttributes.blend(ThemeAttributes.getColor(this, primaryTextColor), themeColor);
    }
    // The same tint is applied to the play, pause and skip buttons and to the title and time
    // texts.
    ImageView imageViewButton = (ImageView) findViewById(R.id.playButton);
    if (imageViewButton != null) {
      imageViewButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageViewButton = (ImageView) findViewById(R.id.button);
    if (imageViewButton != null) {
      imageViewButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.trackTitleText);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.timeText);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageViewButton = (ImageView) findViewById(R.id.skipButton);
    if (imageViewButton != null) {
      imageViewButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }//end applyThemeColor()

  /**
   * Start the SetRingtoneService to set a ringtone.
   * @param index the current track index.
   * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
   * or RingtoneManager.TYPE_ALARM.
   */
  private void startSetRingtoneService(int index, int ringtoneType) {
    // Checks in order that external storage is mounted, a playlist is loaded, the index is valid,
    // the track is not a stream and, for ringtones only, that the device has a phone; each failure
    // shows its own toast and sends nothing.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selectedItem != null) {
          if (selectedItem.trackType.isStream()) {
            Toast.makeText(this, getString(R.string.ringtone_not_local, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.ringtone_no_service, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The service receives the item itself, the playlist folder and the RingtoneManager
          // type.
          intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.invalid_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.pls_not_loaded, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.ringtone_sdcard, getRingtoneTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }//end startSetRingtoneService()

  private void setTimeText(final String text) {
    // The time view is looked up lazily because onStop does not keep it across restarts.
    if (timeView == null)
      timeView = (TextView) findViewById(R.id.timeText);
    if (timeView != null) {
      timeView.setText(text);
    }
  }//end setTimeText()

  /**
   * Play the track at the specified index.
   * @param index the index of the track in the current playlist.
   */
  private void playTrack(int index) {
    // The playlist's current index is set even when the service is missing, so the row selection
    // changes without playback.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter; without an adapter or service nothing is started.
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      // The service is started, not only bound, with its play action and the row index as an
      // extra.
      Intent intent = new Intent(this, audioService.getClass());
      intent.setAction(audioService.getPlayAction());
      intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text again,
      // since it sets the title only when that view is null.
      titleView = null;
      // When not yet bound, the bind is requested here and the UI refresh waits for
      // onServiceConnected.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }//end playTrack()

  private void setTrackTitle(final String text) {
    // The text is kept so it can be saved across recreation and compared with the stop-playback
    // placeholder.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.trackTitleText);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }//end setTrackTitle()

  private String getRingtoneTypeLabel(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.menu_set_ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.menu_set_notification;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.menu_set_alarm;
        break;
      default:
        // Only the three RingtoneManager types have labels; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }//end getRingtoneTypeLabel()

  private static String getEventName() {
    // Produces "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio53380_PlaylistManager.class);
    // An empty playlist shell with the same path and modes as the one built in onCreate is handed
    // to the manager, which fills it from the resource arrays, saves it because of the flag, and
    // answers with PLAYLIST_EXPANDED or an error broadcast.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio53380/radio_playlist_226431_241078_53380";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playOrder = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio53380_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", R.array.pls_track_53380);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", R.array.pls_title_53380);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.pls_descr_53380);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.pls_type_53380);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53380_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    startProgressIndicator();
  }//end expandPlaylist()

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }//endif
    // The adapter is created on first use and afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.list_item));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }//endif
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Restores the first fully visible row stored by savePlaybackState, 0 when nothing was
      // saved.
      int itemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(itemIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on a different playlist, so a paused
        // track of this same playlist is not restarted; for example a paused service with matches
        // true skips playback.
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }//end refreshPlaylistView()

  private SharedPreferences getAudioPrefs() {
    // A preference file shared under a fixed name, separate from the per-activity preferences used
    // for the list position.
    return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", MODE_PRIVATE);
  }//end getAudioPrefs()

  /**
   * The list's play order, else the service's, else SEQUENTIAL.
   */
  private Playlist.PlayOrder getPlaylistMode() {
    Playlist.PlayOrder playOrder = null;
    if (playOrder == null) {
      if (playlist != null) {
        return playlist.playOrder;
      }
      if (audioService != null) {
        return audioService.getPlayOrder();
      }
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }//end getPlaylistMode()

  private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
    // The order is set on this activity's list and on the service's list, which may be the same
    // object, then stored as its enum name under PLAYLIST_MODE; commit writes synchronously.
    if (playlist != null) {
      playlist.playOrder = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playOrder = mode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu items pass null, so only the toolbar toggles show a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }//end setPlaylistMode()

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The repeat mode goes to the service through its setter and to the local list directly, then
    // is stored under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPrefs();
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
  }//end setRepeatMode()

  private void savePlaybackState() {
    if (layoutManager != null) {
      // When no row is fully visible, RecyclerView returns NO_POSITION and row 0 is stored
      // instead.
      int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (itemIndex == RecyclerView.NO_POSITION) {
        itemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", itemIndex);
          if (playlist != null) {
            // The playlist's state name and current index are stored together with the list
            // position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }//end savePlaybackState()

  private boolean isCurrentPlaylistActive() {
    // The gate used before any playback UI change: true only when both objects exist and the
    // service holds the same playlist as this activity.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }//end isCurrentPlaylistActive()

  private void startBlinking() {
    // Stops the blinker and forces the time text visible; used when preparing, playing or stopped.
    if (blinker != null && timeView != null) {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }//end startBlinking()

  private void stopBlinking() {
    if (blinker != null) {
      // Starts the blinker so the time text flashes; used when the service is paused.
      blinker.start();
    }
  }//end stopBlinking()

  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.bar);
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }//end resetProgress()

  private boolean canWriteSettings() {
    // Before Android M there is no runtime check, so writing system settings is taken as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }//end canWriteSettings()

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
    // phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }//end hasPhoneService()

  private void startProgressIndicator() {
    // When the menu item does not exist yet, the request is remembered for onCreateOptionsMenu
    // instead.
    boolean startWhenReady = true;
    if (progressMenuItem != null) {
      ActionProgressHelper.showProgress(progressMenuItem);
      startWhenReady = false;
    }
    startProgressWhenReady = startWhenReady;
  }//end startProgressIndicator()

  private void stopProgressIndicator() {
    if (progressMenuItem != null) {
      ActionProgressHelper.hideProgress(progressMenuItem);
    }
    // Also drops any remembered request, so a later menu rebuild does not restart the spinner.
    startProgressWhenReady = false;
  }//end stopProgressIndicator()

  private void refreshPlaybackUi() {
    // Does nothing unless this activity's playlist is the one in the service.
    if (audioService != null && isCurrentPlaylistActive()) {
      if (audioService.isActive()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }//endif
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Existing callbacks are removed before reposting so only one progressUpdater chain runs
        // at a time.
        if (audioService.isPlaying() && timeView != null) {
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000);
        }//endif
      } else {
        setTimeText("0:00");
      }//endif
      // Button state follows the service even when it is not active.
      updatePlayPauseButtons(audioService.isPlaying());
    }//endif
  }//end refreshPlaybackUi()

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.action.SAVE", null, this,
        Radio53380_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio53380_playlist.json");
    // The playlist reaches the manager through its static current-playlist slot, which must be set
    // before the save request starts.
    Radio53380_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }//end savePlaylist()

  /**
   * Called when a user taps on an item in the list.
   *
   * @param position the position of the item that was tapped.
   */
  @Override public void onTrackClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }//end onTrackClick()

  /**
   * Called when the context menu for a list item is created.
   */
  @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // The menu item id carries the row position and the group id carries the action: 6 for info, 1
    // to 3 for the RingtoneManager kinds and 4 for share; onContextItemSelected decodes the same
    // pair.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.menu_context);
      }//endif
      // The ringtone row also requires a phone, matching the check in startSetRingtoneService.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.menu_ringtone);
      }//endif
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.menu_notification);
      }//endif
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.menu_alarm);
      }//endif
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.menu_share);
      }//endif
    }
  }//end onCreateTrackContextMenu()

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.title_player);
  }//end getActivityTitleForAnalytics()

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }//end getActivityTypeForAnalytics()

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }//end getHandleCustomWindowColor()

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.ancestor_classes);
  }//end getParentClassNamesArray()

  @Override protected boolean isDetailActivity() {
    return false;
  }//end isDetailActivity()

  @Override protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }//end isParentReachable()

  @Override protected boolean isToolbarEnabled() {
    return true;
  }//end isToolbarEnabled()

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettings used; permission granted resumes the stored
    // request through the storage-permission step, denied clears it.
    if (requestCode == 50) {
      // Returning from the system screen that grants permission to write the system settings.
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
          setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }//end onActivityResult()

  @Override public void onBackPressed() {
    super.onBackPressed();
  }//end onBackPressed()

  @Override public void onClick(View v) {
    if (v == null) return;
    int viewId = v.getId();
    // Play hands this activity's playlist to the service and starts the play action at the
    // playlist's current index, or 0 without a playlist.
    if (viewId == R.id.playButton) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(this, audioService.getClass());
        intent.setAction(audioService.getPlayAction());
        int initialTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", initialTrack);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }//endif
    } else if (viewId == R.id.button) {
      if (audioService != null) {
        Intent intent = new Intent(this, audioService.getClass());
        intent.setAction(audioService.getPauseAction());
        startService(intent);
      }//endif
    } else if (viewId == R.id.skipButton) {
      if (audioService != null) {
        Intent intent = new Intent(this, audioService.getClass());
        intent.setAction(audioService.getStopAction());
        startService(intent);
      }//endif
    } else if (viewId == R.id.stop) {
      // When this activity's playlist is active the service's previous action is sent; otherwise
      // the local playlist is reset and the rows are redrawn.
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(this, audioService.getClass());
        intent.setAction(audioService.getPreviousAction());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.reset();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.pls_not_loaded, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.action_previous_track) {
      // When active the service's next action is sent; otherwise the local list advances manually
      // and redraws.
      if (isCurrentPlaylistActive()) {
        Intent intent = new Intent(this, audioService.getClass());
        intent.setAction(audioService.getNextAction());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.pls_not_loaded, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.action_toggle_mode) {
      if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.playMode_shuffle));
      } else {
        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.playMode_sequential));
      }
    } else if (viewId == R.id.action_toggle_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it starts
      // from OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
          break;
        default:
          break;
      }//end switch(repeatMode)
    }//endif
  }//end onClick()

  @Override public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateTrackContextMenu; -1 means a menu item not
    // created there.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
    // actual fetch.
    if (groupId == 6) {
      // Show the track info.
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          selectedItem.trackType.isStream();
          pendingItem = selectedItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Writing system settings is checked before storage permission; without it the settings
          // screen is requested first and onActivityResult resumes the flow.
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;
      case 4:
        // Share the track.
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String label = formatTrackLabel(selectedItem);
              // An empty label falls back to the share prompt with the app name.
              String msg = label.length() == 0 ?
                  getString(R.string.share_listen_prompt, ThemeHelper.getAppName(this, colorSeed)) : label;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.invalid_track, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.pls_not_loaded, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        // Download the track and play it when done.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isStream()) {
            // Each PendingIntent gets a fresh request code from NotificationIds.next() so earlier
            // ones are not matched and reused by the system.
            int requestCode = NotificationIds.next();
            Playlist pl = playlist;
            String title = selectedItem.title;
            // The play intent names the track, the playlist id, the manager prefix and a load
            // intent, so the service can play the downloaded file later without this activity.
            Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", pl.id);
            }//endif
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
                Radio53380_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
            }
            Intent loadIntent = Radio53380_PlaylistManager.createLoadIntent(this, "Radio53380_playlist.json");
            intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.audio_not_initialized, Toast.LENGTH_LONG).show();
              return true;
            }//end if pendingIntent == null
            // A bound cache service downloads directly; otherwise a DOWNLOAD intent with autoplay
            // true and the same PendingIntent is sent to start it.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }//end if else
            getEventName();
            getActivityTitleForAnalytics();
          }//end if selectedItem is playable
        }//end if playlist != null
        break;
      case 12:
        // Download the track.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isStream()) {
            // Group 12 downloads without playing, directly when bound and through a start intent
            // with autoplay false otherwise.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(selectedItem.uri);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", selectedItem.uri);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      case 13:
        // Cancel the download.
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Groups 16 and 17 pause or stop only when the chosen row is the service's current track
        // of this same playlist.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean cleared = false;
          // Group 18 resets the stored progress of the row to 0, stopping playback first when that
          // row is the one playing; the rows redraw only when something was reset.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            cleared = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            cleared = true;
          }
          if (cleared) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Delete the cached file.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(selectedItem.uri);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", selectedItem.uri);
            startService(intent);
            return true;
          }//end if selectedItem != null
        }//end if playlist != null
        break;
      default:
        return super.onContextItemSelected(item);
    }//end switch(groupId)
    return true;
  }//end onContextItemSelected()

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.title_player);
    ViewStub toolbarStub = (ViewStub) findViewById(R.id.toolbar_stub);
    if (toolbarStub != null) {
      // The bottom toolbar is inflated into the stub, and the stub is hidden if inflation returns
      // nothing.
      toolbarStub.setLayoutResource(R.layout.audio_bottom_toolbar);
      toolbarStub.setInflatedId(View.NO_ID);
      if (toolbarStub.inflate() == null) toolbarStub.setVisibility(View.GONE);
    }//endif
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.playButton);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.button);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (skipButton == null)
      skipButton = (ImageButton) findViewById(R.id.skipButton);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }
    // The list has a fixed size and a vertical LinearLayoutManager that savePlaybackState and
    // refreshPlaylistView use for the scroll position.
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (colorSeed == -1) {
      colorSeed = ThemeHelper.getDefaultColor(this);
    }//endif
    boolean handleTrackInfo;
    // Restores the dialog and status fields saved by onSaveInstanceState under the same keys; a
    // saved pending item counts as showing track info.
    if (savedInstanceState != null) {
      handleTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = handleTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        handleTrackInfo = true;
      }//endif
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }//endif
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      handleTrackInfo = false;
    }//endif
    Intent intent = getIntent();
    // The auto-play row is read only on a fresh start, so recreation after rotation does not
    // replay it.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }//endif
    autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded from its saved file; a fixed list is
    // built at once from the resource arrays and shown.
    if (!Radio53380_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.pls_type_53380, R.array.pls_track_53380);
      if (playlistExpandable) {
        // Whether track info was showing decides the max age: 0 to reload at once, or one day.
        needRefreshAction = true;
        // Reload right away when restoring the track info, otherwise accept a playlist up to one day old.
        loadPlaylist(!showingTrackInfo && !handleTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio53380/radio_playlist_226431_241078_53380";
        Playlist.PlaylistExpander resourceBuilder = builder.loadResources(this, R.array.pls_track_53380,
            R.array.pls_title_53380, R.array.pls_descr_53380, R.array.pls_type_53380);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.playOrder = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }//endif
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.pls_type_53380, R.array.pls_track_53380);
      }//endif
      if (Radio53380_PlaylistManager.isExpanding(this)) {
        startProgressIndicator();
      }
    }
    // Volume keys then control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adviewLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The display rotation is recorded for later comparison.
      lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColor derive the tint from the theme's text color.
    applyThemeColor(-1);
  }//end onCreate()

  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.trackInfoTitle)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dismissedDialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.alertGettingStreamInfo));
        dialog.setIndeterminate(true);
        // Cancelling the spinner cancels the fetch and removes the dialog so the next showDialog
        // builds a new one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dismissedDialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }//endif
          }//end onCancel()
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }//end switch(id)
  }//end onCreateDialog()

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio, menu);
    // Share is pinned as an always-shown action with its icon, or removed from the menu.
    if (shareAsAction) {
      MenuItem share = menu.findItem(R.id.action_share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.share);
        }//endif
      }//endif
    } else {
      menu.removeItem(R.id.action_share);
    }//endif
    // The refresh item doubles as the progress holder, and any spinner requested earlier starts
    // now.
    if (needRefreshAction) {
      progressMenuItem = menu.findItem(R.id.action_refresh);
      if (startProgressWhenReady) startProgressIndicator();
    } else {
      progressMenuItem = null;
      menu.removeItem(R.id.action_refresh);
    }//endif
    return super.onCreateOptionsMenu(inflater, menu, false);
  }//end onCreateOptionsMenu()

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adviewLayout));
  }//end onDelayedAdLoad()

  @Override protected void onDestroy() {
    // A running info task is cancelled and references are dropped before the activity is
    // destroyed.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }//end onDestroy()

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.action_help:
        Toast.makeText(this, R.string.aboutAppHelp, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.action_refresh:
        // The list position and state are saved before the playlist is rebuilt from resources.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.action_repeat_all_tracks:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.action_repeat_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.action_repeat_one_track:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.action_share:
        String msg = "";
        // While the service is active the share text is its now-playing text, unless that is the
        // stop-playback placeholder, plus the current item's URI when it has a link; otherwise the
        // current playlist item is formatted.
        if (audioService != null && audioService.isActive()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 &&
              !currentTitle.equals(getString(R.string.menu_stop_playback))) {
            msg = getString(R.string.share_listen_prompt, currentTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasLink()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          msg = formatTrackLabel(playlist.getCurrentItem());
        }
        if (msg.length() == 0) {
          msg = getString(R.string.share_listen_prompt, ThemeHelper.getAppName(this, colorSeed));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        handled = true;
        break;
      // The mode items leave handled false and fall through to the superclass after changing the
      // order.
      case R.id.action_sequential_mode:
        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
        break;
      case R.id.action_shuffle_mode:
        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
        break;
      case R.id.skipButton:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }//end switch(item.getItemId())
    if (handled) {
      return true;
    }//endif
    return super.onOptionsItemSelected(item) || handled;
  }//end onOptionsItemSelected()

  @Override protected void onPause() {
    super.onPause();
    // State is saved on every pause so the list position survives leaving the screen.
    savePlaybackState();
    configChanging = false;
  }//end onPause()

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Nothing is filled unless the dialog was opened by showTrackInfo or restored as showing.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.titleText);
        if (titleTextView != null) {
          titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.trackInfoNoTitle));
        }
        // Each of the five rows, artist, album, year, stream details and description, is an icon,
        // a rule and a text shown together when the value is non-empty and hidden together
        // otherwise.
        View iconView = trackInfoView.findViewById(R.id.artistIcon);
        View lineView = trackInfoView.findViewById(R.id.artistRule);
        titleTextView = (TextView) trackInfoView.findViewById(R.id.artistText);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setText(trackInfoArtist);
            titleTextView.setVisibility(View.VISIBLE);
          }//endif
        } else {
          if (iconView != null) {
            iconView.setVisibility(View.GONE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
          }//endif
        }//endif
        iconView = trackInfoView.findViewById(R.id.albumIcon);
        lineView = trackInfoView.findViewById(R.id.albumRule);
        titleTextView = (TextView) trackInfoView.findViewById(R.id.albumText);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setText(trackInfoAlbum);
            titleTextView.setVisibility(View.VISIBLE);
          }//endif
        } else {
          if (iconView != null) {
            iconView.setVisibility(View.GONE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
          }//endif
        }//endif
        iconView = trackInfoView.findViewById(R.id.yearIcon);
        lineView = trackInfoView.findViewById(R.id.yearRule);
        titleTextView = (TextView) trackInfoView.findViewById(R.id.yearText);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setText(trackInfoYear);
            titleTextView.setVisibility(View.VISIBLE);
          }//endif
        } else {
          if (iconView != null) {
            iconView.setVisibility(View.GONE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
          }//endif
        }//endif
        iconView = trackInfoView.findViewById(R.id.shoutcastIcon);
        lineView = trackInfoView.findViewById(R.id.shoutcastRule);
        titleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setText(trackInfoShoutcast);
            titleTextView.setVisibility(View.VISIBLE);
          }//endif
        } else {
          if (iconView != null) {
            iconView.setVisibility(View.GONE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
          }//endif
        }//endif
        iconView = trackInfoView.findViewById(R.id.descriptionIcon);
        lineView = trackInfoView.findViewById(R.id.descriptionRule);
        titleTextView = (TextView) trackInfoView.findViewById(R.id.descriptionText);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setText(trackInfoDescription);
            titleTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.alert_scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the content height is known.
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }//endif
          }//endif
        } else {
          if (iconView != null) {
            iconView.setVisibility(View.GONE);
          }//endif
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }//endif
          if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
          }//endif
        }//endif
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          // A stream is fetched with TrackInfoLoadTask unless its URI failed before; a failure
          // stores the URL in lastBadHtml and still shows the dialog with an empty result.
          if (item.trackType.isStream()) {
            if (isDifferentFromLastHtml(item.uri)) {
              pendingItem = item;
              TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                @Override public void onTrackInfoLoaded(LoadResult result) {
                  showTrackInfo(item, result);
                }

                @Override public void onInfoFailed(String url) {
                  lastBadHtml = url;
                  showTrackInfo(item, LoadResult.empty());
                }
              };
              TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
              infoTask = task;
              task.execute(new String[] { item.uri });
              return;
            }
            showTrackInfo(item, LoadResult.empty());
            return;
          }
          pendingItem = item;
          TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
            @Override public void onTrackInfoLoaded(LoadResult result) {
              showTrackInfo(item, result);
            }

            @Override public void onInfoFailed(String url) {
              showTrackInfo(item, LoadResult.empty());
            }
          };
          // Assets are read through AssetDownloadTask from a file descriptor; the path gets the
          // playlist folder prefix when one is set, for example folder "radio" and URI "a.mp3"
          // give "radio/a.mp3".
          if (item.isAsset()) {
            AssetDownloadTask assetTask = new AssetDownloadTask(callback);
            infoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              return;
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) handler.post(new Runnable() {
                @Override public void run() {
                  showTrackInfo(item, LoadResult.empty());
                }
              });
              return;
            }
          }
          // Any other item is fetched by HtmlLoadTask from its URI.
          HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
          infoTask = htmlTask;
          htmlTask.execute(new String[] { item.uri });
          return;
        }
        // Without a pending item the spinner is removed on the next handler turn.
        if (handler != null) handler.post(new Runnable() {
          @Override public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
        break;
      }
      default:
        break;
    }//end switch(id)
  }//end onPrepareDialog()

  @Override public boolean onPrepareOptionsMenu(Menu m) {
    return super.onPrepareOptionsMenu(m);
  }//end onPrepareOptionsMenu()

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Codes 1 to 3 are the ones setRingtoneWithPermission passed; a granted first result sets the
    // stored track as that kind.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }//end switch(requestCode)
    // The pending request is cleared after every result, granted or not.
    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }//end onRequestPermissionsResult()

  @Override protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed: an expanded playlist is expanded again, and a saved one
    // is reloaded if not older than one day.
    if (playlistExpandable) {
      AdBannerHelper.reset();
      PlaylistStatus status = Radio53380_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }//endif playlistExpandable
  }//end onRestart()

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }//end onRestoreInstanceState()

  @Override protected void onResume() {
    super.onResume();
  }//end onResume()

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change; onPause clears the mark.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }//end onRetainCustomNonConfigurationInstance()

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }//endif
    // These keys must match the ones onCreate reads, including "LastBad7Html".
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.alert_scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }//endif
    }//endif
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }//end onSaveInstanceState()

  @Override protected void onStart() {
    super.onStart();
    // The player type is read from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the start action and extra 3 only if no bind is active or pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered with the local broadcast manager only when null;
    // onStop unregisters and nulls them, so each start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The UI is refreshed at once for a service that was already bound.
    refreshPlaybackUi();
  }//end onStart()

  @Override protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio53380_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding clears both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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
    // Cached views are dropped so later calls look them up again; the spinner is hidden with any
    // pending request.
    titleView = null;
    seekBar = null;
    stopProgressIndicator();
  }//end onStop()

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    // A primary color of -1 leaves the toolbar background unchanged; the secondary color goes to
    // applyThemeColor, where -1 means derive from the theme.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_stub);
      if (toolbarContainer != null) {
        toolbarContainer.setBackgroundColor(toolbarColor);
      }//endif toolbarContainer != null
    }
    applyThemeColor(secondaryColor);
  }//end onToolbarSwatchReady()

  @Override protected void onUserLeaveHint() {
  }//end onUserLeaveHint()

  @Override protected void setContentView() {
    setContentView(R.layout.activity_radio);
  }//end setContentView()

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)) {
      }
    }//end onReceive()
  }//end class SetRingtoneReceiver

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service was following the old list is decided before the playlist is
        // replaced: true when it has no playlist or the same list.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        // A loaded list always gets repeat OFF and keeps the current play order.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlaylistMode();
        Playlist tempPlaylist = Radio53380_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          // The new list is synced to the service, shown, and saved back to file.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused service on this list starts the blinker again, as onServiceConnected does.
          if (audioService != null && isCurrentPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinking();
          }//endif
        }//endif
        return;
      }
      if ("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When no saved list could be loaded, it is rebuilt from resources.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlaylistMode();
        Playlist tempPlaylist = Radio53380_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }//endif
        // The expanded path does the same swap without saving, then hides the spinner.
        stopProgressIndicator();
        return;
      }
      if (!"com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status =
            intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING stops the
          // spinner.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopProgressIndicator();
              break;
            default:
              break;
          }//end switch
        }
      }//end if
    }//end onReceive()
  }//end class PlaylistManagerReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }//end onReceive()
  }//end class AudioCacheServiceReceiver

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored.
      if (!isCurrentPlaylistActive()) {
        return;
      }//endif
      if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
        // The state extra is parsed as an AudioService.PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          // Preparing shows the pause button, keeps the time visible and resets progress to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startBlinking();
            // On stop the title is cleared unless it already shows the stop-playback placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.menu_stop_playback))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          // Paused shows the play button and makes the time flash.
          case Paused:
            updatePlayPauseButtons(false);
            stopBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra is taken as 0.
          int pos = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the stop-playback placeholder; a non-empty text while the service
        // is stopped and the title is not the placeholder becomes empty.
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.menu_stop_playback);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.menu_stop_playback))) {
          msg = "";
        }
        setTrackTitle(msg);
      } else if ("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)) {
        // Errors replace the track title when a message is present.
        String error = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }//endif
      }
    }
  }

  /** Brings the cache states of the playlist tracks in line with the files and the player. */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before the task runs; the background thread reads the activity's playlist and
     * services through it.
     */
    Radio53380 activity;

    @Override protected Boolean doInBackground(Void... params) {
      Playlist playlist1 = activity.playlist;
      boolean update = false;
      if (playlist1 != null && activity.audioCacheService != null) {
        // onWifi comes from NetworkState.isStorageReadable and dataAllowed from
        // NetworkState.isDownloadAllowed.
        boolean onWifi = NetworkState.isStorageReadable();
        boolean dataAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When this playlist is not the service's, an empty item is the current track, so no row
          // matches.
          AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) {
              continue;
            }//endif
            String uri = track.uri;
            boolean trackMatch = track.isSameAs(currentTrack);
            if (activity.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A cached mark stays only if onWifi holds and the file exists; a DOWNLOADED entry
              // becomes cached under the same test, or is reset to NONE.
              if (cacheItem.cached) {
                if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                  activity.audioCacheService.setCached(uri, false);
                  update = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setCached(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                update = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued entries start downloading when data is allowed and the track is a
              // downloadable non-stream; rows marked playing or streaming that are not the
              // service's current track become STOPPED.
              if (dataAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                if (track.isDownloadable() && !track.trackType.isStream()) {
                  activity.audioCacheService.downloadFile(track.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !trackMatch)) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                update = true;
              }
            }//endif isDownloaded(uri)
            // The current track is marked STREAMING or PLAYING while playing, PAUSED while paused,
            // and left as is otherwise.
            if (playlistActive && trackMatch) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }//endif
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              }//endif
              update = true;
            }//end if playlistActive && trackMatch
          }//end index loop
        } else {
          // Without a service only the cached and downloaded marks are checked, with the same
          // rules as above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) {
              continue;
            }//endif
            String uri = track.uri;
            if (activity.audioCacheService.isDownloaded(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.cached) {
                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setCached(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setCached(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              update = true;
            }//endif isDownloaded(uri)
          }//end index loop
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService1 = activity.audioCacheService;
      }//endif
      return new Boolean(update);
    }//end doInBackground()

    @Override protected void onCancelled() {
    }//end onCancelled()

    @Override protected void onPostExecute(Boolean update) {
      // Rows redraw only when something changed and the task was not cancelled.
      if (!isCancelled() && update && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }//endif
    }//end onPostExecute()
  }//end class CacheSyncTask
}//end class Radio53380
