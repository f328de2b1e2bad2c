/*
 * Runs a radio playlist screen. It gets a playlist either by asking Radio13813_PlaylistManager to
 * load or expand one, or by building it straight from resource arrays. It shows the playlist in a
 * RecyclerView and plays tracks by sending intents to a bound AudioService. Results from the
 * playlist manager and the player come back as local broadcasts to inner receivers, which onStart
 * registers and onStop removes, so the screen reacts only while it is visible. Many methods share
 * the playlist and audioService fields, and isPlaylistActive decides whether service events belong
 * to this screen. Context-menu actions cover track-info dialogs, sharing, cache downloads and
 * setting ringtones behind write-settings and storage permission steps.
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

public class Radio13813 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  /**
   * Request code for the system write-settings screen opened by requestWriteSettings;
   * onActivityResult matches it (written there as the literal 50) to resume a pending ringtone
   * request.
   */
  private static final int REQ_CHANGE_SETTINGS = 50;
  
  private static boolean enabled = true;
  /**
   * Shared helper that isParentReachable queries with the "material" key.
   */
  private static MivorioActivity.ParentChecker styleHelper = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text put in the now-playing view. It is saved as "StatusText" so onCreate can restore it
   * after recreation, and it is compared with the no_selection string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcaster;
  private CacheSyncTask cacheSyncTask;
  private View infoView;
  /**
   * Scroll offset of the track-info dialog's ScrollView; onSaveInstanceState captures it and a
   * scrollTo posted from onPrepareDialog applies it again.
   */
  int infoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for dialog 3. Non-null means a lookup is in progress, and it
   * is parcelled on save so a recreated activity knows one was running.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri for which isNewHtml answers false; restored from the saved key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the playlist manager service rather than straight from
   * resources; it decides loading on create and restart and saving on stop.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Expand action menu item whose progress indicator startProgress and stopProgress toggle; null
   * until the options menu exists, and null when the expand action is removed.
   */
  private MenuItem progressItem;
  /**
   * Set when startProgress runs before the menu item exists; onCreateOptionsMenu then starts the
   * indicator. It is saved in the bundle so the request survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the expand action; true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) is up. Its OK and cancel handlers clear it, and
   * onCreate uses it to choose a max age of 0 when loading the saved playlist.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView positionView;
  private TextView nowPlayingView;
  private ImageButton playButton;
  private ImageButton stopButton;
  private ImageButton skipButton;
  /**
   * -1 means not yet resolved; onCreate replaces it with the theme's default colour, which is then
   * used to get the app name for the fallback share text.
   */
  int accentColor = -1;
  /**
   * Ringtone type and track waiting for a permission or settings result. -1 in both means nothing
   * is pending, and every exit path of the permission flows resets them.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set only in onServiceConnected, while serviceBindRequested is set as soon as
   * bindService is called, so onStart and playTrack do not bind twice while a connection is still
   * pending. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the track context menu
   * and their handlers in onContextItemSelected; with these defaults only sharing is offered.
   */
  private boolean showRingtone = false;
  private boolean showAlarm = false;
  private boolean showNotification = false;
  private boolean showShare = true;
  private boolean showShareAction = true;
  /**
   * Flipped on each blinker tick. The view is shown when the flag was true before the flip, so
   * visibility alternates every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Built when the activity is constructed, so it is bound to the main thread's looper; runnables
   * posted to it from task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
   * onServiceConnected or refreshList first sees it with both playlist and service present plays
   * it and resets it.
   */
  private int autoPlayTrack = -1;
  
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the running AudioService, so the activity queries it by
      // direct calls instead of intents.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Refreshed here because broadcasts that arrive while no service is connected fail
      // isPlaylistActive and are ignored, so the UI may be stale.
      refreshPlayerUi();
      // Playback already paused on this playlist, so the position text starts blinking at once.
      if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused) &&
          (blinker != null)) {
        blinker.start();
      }

      // Reconciles the two playlists. If the service holds a non-empty list equal by isSameAs, the
      // activity adopts the service's instance so both share one object and its current index. If
      // the service has no list or an empty one, ours is handed over. A different non-empty
      // service list is left alone.
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSameAs(localPlaylist))
          {
            playlist = localPlaylist;
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }

        // Autoplay from the intent wins over autoPlayFirst. Both are consumed here, so refreshList
        // will not start the same track again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if (autoPlayFirst)
        {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Order matters: the shared cache file name is selected before the activity-specific cache
      // file is merged and deleted.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio13813_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheLoader = null;
    }
  };
  
  // Toggles the position text on and off while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (positionView != null)
      {
        if (blinkVisible) {
          positionView.setVisibility(View.VISIBLE);
        } else
          positionView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });


  /**
   * Polls the service position once per second while playing. It updates the seek bar when there
   * is one and always updates the position text, showing -1 from getPosition as 0:00. It reposts
   * itself only while isPlaying, so pausing ends the loop and refreshPlayerUi has to start it
   * again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null)
        {
          int i = audioService.getPosition();
          if (i != -1)
          {
            seekBar.setProgress(i);
            setPositionText(TimeFormatter.format(i));
          }
          else
          {
            seekBar.setProgress(i);
            setPositionText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        }
        else
        {
          int j = audioService.getPosition();
          if (j != -1) {
            setPositionText(TimeFormatter.format(j));
          } else
            setPositionText("0:00");
          if (audioService.isPlaying())
            positionView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text as "title (artist, album, year)" from the non-empty parts only, then appends
   * the uri when the item has a link. For title "T", artist "A", no album, year "Y" and a link,
   * the text is "T (A, Y) " followed by the uri. Without a title only the uri is used. The result
   * is always wrapped in listening_snippet, even when the text stays empty.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.hasLink())
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          text = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_snippet, text);
  }

  /**
   * Records the request as pending, then acts on the storage permission. Without it, it shows a
   * rationale dialog when the system asks for one, otherwise it requests the permission directly.
   * With it, it applies the request at once. Context-menu types 1, 2 and 3 become the types 1, 2
   * and 4 that ringtoneTypeName names ringtone, notification and alarm.
   */
  private void requestRingtone(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirm(getString(R.string.permission_needed), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is DialogInterface.BUTTON_POSITIVE (-1) for OK or BUTTON_NEGATIVE (-2) for
            // Cancel, because showConfirm wires both buttons to this listener. Only OK goes on to
            // the system permission prompt; every other value clears the pending request.
            switch (which)
            {
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                return;
              case -1:
                // The pending type (1 to 3) doubles as the permission request code, so
                // onRequestPermissionsResult knows which ringtone kind to set.
                ActivityCompat.requestPermissions(Radio13813.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                return;
              case -2:
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Uses the same request-code convention as the rationale path.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      return;
    }
    switch (ringtoneType)
    {
      default:
        break;
      case 1:
        setRingtone(trackIndex, 1);
        break;
      case 2:
        setRingtone(trackIndex, 2);
        break;
      case 3:
        setRingtone(trackIndex, 4);
    }

    // Reached only after the ringtone was applied directly, so the pending request is finished.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file. PlaylistManagerReceiver
   * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it listens for, and
   * maxAgeMillis is passed on as the MAX_AGE_MILLISECS extra.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.action.LOAD", null, this, Radio13813_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13813_playlist.json");
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }

  /**
   * Called from track-info task listeners. It clears the in-progress markers at once, then does
   * the UI work on the main thread through handler: it closes loading dialog 3, fills the
   * trackInfo fields and opens dialog 2, whose content onPrepareDialog builds.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          String shoutcastText;
          removeDialog(3);
          // Both a null result and the shared empty result give a dialog with only the item title
          // and no stream section.
          if ((result != null) && (result != LoadResult.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            String title;
            // A non-empty song title goes under the item title after a blank line.
            if (result.getSongTitle().length() > 0)
              title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
              title = item.title;
            trackInfoTitle = title;
            int i;
            // A non-zero streamStatus picks the "selected" status wording instead of "playing".
            if (result.streamStatus != 0)
              i = R.string.title_status_selected;
            else
              i = R.string.title_status_playing;
            shoutcastText = getString(i) + lineSeparator + getString(R.string.title_port_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator + getString(R.string.title_listen_url, Integer.valueOf(result.peakListeners)) + lineSeparator + getString(R.string.title_genre, Integer.valueOf(result.maxListeners)) + lineSeparator + getString(R.string.title_bitrate, Integer.valueOf(result.bitrate));
          }
          else
          {
            trackInfoTitle = item.title;
            shoutcastText = "";
          }
          trackInfoShoutcast = shoutcastText;
          // Artist, album and year are cleared, so their dialog sections are hidden for every
          // lookup shown through here.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
  }

  /**
   * Applies the order to the activity's playlist and to the service's current playlist, which may
   * be a different object. It then stores the enum name under PLAYLIST_MODE, where getPlayOrder
   * reads it back with valueOf, so renaming a PlayOrder constant makes stored values fail to
   * parse. A toast appears only for a non-empty message.
   */
  private void setPlayOrder(Playlist.PlayOrder playOrder, String message)
  {
    if (playlist != null) {
      playlist.playOrder = playOrder;
    }
    Playlist localPlaylist = null;
    if (audioService != null)
      localPlaylist = audioService.getPlaylist();
    if (localPlaylist != null)
      localPlaylist.playOrder = playOrder;

    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", playOrder.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Follows the same pattern for repeat mode: the service is told through setRepeatMode, the
   * activity's playlist field is set, and the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", repeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share okListener, which has to tell them apart by its which argument; dismissing
   * the dialog any other way goes to cancelListener.
   */
  private void showConfirm(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The play and stop buttons are never both visible: stop shows only while the service plays this
   * activity's playlist, and play shows otherwise. Both views are looked up on first use and
   * cached.
   */
  private void updatePlayButtons(boolean servicePlaying)
  {
    boolean playing;
    if ((servicePlaying) && (isPlaylistActive()))
      playing = true;
    else
      playing = false;

    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play_button));
    if (playButton != null)
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.backward_button));
    if (stopButton != null)
      if (playing)
        stopButton.setVisibility(View.VISIBLE);
      else
        stopButton.setVisibility(View.GONE);
  }

  /**
   * True only when the cache service is connected, the name is non-empty and the path the cache
   * service derives for it exists on disk.
   */
  private boolean isCacheFilePresent(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.cachePath(uri)).exists();
  }

  /**
   * False for null and for the uri remembered in lastBadHtml. Any other uri counts as new and gets
   * a fresh stream-info lookup in onPrepareDialog.
   */
  private boolean isNewHtml(String uri)
  {
    boolean result = false;
    if ((uri != null) && ((lastBadHtml == null) || (!uri.equals(lastBadHtml))))
      result = true;
    return result;
  }

  /**
   * Used instead of requestRingtone when system settings cannot be written. OK opens the system
   * write-settings screen for this package, and onActivityResult resumes the pending request once
   * the permission exists.
   */
  private void requestWriteSettings(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    String rationale = getString(R.string.ringtone_settings_permission_needed);
    showConfirm(rationale, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default:
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          return;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
          startActivityForResult(localIntent, REQ_CHANGE_SETTINGS);
          return;
        case -2:
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the track it is currently playing selected.
  private void syncServicePlaylist(Playlist servicePlaylist)
  {
    if ((audioService != null) && (servicePlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service already holds this activity's playlist object, no index mapping is
        // needed. Otherwise the incoming list must match the service's list by isSameAs, or it is
        // not handed over at all.
        if (!localPlaylist.equals(playlist))
        {
          if (!localPlaylist.isSameAs(servicePlaylist))
            return;
          // Keeps the service's current index if it still points at the item the service is
          // playing. Otherwise it finds that item in the new list, first with indexOf and then by
          // uri, and leaves -1 if the item is not found or nothing is playing.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = servicePlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = servicePlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          if (servicePlaylist.isValidIndex(i))
            servicePlaylist.setCurrentIndex(i);
        }
        // Copies the playback state so the handed-over list reflects what the service is doing.
        servicePlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(servicePlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Reuses a single Toast, so a new message replaces the text of the current one instead of
   * queuing behind it.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 asks for a colour derived from a theme attribute, taking that colour's contrast colour; any
   * other value is used directly. If the attribute does not resolve, primaryColor keeps its
   * earlier value. secondaryColor becomes the attribute colour blended with primaryColor, or
   * primaryColor itself when the attribute is missing.
   */
  private void applyTheme(int paramInt)
  {
    if (paramInt == -1)
    {
      paramInt = ThemeAttributes.resolveAttribute(this, 2130969112);
      if (paramInt != 0)
      {
        paramInt = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, paramInt));
        primaryColor = paramInt;
      }
    }
    else
    {
      primaryColor = paramInt;
    }
    secondaryColor = primaryColor;
    paramInt = ThemeAttributes.resolveAttribute(this, 2130969112);
    if (paramInt != 0)
    {
      paramInt = ThemeAttributes.blend(ThemeAttributes.getColor(this, paramInt), primaryColor);
      secondaryColor = paramInt;
    }
    // Tints the play, stop and forward icons with SRC_IN so only their shapes take the colour, and
    // colours the status and time texts to match.
    paramInt = R.id.play_button;
    Object view = (ImageView)findViewById(paramInt);
    if (view != null)
      ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    paramInt = R.id.backward_button;
    view = (ImageView)findViewById(paramInt);
    if (view != null)
      ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    paramInt = R.id.status;
    view = (TextView)findViewById(paramInt);
    if (view != null)
      ((TextView)view).setTextColor(primaryColor);
    paramInt = R.id.time;
    view = (TextView)findViewById(paramInt);
    if (view != null)
      ((TextView)view).setTextColor(primaryColor);
    paramInt = R.id.forward_button;
    view = (ImageView)findViewById(paramInt);
    if (view != null)
      ((ImageView)view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Runs its checks in order, and each failure shows a long toast and stops: external storage
   * mounted, playlist loaded, index valid, item not a stream, and a phone present when the type is
   * 1. Only then is SetRingtoneService started with the item, the playlist folder and the type.
   * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(trackIndex))
          localAudioItem = playlist.getItem(trackIndex);
        if (localAudioItem != null) {
          if (localAudioItem.trackType.isStream()) {
            String message = getString(R.string.cannot_set_offline_item, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.missing_phone_service, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
      return;
    }
    String message = getString(R.string.ringtone_install_error, ringtoneTypeName(ringtoneType));
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  private void setPositionText(String text)
  {
    if (positionView == null)
      positionView = ((TextView)findViewById(R.id.time));
    if (positionView != null)
      positionView.setText(text);
  }

  /**
   * Selects the position in the playlist. Then, only when the adapter yields an item and the
   * service is connected, it hands the playlist to the service and sends its play action with
   * TRACK_INDEX. Clearing nowPlayingView makes refreshPlayerUi fetch fresh now-playing text,
   * because it sets that text only while the view reference is null.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(position);
    if (localAudioItem != null)
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        String trackIndexKey = "com.mivorio.dev241078.app226431.extra.TRACK_INDEX";

        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        localIntent.putExtra(trackIndexKey, position);
        startService(localIntent);
        nowPlayingView = null;
        // If the connection has dropped, it binds again, and onServiceConnected then refreshes the
        // UI.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(localIntent, audioServiceConnection, 1);
        }
        else {
          refreshPlayerUi();
        }
      }
  }

  /**
   * statusText keeps the value even when the view cannot be found yet, so it can still be saved
   * and restored.
   */
  private void setNowPlayingText(String text)
  {
    statusText = text;
    if (nowPlayingView == null)
      nowPlayingView = ((TextView)findViewById(R.id.status));
    if (nowPlayingView != null)
      nowPlayingView.setText(text);
  }

  /**
   * Only 1, 2 and 4 are accepted and any other type throws IllegalArgumentException, so callers
   * must pass the converted type, not the context-menu group.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int i;
    switch (ringtoneType)
    {
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    case 1:
      i = R.string.ringtone_description;
      break;
    case 4:
      i = R.string.alarm_description;
      break;
    case 2:
      i = R.string.notification_description;
    }

    return getString(i);
  }

  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Registers with the manager a playlist built from path and options alone, without
   * loadResources. It then asks the manager to expand the four resource arrays into tracks and
   * save the result to the JSON file. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and stops
   * the progress indicator started here.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "action.EXPAND", null, getApplicationContext(), Radio13813_PlaylistManager.class);

    Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
    localExpander.path = "Radio13813/radio_playlist_226431_241078_13813";
    localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localExpander.playOrder = getPlayOrder();
    localExpander.repeatMode = Playlist.RepeatMode.OFF;
    localExpander.ownerClassName = getClass().getName();
    Radio13813_PlaylistManager.setCurrentPlaylist(localExpander.build());

    int i = R.array.radio13813_files;
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID", i);
    i = R.array.radio13813_titles;
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID", i);
    i = R.array.radio13813_descriptions;
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", i);
    i = R.array.radio13813_types;
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID", i);
    String filename = "Radio13813_playlist.json";
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startProgress();
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the current playlist, then
   * scrolls to the index savePosition stored in the activity's own preferences. A pending autoplay
   * starts only when the service is stopped, or paused on a different playlist, so refreshList
   * does not interrupt a track that is playing.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }

    Object adapterOrPrefs;
    if (recyclerView.getAdapter() == null)
    {
      adapterOrPrefs = new PlaylistAdapter(this, this, this, playlist, R.layout.radio13813_playlist_item);

      recyclerView.setAdapter((RecyclerView.Adapter) adapterOrPrefs);
    }
    else
    {
      adapterOrPrefs = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapterOrPrefs != null) {
        ((PlaylistAdapter)adapterOrPrefs).setPlaylist(playlist);
      }
    }
    adapterOrPrefs = getPreferences(Context.MODE_PRIVATE);
    if (adapterOrPrefs != null)
    {
      int i = ((SharedPreferences)adapterOrPrefs).getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      boolean bool1;
      boolean bool2;

      if (autoPlayTrack >= 0) {
        bool1 = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool1)))
        {
          int j = autoPlayTrack;
          playTrack(j);
        }
        // autoPlayTrack is consumed even when the service was left alone.
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayFirst) {
          return;
        }
        bool2 = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool2)))
        {
          int k = 0;
          playTrack(k);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Settings file shared for player options. It is separate from getPreferences, which holds the
   * list position privately for this activity.
   */
  private SharedPreferences getPrefs()
  {
    String prefsName = "com.mivorio.dev241078.app226431.AudioActivity";
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  /**
   * Precedence is the stored PLAYLIST_MODE, then the activity's playlist, then the service, then
   * SEQUENTIAL. A stored name that is no longer a PlayOrder constant makes valueOf throw.
   */
  private Playlist.PlayOrder getPlayOrder()
  {
    Playlist.PlayOrder localPlayOrder = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      String storedMode = localSharedPreferences.getString("PLAYLIST_MODE", null);
      if (storedMode != null)
        localPlayOrder = Playlist.PlayOrder.valueOf(storedMode);
    }
    if (localPlayOrder == null)
    {
      if (playlist != null)
        return playlist.playOrder;
      if (audioService != null)
        return audioService.getPlayOrder();
      localPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return localPlayOrder;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
   * playlist's player state and current track, in the activity's own preferences. refreshList
   * reads listIndex back.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          String key = "listIndex";
          localEditor.putInt(key, i);
          if (playlist != null)
          {
            key = "playerState";
            String playerState = playlist.playerState.name();
            localEditor.putString(key, playerState);
            key = "currentTrack";
            int j = playlist.getCurrentIndex();
            localEditor.putInt(key, j);
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only while the service's playlist matches this activity's by isSameAs; the receivers and
   * refreshPlayerUi ignore the service otherwise.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Below API 23 there is no runtime write-settings permission, so writing is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides the ringtone
   * option and refuses type 1.
   */
  private boolean hasPhone()
  {
    String serviceName = "phone";
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(serviceName);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * If the menu item does not exist yet, the request is recorded so onCreateOptionsMenu can start
   * it later.
   */
  private void startProgress()
  {
    boolean bool = true;
    if (progressItem != null)
    {
      MenuItem localMenuItem = progressItem;
      ActionProgressHelper.showProgress(localMenuItem);
      bool = false;
    }

    startProgressWhenReady = bool;
  }

  /**
   * Also clears any deferred start, so a later menu build does not show a stale indicator.
   */
  private void stopProgress()
  {
    if (progressItem != null)
    {
      MenuItem localMenuItem = progressItem;
      ActionProgressHelper.hideProgress(localMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless this playlist is the service's. Calling removeCallbacks before postDelayed
   * keeps a single progressUpdater chain running when this method is called repeatedly.
   */
  private void refreshPlayerUi()
  {
    if ((audioService != null) && (isPlaylistActive()))
    {
      if (audioService.isActive())
      {
        if (nowPlayingView == null)
          setNowPlayingText(audioService.getNowPlayingText());
        int i = audioService.getPosition();
        if (i != -1)
          setPositionText(TimeFormatter.format(i));
        else
          setPositionText("0:00");
        if ((audioService.isPlaying()) && (positionView != null))
        {
          positionView.removeCallbacks(progressUpdater);
          positionView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        String zeroTime = "0:00";
        setPositionText(zeroTime);
      }
      boolean bool = audioService.isPlaying();
      updatePlayButtons(bool);
    }
  }

  /**
   * Publishes the current playlist through the manager's static holder before starting the SAVE
   * action, since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    String value = "com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "action.SAVE";

    Intent localIntent = new Intent(value, null, this, Radio13813_PlaylistManager.class);
    value = "Radio13813_playlist.json";
    localIntent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", value);
    Playlist localPlaylist = playlist;
    Radio13813_PlaylistManager.setCurrentPlaylist(localPlaylist);
    startService(localIntent);
  }

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Item ids carry the track position and group ids select the action, which onContextItemSelected
   * decodes. Group 6 is added only when the item exists, groups 1 to 4 depend on the show flags,
   * and group 1 also needs a phone.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = playlist.getItem(position);
      if (localAudioItem != null)
      {
        menu.setHeaderTitle(localAudioItem.title);
        menu.add(6, position, 0, R.string.action_play);
      }
      else
      {
        menu.setHeaderTitle(R.string.context_song);
      }
      if ((showRingtone) && (hasPhone()))
        menu.add(1, position, 0, R.string.menu_item_set_ringtone);
      if (showAlarm)
        menu.add(2, position, 0, R.string.menu_item_set_notification);
      if (showNotification)
        menu.add(3, position, 0, R.string.menu_item_set_alarm);
      if (showShare)
        menu.add(4, position, 0, R.string.menu_item_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.title_radio_13813);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.PARENT_CLASS_NAMES);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return styleHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is REQ_CHANGE_SETTINGS. If writing is now allowed, the pending request is replayed
    // through requestRingtone, which may still ask for storage permission; if not, the request is
    // dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          requestRingtone(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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
   * Dispatches the player controls by view id. Play resumes from the playlist's current index, or
   * 0 with no playlist; backward_button pauses and forward_button stops. Previous and next go
   * through the service when this playlist is active, and otherwise only move the local selection
   * and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int i = view.getId();
      if (i == R.id.play_button)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          String extraKey = "com.mivorio.dev241078.app226431.extra.TRACK_INDEX";
          int j = 0;
          if (playlist != null)
            j = playlist.getCurrentIndex();
          Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          localIntent.putExtra(extraKey, j);
          extraKey = "com.mivorio.dev241078.app226431.extra.PLAYER_TYPE";
          localIntent.putExtra(extraKey, 3);
          startService(localIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.backward_button)
      {
        if (audioService != null)
        {
          Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      }
      else if (i == R.id.forward_button)
      {
        if (audioService != null)
        {
          Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
      }
      else if (i == R.id.clear)
      {
        if (isPlaylistActive())
        {
          Intent localIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        else if (playlist != null)
        {
          playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.shuffle)
      {
        if (isPlaylistActive())
        {
          Intent localIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        else if (playlist != null)
        {
          Playlist.AdvanceMode localAdvanceMode = Playlist.AdvanceMode.MANUAL;
          playlist.advance(localAdvanceMode);
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.repeat)
      {
        // Toggles between sequential and shuffle; any order other than SEQUENTIAL switches back to
        // SEQUENTIAL.
        Playlist.PlayOrder localPlayOrder = getPlayOrder();
        if (localPlayOrder == Playlist.PlayOrder.SEQUENTIAL)
        {
          localPlayOrder = Playlist.PlayOrder.SHUFFLE;
          String message = getString(R.string.shuffle_toast);
          setPlayOrder(localPlayOrder, message);
        }
        else
        {
          localPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
          String message = getString(R.string.play_all_toast);
          setPlayOrder(localPlayOrder, message);
        }
      }
      else if (i == R.id.loop)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is no
        // playlist or no mode.
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        if ((playlist != null) && (playlist.repeatMode != null))
          localRepeatMode = playlist.repeatMode;
        switch (localRepeatMode)
        {
        default:
          break;
        case OFF:
          localRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          String oneTrackMessage = getString(R.string.loop_one_toast);
          setRepeatMode(localRepeatMode, oneTrackMessage);
          break;
        case ONE_TRACK:
          localRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          String allTracksMessage = getString(R.string.loop_playlist_toast);
          setRepeatMode(localRepeatMode, allTracksMessage);
          break;
        case ALL_TRACKS:
          localRepeatMode = Playlist.RepeatMode.OFF;
          String offMessage = getString(R.string.loop_off_toast);
          setRepeatMode(localRepeatMode, offMessage);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position; -1 marks an item not tied to a track, which goes to the
    // superclass.
    int i = item.getItemId();
    if (i == -1)
      return super.onContextItemSelected(item);
    int j = item.getGroupId();
    // Group 6 opens loading dialog 3, and onPrepareDialog for that dialog starts the info lookup
    // for trackInfoItem.
    if (j == 6)
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if (localAudioItem != null)
        {
          localAudioItem.trackType.isStream();
          trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    // Ringtone-type groups: if system settings can be written, go straight to the
    // storage-permission step, otherwise ask for write-settings access first with the request kept
    // pending.
    case 1:
      if (showRingtone) {
        if (canWriteSettings())
          requestRingtone(1, i);
        else
          requestWriteSettings(1, i);
      }
      return true;
    case 2:
      if (showAlarm) {
        if (canWriteSettings())
          requestRingtone(2, i);
        else
          requestWriteSettings(2, i);
      }
      return true;
    case 3:
      if (showNotification) {
        if (canWriteSettings())
          requestRingtone(3, i);
        else
          requestWriteSettings(3, i);
      }
      return true;
    case 4:
      // Shares describeTrack's text as plain text, falling back to the app name inside
      // listening_snippet when that text is empty. Toasts explain a missing item or playlist
      // instead.
      if (showShare)
      {
        Intent localShareIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if (localAudioItem != null)
          {
            String description = describeTrack(localAudioItem);
            String shareText = description.length() == 0 ? getString(R.string.listening_snippet, ThemeHelper.getAppName(this, accentColor)) : description;
            localShareIntent = new Intent("android.intent.action.SEND");
            localShareIntent.setType("text/plain");
            localShareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.list_index_error, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        }
        if (localShareIntent != null)
          startActivity(localShareIntent);
      }
      return true;
    // Download then play. Builds an AudioService play intent for this track, wraps it in a
    // PendingIntent and gives it to the cache download as its autoplay intent. Each PendingIntent
    // gets its own NotificationIds.next() request code so they do not replace one another. A
    // second PendingIntent inside it reloads the playlist file.
    case 11:
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isStream()))
        {
          int k = NotificationIds.next();
          Playlist localPlaylist = playlist;
          String title = localAudioItem.title;
          Intent localIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY", null, this, AudioService.class);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", i);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null)
            localIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID", localPlaylist.id);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX", Radio13813_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            localIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", title);
          Intent localIntent1 = Radio13813_PlaylistManager.createLoadIntent(this, "Radio13813_playlist.json");
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), localIntent1, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, k, localIntent, 0);
          if (localPendingIntent == null)
          {
            Toast.makeText(this, R.string.position_error, Toast.LENGTH_LONG).show();
            return true;
          }
          // Uses the bound cache service when connected, and otherwise starts that service with a
          // DOWNLOAD intent carrying the same uri and PendingIntent.
          if (audioCacheService != null)
          {
            audioCacheService.download(localAudioItem.uri, false, true, localPendingIntent);
          }
          else
          {
            Intent localDownloadIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localDownloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", localAudioItem.uri);
            localDownloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
            localDownloadIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", localPendingIntent);
            startService(localDownloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      return true;
    // Download only, with no autoplay and the same exclusion of streams and non-downloadable
    // items.
    case 12:
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", localAudioItem.uri);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
          startService(localIntent);
          return true;
        }
      }
      return true;
    case 13:
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if (localAudioItem != null)
        {
          audioCacheService.cancelDownload(localAudioItem.uri);
          return true;
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(i);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop apply only when the chosen track is the current one of the active playlist.
    case 16:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
      {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(localIntent);
        return true;
      }
      return true;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
      {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(localIntent);
        return true;
      }
      return true;
    // Resets the track's saved progress to 0. If it is the current track of the active playlist,
    // playback stops first. The list is redrawn only when something changed, which needs the cache
    // service unless the track was the current one.
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          audioService.stopPlayback();
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUri(i), 0);
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(i), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      return true;
    // Deletes the cached copy through the bound service, or by starting it with a DELETE intent.
    case 19:
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if (localAudioItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCached(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", localAudioItem.uri);
          startService(localIntent);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the player controls and list, restores saved fields, then obtains the playlist.
   * Expandable playlists load asynchronously through the manager; others are built straight from
   * the resource arrays and shown at once. If the manager is already loading or expanding, no new
   * request is made and only the progress state is restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must be set before onStart registers the receivers with it.
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.title_radio_13813);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.title_bar);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.action_bar_layout);
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play_button));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.backward_button));
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    if (skipButton == null)
      skipButton = ((ImageButton)findViewById(R.id.forward_button));
    if (skipButton != null)
      skipButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler_view_main);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ThemeHelper.getDefaultColor(this);
    }
    boolean bool;
    if (savedInstanceState != null)
    {
      // bool starts as showingTrackInfo and becomes true if a lookup was running; in either case
      // the saved playlist is loaded with a max age of 0.
      bool = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = bool;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        bool = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setNowPlayingText(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation after a rotation does not
    // replay a track.
    if (localIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    if (!Radio13813_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.radio13813_types, R.array.radio13813_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Reuse a saved playlist up to one day old, or any age while track info is being shown.
        loadPlaylist((!showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
        localExpander.path = "Radio13813/radio_playlist_226431_241078_13813";
        Playlist.PlaylistExpander localExpander2 = localExpander.loadResources(this, R.array.radio13813_files, R.array.radio13813_titles, R.array.radio13813_descriptions, R.array.radio13813_types);
        localExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localExpander2.playOrder = getPlayOrder();
        localExpander2.repeatMode = Playlist.RepeatMode.OFF;
        localExpander2.ownerClassName = getClass().getName();
        // Built synchronously, so the list is shown without waiting for any broadcast.
        playlist = localExpander2.build();
        refreshList();
      }
    }
    else {
      // On a fresh start while the manager is busy the flags are recomputed; after recreation the
      // saved values are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.radio13813_types, R.array.radio13813_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio13813_PlaylistManager.isExpanding(this))
        startProgress();
    }
    setVolumeControlStream(3);

    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_view));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
    {
      displayRotation = localDisplay.getRotation();
    }
    // -1 derives the colours from the theme until onToolbarSwatchReady supplies one.
    applyTheme(-1);
  }

  /**
   * Dialog 2 shows track info in a view kept in infoView for onPrepareDialog and
   * onSaveInstanceState, and closing it either way clears showingTrackInfo. Dialog 3 is an
   * indeterminate loading dialog, and cancelling it also cancels the running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      infoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.loading));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The share action is pinned to the action bar or removed according to showShareAction. The
   * expand action stays only when needRefreshAction is set, and it becomes progressItem so a
   * deferred progress start can be applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.share_menu_res_226431, menu);
    if (showShareAction)
    {
      MenuItem localMenuItem = menu.findItem(R.id.shareAction);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_menu_share_grey600_48dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.shareAction);
    }
    if (needRefreshAction)
    {
      progressItem = menu.findItem(R.id.expandAction);
      if (startProgressWhenReady)
        startProgress();
    }
    else
    {
      progressItem = null;
      menu.removeItem(R.id.expandAction);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.ad_view));
  }

  /**
   * Cancels any running info lookup and drops the service reference before the activity goes away.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Settings only shows a toast. Expand saves the list position first, then rebuilds the playlist.
   * Repeat-mode items count as handled only when a playlist exists. The two play-order items
   * change the order but report unhandled, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.menu_settings:
      Toast.makeText(this, R.string.msg_TestCompleted, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.expandAction:
      savePosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all_tracks:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_one_track:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.shareAction:
      String description = "";
      // While the service is active, its now-playing text and current item link are shared,
      // skipping the no_selection placeholder; otherwise the selected playlist item is described.
      if ((audioService != null) && (audioService.isActive()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_selection))))
          description = getString(R.string.listening_snippet, nowPlaying);
        AudioItem localAudioItem = audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasLink()))
        {
          if (description.length() > 0)
            description = description + " ";
          description = description + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        description = describeTrack(playlist.getCurrentItem());
      }
      // An empty description falls back to the app name inside listening_snippet.
      String shareText = description.length() == 0 ? getString(R.string.listening_snippet, ThemeHelper.getAppName(this, accentColor)) : description;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.play_sequential:
      setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.play_shuffle:
      setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
      handled = false;
      break;
    case R.id.forward_button:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position on every pause so refreshList can scroll back to it.
    savePosition();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // For dialog 2, each section (artist, album, year, stream info, description) is shown with
      // its two bar views only when its text is non-empty, so a reopened dialog never keeps stale
      // sections. The scroll restore is posted so it runs after the description has been laid out.
      if ((showingTrackInfo) && (infoView != null))
      {
        TextView localTitleView = (TextView)infoView.findViewById(R.id.title);
        if (localTitleView != null)
          localTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.no_title));

        View artistBar1 = infoView.findViewById(R.id.artist_bar1);
        View artistBar2 = infoView.findViewById(R.id.artist_bar2);
        TextView artistView = (TextView)infoView.findViewById(R.id.artist);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistBar1 != null)
            artistBar1.setVisibility(View.VISIBLE);
          if (artistBar2 != null)
            artistBar2.setVisibility(View.VISIBLE);
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistBar1 != null)
            artistBar1.setVisibility(View.GONE);
          if (artistBar2 != null)
            artistBar2.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }

        View albumBar1 = infoView.findViewById(R.id.album_bar1);
        View albumBar2 = infoView.findViewById(R.id.album_bar2);
        TextView albumView = (TextView)infoView.findViewById(R.id.album);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumBar1 != null)
            albumBar1.setVisibility(View.VISIBLE);
          if (albumBar2 != null)
            albumBar2.setVisibility(View.VISIBLE);
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumBar1 != null)
            albumBar1.setVisibility(View.GONE);
          if (albumBar2 != null)
            albumBar2.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        }

        View yearBar1 = infoView.findViewById(R.id.year_bar1);
        View yearBar2 = infoView.findViewById(R.id.year_bar2);
        TextView yearView = (TextView)infoView.findViewById(R.id.year);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearBar1 != null)
            yearBar1.setVisibility(View.VISIBLE);
          if (yearBar2 != null)
            yearBar2.setVisibility(View.VISIBLE);
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearBar1 != null)
            yearBar1.setVisibility(View.GONE);
          if (yearBar2 != null)
            yearBar2.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        }

        View shoutcastBar1 = infoView.findViewById(R.id.shoutcast_bar1);
        View shoutcastBar2 = infoView.findViewById(R.id.shoutcast_bar2);
        TextView shoutcastView = (TextView)infoView.findViewById(R.id.shoutcast);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastBar1 != null)
            shoutcastBar1.setVisibility(View.VISIBLE);
          if (shoutcastBar2 != null)
            shoutcastBar2.setVisibility(View.VISIBLE);
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastBar1 != null)
            shoutcastBar1.setVisibility(View.GONE);
          if (shoutcastBar2 != null)
            shoutcastBar2.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        }

        View infoBar1 = infoView.findViewById(R.id.info_bar1);
        View infoBar2 = infoView.findViewById(R.id.info_bar2);
        TextView infoTextView = (TextView)infoView.findViewById(R.id.info);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (infoBar1 != null)
            infoBar1.setVisibility(View.VISIBLE);
          if (infoBar2 != null)
            infoBar2.setVisibility(View.VISIBLE);
          if (infoTextView != null)
          {
            infoTextView.setText(trackInfoDescription);
            infoTextView.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)infoView.findViewById(R.id.trackInfoScroll);
            if (localScrollView != null)
            {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (infoBar1 != null)
            infoBar1.setVisibility(View.GONE);
          if (infoBar2 != null)
            infoBar2.setVisibility(View.GONE);
          if (infoTextView != null)
            infoTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // For dialog 3 the lookup depends on the item. Streams use TrackInfoLoadTask only for a uri
      // that isNewHtml accepts, and otherwise open the dialog at once with an empty result. Assets
      // are read through an AssetFileDescriptor, and everything else goes to HtmlLoadTask. Every
      // task reports back through showTrackInfo.
      final AudioItem localAudioItem = trackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.trackType.isStream())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            trackInfoItem = localAudioItem;
            TrackInfoTask.Listener localHtmlListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfoLoaded(LoadResult paramLoadResult)
              {
                showTrackInfo(localAudioItem, paramLoadResult);
              }
            };
            TrackInfoLoadTask localHtmlLoadTask = new TrackInfoLoadTask(localHtmlListener);
            trackInfoTask = localHtmlLoadTask;
            localHtmlLoadTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, LoadResult.empty());
          return;
        }
        trackInfoItem = localAudioItem;
        TrackInfoTask.Listener localListener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfoLoaded(LoadResult paramLoadResult)
          {
            showTrackInfo(localAudioItem, paramLoadResult);
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetDownloadTask localAssetTask = new AssetDownloadTask(localListener);
          trackInfoTask = localAssetTask;
          try
          {
            String fileName = localAudioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
            // folder leaves just the uri.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            // The removal is posted to the handler instead of being done inside onPrepareDialog.
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        HtmlLoadTask localLoadTask = new HtmlLoadTask(localListener);
        trackInfoTask = localLoadTask;
        localLoadTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no item to look up, the loading dialog is closed, deferred the same way.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 come from requestRingtone, and a result of 0 is
    // PackageManager.PERMISSION_GRANTED. Codes 1, 2 and 3 become types 1, 2 and 4. The pending
    // values are cleared whatever the outcome.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only manager-built playlists are refreshed on return. An EXPANDED status triggers a fresh
    // expansion, and a SAVED one a reload with a one-day maximum age (24 × 60 × 60 × 1000 =
    // 86400000 ms).
    if (playlistExpandable)
    {
      AdBannerHelper.reset();
      PlaylistStatus localPlaylistStatus = Radio13813_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
      {
        long l = 86400000L;
        loadPlaylist(l);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // configRetained stays true from a configuration-change retain until the next onPause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The key names must match those read in onCreate exactly, including "LastBad7Html". The
    // scroll offset is refreshed from the live dialog only while it is showing; otherwise no
    // offset is saved and onCreate falls back to 0.
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (infoView != null))
    {
      View localView = infoView.findViewById(R.id.trackInfoScroll);
      if (localView != null)
      {
        infoScrollY = localView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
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
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and the player-type extra. It is skipped when a connection
    // exists or is pending, so one start binds at most once.
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      String action = "com.mivorio.dev241078.app226431.audio.action.START";

      Intent localIntent = new Intent(action, null, this, AudioService.class);

      localIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
      bindService(localIntent, audioServiceConnection, 1);
    }

    // Each receiver is created and registered only when absent, and onStop unregisters it and sets
    // it to null, so it is registered at most once while the activity is started.
    if (audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcaster.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcaster.registerReceiver(setRingtoneReceiver, localIntentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager." + "broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcaster.registerReceiver(playlistManagerReceiver, localIntentFilter);
      }
    }
    // Refreshes in case the service changed state while the activity was stopped.
    refreshPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves a manager-built playlist unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Radio13813_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcaster.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcaster.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcaster.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are cleared so they are looked up again after a restart; the Stopped state
    // handler finds seekBar again on first use.
    nowPlayingView = null;
    seekBar = null;
    stopProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 means no toolbar backgroundColor was extracted, so the background is left unchanged. The second
    // value is passed on to applyTheme, where -1 selects the theme-derived backgroundColor.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.title_bar);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(toolbarColor);
    }
    applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.podcast_activity_with_ad);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts: load, not loaded, expand, save and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean bool = false;
        // Checked before the playlist is replaced: the service may take the new list when it has
        // none or still holds one matching the old list.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
          bool = true;
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder localPlayOrder = getPlayOrder();
        Playlist localPlaylist = Radio13813_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          // Repeat mode is always reset to OFF on load, while play order comes from getPlayOrder.
          playlist.repeatMode = localRepeatMode;
          playlist.playOrder = localPlayOrder;
          syncServicePlaylist(playlist);
          refreshList();
          // The loaded playlist, now carrying the reset repeat mode and chosen play order, is
          // saved straight back through the manager.
          savePlaylist();
          if (bool)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlayerUi();
          // Resumes blinking when the list is loaded onto a paused service.
          if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)
              && (blinker != null))
            blinker.start();
        }
        return;
      }
      // If no saved playlist could be loaded, it falls back to expanding from resources.
      if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // The expand request already asked for saving (SAVE_AFTER_EXPANDING), so unlike loading no
      // save is sent; the progress indicator stops even when no playlist was produced.
      if ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean bool = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
          bool = true;
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder localPlayOrder = getPlayOrder();
        Playlist localPlaylist = Radio13813_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playOrder = localPlayOrder;
          syncServicePlaylist(playlist);
          refreshList();
          if (bool)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopProgress();
        return;
      }
      // Only ERROR broadcasts carry a status to inspect, and valueOf throws for an unknown status
      // name. Of the statuses, only ERROR_EXPANDING has an effect: it stops the progress
      // indicator.
      if ((!"com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev241078.app226431.Radio13813.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopProgress();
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
   * Reacts to AudioService broadcasts, but only while this playlist is the service's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);
        // valueOf throws for an unknown state name, and for a missing one with
        // NullPointerException.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the stop button at once, stops the blinking and resets the position.
        case Preparing:
          if (audioService != null)
            setNowPlayingText(audioService.getNowPlayingText());
          updatePlayButtons(true);
          if ((blinker != null) && (positionView != null))
          {
            blinker.stop();
            positionView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setPositionText("0:00");
          break;
        case Stopped:
          if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null)
            seekBar.setProgress(0);
          setPositionText("0:00");
          updatePlayButtons(false);
          if ((blinker != null) && (positionView != null))
          {
            blinker.stop();
            positionView.setVisibility(View.VISIBLE);
          }
          // After a stop the status is blanked, unless it shows the no-selection placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_selection))))
            setNowPlayingText("");
          break;
        case Playing:
          refreshPlayerUi();
          updatePlayButtons(true);
          if ((blinker != null) && (positionView != null))
          {
            blinker.stop();
            positionView.setVisibility(View.VISIBLE);
          }
          break;
        // Paused shows the play button and blinks the position text.
        case Paused:
          updatePlayButtons(false);
          if (blinker != null)
            blinker.start();
          break;
        default:
          break;
        }
        // Redraws the rows so each track's play state is current.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int n = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
          seekBar.setProgress(n);
          setPositionText(TimeFormatter.format(n));
          return;
        }
        int k = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
        setPositionText(TimeFormatter.format(k));
        return;
      }
      if ("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
        // Empty text is replaced with the no-selection string. Non-empty text is blanked when the
        // service is stopped and the status is not already that placeholder.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_selection))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = getString(R.string.no_selection);
        }
        setNowPlayingText(nowPlaying);
        return;
      }
      // ERROR broadcasts put their message, when there is one, in the status line.
      if ((!"com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setNowPlayingText(errorMessage);
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the cached files and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity whose playlist and services are read; it must be set before execute.
     */
    Radio13813 radio;

    /**
     * Loops over the playlist and corrects each track's cache entry against storage and, when a
     * service exists, against the player. It returns whether any entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist localPlaylist = radio.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (radio.audioCacheService != null))
      {
        boolean storageReady = NetworkState.isStorageReadable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (radio.audioService != null)
        {
          boolean active = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          AudioItem currentItem = active ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = radio.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = radio.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (radio.audioCacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = radio.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  // Flagged as cached but storage is unreadable or the file is gone, so the flag
                  // is cleared.
                  if (!(storageReady && radio.isCacheFilePresent(localCacheItem.fileName)))
                  {
                    radio.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // Marked DOWNLOADED but not flagged: it is flagged as cached when the file
                  // exists, and otherwise reset to NONE.
                  if (storageReady && radio.isCacheFilePresent(localCacheItem.fileName))
                    radio.audioCacheService.setCached(uri, true);
                  else
                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // A queued item starts downloading only when downloads are allowed and it is
                // downloadable and not a stream. A PLAYING or STREAMING mark on any track other
                // than the active current one becomes STOPPED.
                if ((downloadAllowed) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isStream()))
                    radio.audioCacheService.downloadFile(localAudioItem.uri);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!active) || (!isCurrent)))
                {
                  radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The active current track mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED when paused, and unchanged otherwise.
              if ((active) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (radio.audioService.isPlaying())
                {
                  if (radio.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!radio.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                radio.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the storage and file checks run.
          int count = radio.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = radio.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (radio.audioCacheService.isDownloaded(uri))
              {
                CacheItem localCacheItem = radio.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  if (storageReady && radio.isCacheFilePresent(localCacheItem.fileName))
                    continue;
                  radio.audioCacheService.setCached(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageReady && radio.isCacheFilePresent(localCacheItem.fileName))
                    radio.audioCacheService.setCached(uri, true);
                  else
                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (radio.playlist != null)
      {
        AudioCacheService localAudioCacheService = radio.audioCacheService;
      }
      // onPostExecute uses the Boolean to decide whether to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Redraws only when the task was not cancelled, something changed and the list exists.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (radio.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = radio.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
