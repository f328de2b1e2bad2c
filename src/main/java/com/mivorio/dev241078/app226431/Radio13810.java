/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, starts and steers
 * playback in AudioService, and mirrors that service's state back into the player bar and the
 * list. Playlists come from Radio13810_PlaylistManager, which the activity starts with LOAD,
 * EXPAND or SAVE intents and which answers with local broadcasts handled by
 * PlaylistManagerReceiver, the playlist itself passing through the manager's static
 * current-playlist slot. The playlist field is shared with the bound service: adoptPlaylist and
 * onServiceConnected keep both on the same object and current index, and most controls act only
 * when isPlayingPlaylist holds. Binding and receiver registration happen in onStart and are undone
 * in onStop, so service callbacks and broadcasts only reach a started activity. Context menu
 * actions cover track info dialogs, ringtone, notification and alarm assignment behind a
 * settings-then-storage permission chain, and cache downloads.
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
 * Acts as the click listener for its own player buttons and, through refreshPlaylistView, as both
 * the track click and the context menu listener of the PlaylistAdapter it creates.
 */
public class Radio13810 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener{

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
		}
	}
	
	/**
	 * Registered on the local broadcast manager in onStart for the state, position, now-playing
	 * text, track and error actions, and unregistered in onStop; it turns those broadcasts into
	 * player bar updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this screen's playlist, so
			// playback of another playlist never rewrites this screen's labels or buttons.
			if(!isPlayingPlaylist())
				return;
			
			if("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED".equals(action)){
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is missing or names no PlaybackState constant, so
				// the service must send exactly a constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state){
				// A new track is starting: the bar and label go back to 0 and 0:00, the controls
				// switch to their playing layout, and any pause blinking stops with the time view
				// forced visible, since a blink may have left it hidden.
				case Preparing:
					if(audioService != null)
						setNowPlayingText(audioService.getNowPlayingText());
					updatePlayButtons(true);
					if(blinker != null && timeView != null){
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if(seekBar != null)
						seekBar.setProgress(0);
					setTimeLabel("0:00");
					break;
				// updatePlayerUi also starts the one-second progress loop when the service reports
				// that it is playing.
				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					if(blinker != null && timeView != null){
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				// Pausing starts the blinker, which toggles the time view on each tick so the
				// frozen time flashes until another state stops it.
				case Paused:
					updatePlayButtons(false);
					if(blinker != null)
						blinker.start();
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekBar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setTimeLabel("0:00");
					updatePlayButtons(false);
					if(blinker != null && timeView != null){
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The label is blanked on stop unless it shows the no-connection message,
					// which is kept so the user still sees why playback ended.
					if(statusText != null && !statusText.equals(getString(R.string.no_connection)))
						setNowPlayingText("");
					break;	
				default:
					break;
				}

				// Rows are redrawn after every state change so per-track indicators follow the
				// service; recyclerView is set in onCreate and is assumed present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}else if("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED".equals(action)){
				// The position extra defaults to 0 and is in the unit TimeFormatter.format
				// expects; without a seek bar only the label moves.
				if(seekBar != null){
					int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeLabel(TimeFormatter.format(position));
				}else{
					int position = intent.getIntExtra("com.mivorio.dev241078.app226431.extra.SEEK_POSITION", 0);
					setTimeLabel(TimeFormatter.format(position));
				}
			}else if("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String newText = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.NOW_PLAYING_TEXT");
				
				// Missing or empty text shows the no-connection message. Non-empty text that
				// arrives while the service is stopped is blanked, except when the label currently
				// shows no-connection, in which case the new text replaces it.
				if(newText == null || newText.length() == 0){
					newText = getString(R.string.no_connection);
				}else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped){
					if(statusText != null && !statusText.equals(getString(R.string.no_connection)))
						newText = "";
				}
				
				setNowPlayingText(newText);
			}else if("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED".equals(action)){
			}else if("com.mivorio.dev241078.app226431.broadcast.ERROR".equals(action)){
				// A null message leaves the label as it was.
				String message = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");			
				if(message != null)
					setNowPlayingText(message);
			}
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records for every playlist track with
	 * the files on disk and with what the service is playing; its Boolean result tells
	 * onPostExecute whether to redraw the list. The activity field must be assigned before
	 * execute, since doInBackground dereferences it straight away.
	 */
	final class CacheSyncTask extends AsyncTask{
		Radio13810 activity;
		@Override
		protected final Object doInBackground(Object[] params){
			boolean needsAdapterUpdate = false;
			// With no playlist or no bound cache service nothing is checked and false is returned.
			if(activity.playlist == null || activity.audioCacheService == null){
				if(activity.playlist != null){
					AudioCacheService cacheService = activity.audioCacheService;
					// Cache service not bound yet
				}
			}else{
				// Both flags are read once, so the whole pass works from one snapshot even if they
				// change while the loop runs.
				final boolean isNetworkAvailable = NetworkState.isStorageReadable();
				final boolean autoDownload = NetworkState.isDownloadAllowed();
				final boolean isCurrentPlaylist;				
				
				if(activity.audioService != null){
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, so no track in this one matches it.
					isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistCount = activity.playlist.size();
					
					// isCancelled is checked before each track, so cancel(true) in onStop ends the
					// pass between tracks rather than after the last one.
					for(int trackIndex = 0; trackIndex < playlistCount && !isCancelled(); trackIndex++){
						AudioItem currentTrack = activity.playlist.getItem(trackIndex);
						if(currentTrack != null){
							String currentTrackLocation = currentTrack.uri;
							final boolean isCurrentTrack = currentTrack.isSameAs(currentItem);
							
							if(activity.audioCacheService.isDownloaded(currentTrackLocation)){
								CacheItem currentItemCacheInfo = activity.audioCacheService.getItem(currentTrackLocation);
								// A track flagged cached whose file can't be found loses the flag.
								// The file only counts as found when the storage flag read above
								// is true, so with that flag false every cached flag met here is
								// cleared.
								if(currentItemCacheInfo.cached){
									boolean fileExistsInCache = false;
									if(isNetworkAvailable){
										if(activity.audioCacheService != null && currentItemCacheInfo.fileName != null &&
											currentItemCacheInfo.fileName.length() > 0){
											String cacheFileName = activity.audioCacheService.cachePath(currentItemCacheInfo.fileName);
											File trackFile = new File(cacheFileName);
											if(trackFile.exists())
												fileExistsInCache = true;
										}
									}
									
									if(!fileExistsInCache){
										activity.audioCacheService.setCached(currentTrackLocation, false);
										needsAdapterUpdate = true;
									}
								}else if(currentItemCacheInfo.state == CacheItem.CacheState.DOWNLOADED){
									boolean fileExistsInCache = false;
									if(isNetworkAvailable){
										if(activity.audioCacheService != null && currentItemCacheInfo.fileName != null &&
											currentItemCacheInfo.fileName.length() > 0){
											String cacheFileName = activity.audioCacheService.cachePath(currentItemCacheInfo.fileName);
											File trackFile = new File(cacheFileName);
											if(trackFile.exists())
												fileExistsInCache = true;
										}
									}
									
									if(fileExistsInCache)
										activity.audioCacheService.setCached(currentTrackLocation, true);
									else
										activity.audioCacheService.setStatus(currentTrackLocation, CacheItem.CacheState.NONE);
									needsAdapterUpdate = true;
								}
								
								CacheItem.CacheState trackCacheState = currentItemCacheInfo.state;
								// QUEUED tracks start downloading only when auto download is
								// allowed and the track is downloadable and not a stream. A
								// PLAYING or STREAMING status on any track other than the
								// service's current one is stale and becomes STOPPED.
								if(autoDownload && trackCacheState == CacheItem.CacheState.QUEUED){
									boolean isDownloadable = currentTrack.isDownloadable();
									if(isDownloadable && !currentTrack.trackType.isStream())
										activity.audioCacheService.downloadFile(currentTrack.uri);
								}else if((trackCacheState == CacheItem.CacheState.PLAYING || trackCacheState == CacheItem.CacheState.STREAMING)&&
										(!isCurrentPlaylist || !isCurrentTrack)){
									activity.audioCacheService.setStatus(currentTrackLocation, CacheItem.CacheState.STOPPED);
									needsAdapterUpdate = true;
								}
							}
							
							// The service's current track takes its live status: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped current track
							// keeps whatever status it had.
							if(isCurrentPlaylist && isCurrentTrack){
								if(activity.audioService.isPlaying()){
									final CacheItem.CacheState newState;
									if(activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
									
									activity.audioCacheService.setStatus(currentTrackLocation, newState);
									needsAdapterUpdate = true;
								}else if(activity.audioService.isPaused()){
									activity.audioCacheService.setStatus(currentTrackLocation, CacheItem.CacheState.PAUSED);
									needsAdapterUpdate = true;
								}
							}
						}
					}
				}else{
					// With no audio service no track can be current, so only the disk checks run
					// and queued or playing statuses are left alone.
					isCurrentPlaylist = false; // No audio service bound
					final int playlistCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < playlistCount && !isCancelled(); trackIndex++){
						AudioItem currentTrack = activity.playlist.getItem(trackIndex);
						if(currentTrack != null){
							String currentTrackLocation = currentTrack.uri;
							
							if(activity.audioCacheService.isDownloaded(currentTrackLocation)){
								CacheItem currentItemCacheInfo = activity.audioCacheService.getItem(currentTrackLocation);
								if(currentItemCacheInfo.cached){
									boolean fileExistsInCache = false;
									if(isNetworkAvailable){
										if(activity.audioCacheService != null && currentItemCacheInfo.fileName != null &&
											currentItemCacheInfo.fileName.length() > 0){
											String cacheFileName = activity.audioCacheService.cachePath(currentItemCacheInfo.fileName);
											File trackFile = new File(cacheFileName);
											if(trackFile.exists())
												fileExistsInCache = true;
										}
									}
									
									if(!fileExistsInCache){
										activity.audioCacheService.setCached(currentTrackLocation, false);
										needsAdapterUpdate = true;
									}
								}else if(currentItemCacheInfo.state == CacheItem.CacheState.DOWNLOADED){
									boolean fileExistsInCache = false;
									if(isNetworkAvailable){
										if(activity.audioCacheService != null && currentItemCacheInfo.fileName != null &&
											currentItemCacheInfo.fileName.length() > 0){
											String cacheFileName = activity.audioCacheService.cachePath(currentItemCacheInfo.fileName);
											File trackFile = new File(cacheFileName);
											if(trackFile.exists())
												fileExistsInCache = true;
										}
									}
									
									if(fileExistsInCache)
										activity.audioCacheService.setCached(currentTrackLocation, true);
									else
										activity.audioCacheService.setStatus(currentTrackLocation, CacheItem.CacheState.NONE);
									needsAdapterUpdate = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed because AsyncTask is used raw; onPostExecute unboxes it again.
			return new Boolean(needsAdapterUpdate);
		}
		
		@Override
		protected final void onCancelled(){}
		
		/**
		 * Runs on the UI thread after the pass; the adapter is only notified when the pass changed
		 * something and the task wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result){
			Boolean needsUpdateObj = (Boolean)result;
			boolean needsUpdate = needsUpdateObj;
			if(!isCancelled() && needsUpdate && activity.recyclerView != null){
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Handles the results the playlist manager service broadcasts. The playlist itself is not in
	 * the intent; it is fetched from Radio13810_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		
		public PlaylistManagerReceiver(){
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Worked out before the playlist field is replaced, by comparing the service's
				// playlist with the old one; a service with no playlist also counts, so it will be
				// handed the new one.
				boolean isPlayingThisPlaylist = false;
				if(audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThisPlaylist = true;
				
				// Every load resets repeat mode to OFF, while play order comes from
				// getPlaylistMode, so a stored shuffle choice survives reloads.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio13810_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null){
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					// adoptPlaylist carries the service's current index and state over to the new
					// object first, so the view built next shows the right track; the playlist is
					// then saved back through the manager.
					adoptPlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();

					if(isPlayingThisPlaylist){
						audioService.setPlaylist(playlist);
						// 3 is the same player type that every PLAYER_TYPE extra sent from this
						// class carries.
						audioService.playerType = 3;
					}
					
					updatePlayerUi();

					// A restore into a paused service restarts the blinking time, as
					// onServiceConnected does.
					if(audioService != null && isPlayingPlaylist()){
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused && blinker != null)
							blinker.start();
					}
				}
			}else if("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// Didn't find a cached copy of the playlist, so expand one
				expandPlaylist();
			}else if("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Same hand-over as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asks the service to save after expanding. The spinner is hidden even
				// when no playlist came back.
				boolean isPlayingThisPlaylist = false;
				if(audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThisPlaylist = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio13810_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null){
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					
					if(isPlayingThisPlaylist){
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}else if("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			}else if("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.ERROR".equals(action)){
				// Only expansion errors affect the screen, by ending the refresh spinner that
				// expandPlaylist started; load and save errors are ignored. valueOf throws on a
				// status name that matches no PlaylistStatus constant.
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS");
				if(stateStr != null){
					PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
					switch(state){
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET".equals(action)){
			}else if("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}
	
	private static boolean enabled = true;
	/**
	 * One checker shared by all instances, created once when the class loads and used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper;
	static{
		activityHelper = new MivorioActivity.ParentChecker();
	}
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult. Storage permission
	 * requests use the ringtone type 1 to 3 as their code instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private int toolbarColor;
	/**
	 * Last text passed to setNowPlayingText; saved with the instance state and compared with the
	 * no-connection message to decide whether a stop may blank the label.
	 */
	private String statusText;
	/**
	 * Set when the player binding connects and cleared only in onDestroy, so it can outlive an
	 * unbind in onStop; callers null-check it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheLoader;
	private CacheSyncTask loadTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View infoView;
	/**
	 * Track info dialog contents, filled by showTrackInfo and carried through onSaveInstanceState
	 * and onCreate so a recreated dialog shows the same text and scroll position.
	 */
	int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows; saved as a parcelable so
	 * the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task in flight, cancelled when its progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means no theme colour yet; onCreate replaces it with ThemeHelper's default.
	 */
	int themeColor = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position held while a
	 * permission dialog or the settings screen is open; -1 means nothing pending, and every
	 * outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean configChanging;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private int accentColor = 0xdfffffff;
	private int accentTint = 0xdfffffff;;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * Uri of the last stream whose info lookup came back empty, so hasNewHtml skips fetching it
	 * again; volatile so a write from a task callback thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * bindRequested stops onStart from binding again while a bind is still pending; onStop resets
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection(){
		public final void onServiceConnected(ComponentName className, IBinder service){
			// The binder exposes the service through serviceRef; the null checks that follow cover
			// a reference that yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			
			if(audioService != null && isPlayingPlaylist()){
				AudioService.PlaybackState state = audioService.getState();
				if(state == AudioService.PlaybackState.Paused && blinker != null)
					blinker.start();
			}

			// A service with no or an empty playlist takes this one. If it already holds the same
			// playlist, the activity switches to the service's object and gives it to the adapter,
			// so both sides share one current index. A different non-empty playlist in the service
			// is left alone.
			if(playlist != null && audioService != null){
				Playlist iPlaylist = audioService.getPlaylist();
				if(iPlaylist == null || iPlaylist.size() == 0){
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}else if(playlist.isSameAs(iPlaylist)){
					playlist = iPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(iPlaylist);
				}
				
				// A track requested by the launch intent is played once the service exists and
				// then cleared, so a later reconnect does not replay it; otherwise autoPlayPending
				// plays the first track.
				if(autoPlayTrack >= 0){
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}else if(autoPlayPending){
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		// Only the flag changes; audioService keeps its last value until onDestroy.
		public final void onServiceDisconnected(ComponentName className){
			serviceBound = false;
		}
	};
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	private ServiceConnection cacheConnection = new ServiceConnection(){
		// Points the cache service at the common cache file and then merges this screen's own file
		// into it, in that order, before any other call on the service.
		public final void onServiceConnected(ComponentName className, IBinder service){
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio13810_cache.dat");
		}
		
		public final void onServiceDisconnected(ComponentName className){
			// cacheLoader is dropped together with the binding.
			cacheBound = false;
			cacheLoader = null;
		}
	};
	private boolean autoPlayPending;
	private boolean blinkState = false;
	/**
	 * Each tick flips the time view between visible and invisible, with blinkState recording which
	 * comes next. Every caller that stops the blinker also sets the view visible, since it may
	 * stop on an invisible tick.
	 */
	private BlinkController blinker = new BlinkController(new Runnable(){
		@Override
		public final void run(){
			if(timeView != null){
				if(blinkState){
					timeView.setVisibility(View.VISIBLE);
				}else{
					timeView.setVisibility(View.INVISIBLE);
				}
				
				blinkState = !blinkState;
			}
		}
	});
	private Playlist playlist;
	
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancel, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	/**
	 * needRefreshAction keeps the refresh item in the menu; refreshPending records a spinner asked
	 * for before the menu existed, shown once onCreateOptionsMenu runs; expandable marks a
	 * playlist built from the dynamic resource arrays.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean expandable;

	/**
	 * Builds the share text for one track. With title Song, album A and year 1999 it gives "Song
	 * (A, 1999)"; with only an artist B it gives "Song (B)". A track with a link gets a space and
	 * its uri appended; a track without a title falls back to its uri. The result is passed
	 * through the share_playing_text format string.
	 */
	private String formatTrackTitle(AudioItem item){
		String trackName = "";
		if(item != null){
			String title = item.title;
			if(title != null && title.length() > 0){
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasAlbum || hasArtist || hasYear){
					trackName += title + " (";
					if(hasAlbum){
						trackName += album;
						if(hasArtist){
							trackName += ", " + artist;
						}
						
						if(hasYear)
							trackName += ", " + year;
					}else if(hasArtist){
						trackName += artist;
						if(hasYear)
							trackName += ", " + year;
					}else if(hasYear){
						trackName += year;
					}
					trackName += ")";
				}else{
					trackName = title;
				}
				
				boolean sharesUri = item.hasLink();
				if(sharesUri){
					if(trackName.length() > 0)
						trackName += " ";
					
					trackName += item.uri;
				}
			}else{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					trackName = item.uri;
			}
		}
		
		return getString(R.string.share_playing_text, trackName);
	}
	
	private void recordWithPermission(int type, int trackIndex){
		// Stored first, so the dialog listener and onRequestPermissionsResult can finish the job
		// later with the same values.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		
		int activityPermission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission the request code is the ringtone type itself, which
		// onRequestPermissionsResult maps back to a RingtoneManager type.
		if(activityPermission != PackageManager.PERMISSION_GRANTED){
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			// When the system asks for a rationale, a confirm dialog comes first: OK requests the
			// permission with pendingRingtoneType as the code, and Cancel, any other button or a
			// dismiss clears the pending values.
			if(showRationale){
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which){
						switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio13810.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog){
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.permission_needed),
					listener, onCancelListener);  
			}else{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}else{
			// Permission already granted: types 1, 2 and 3 map to RINGTONE, NOTIFICATION and
			// ALARM; any other type does nothing but still clears the pending values.
			switch(type){
			case 1:
				saveToRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				saveToRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				saveToRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the manager service for the saved JSON copy, no older than maxAgeInMilliseconds; the
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds){
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.LOAD",
				null, this, Radio13810_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13810_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final LoadResult result){
		// Clearing the task and item first marks the fetch as finished, so the progress dialog's
		// cancel listener has nothing left to cancel.
		currentTask = null;
		pendingItem = null;
		
		if(handler != null){
			// Posted to the main-thread handler, since this is reached from task callbacks that
			// may run elsewhere.
			handler.post(new Runnable(){
				@Override
				public void run(){
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcastInfo = "";
					// The empty result is compared by reference with LoadResult.empty(). With a
					// song title the heading becomes the track title, a blank line and the song
					// title; the stream block is five lines, each a string resource filled from
					// fields of the result.
					if(result != null && result != LoadResult.empty()){
						final String eol = System.getProperty("line.separator");
						if(result.getSongTitle().length() > 0)
							infoTitle = item.title + eol + eol + result.getSongTitle();
						else
							infoTitle = item.title;
						
						final String streamStatus = getString(result.streamStatus != 0 ? R.string.stream_status_online :
							R.string.stream_status_offline);
						final String bitrate =
							getString(R.string.current_bitrate, result.currentListeners, result.uniqueListeners);
						final String maximumListeners =
							getString(R.string.maximum_listeners, result.peakListeners);
						final String uniqueListeners =
							getString(R.string.unique_listeners, result.maxListeners);
						final String genre = getString(R.string.genre_list, result.bitrate);
						
						shoutcastInfo =	streamStatus + eol + bitrate + eol + maximumListeners + eol + uniqueListeners + eol + genre;
					}else{
						infoTitle = item.title;
					}
					// Artist, album and year are cleared, so onPrepareDialog hides the rows a
					// previous dialog may have filled.
					infoShoutcast = shoutcastInfo;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the order on both the activity's playlist and the service's, which may be the same
	 * object, then stores its name so getPlaylistMode returns it on later loads. commit writes
	 * synchronously. A null or empty message, as the menu passes, shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlayOrder newMode, String message){
		if(playlist != null)
			playlist.playOrder = newMode;
		
		Playlist iPlaylist = null;
		if(audioService != null)
			iPlaylist = audioService.getPlaylist();
		
		if(iPlaylist != null)
			iPlaylist.playOrder = newMode;

		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Goes through the service's setRepeatMode before touching the local field, and stores the
	 * mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message){
		if(audioService != null)
			audioService.setRepeatMode(newMode);

		if(playlist != null)
			playlist.repeatMode = newMode;
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * False for null and for the uri that last failed: once lastBadHtml holds a uri, asking for
	 * that uri gives false and onPrepareDialog shows the empty info without fetching.
	 */
	private boolean hasNewHtml(String sourceUrl){return sourceUrl != null && !sourceUrl.equals(lastBadHtml);}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener){
    	// One listener serves both OK and Cancel and tells them apart by the which argument;
    	// dismissing by back or an outside touch goes to the cancel listener instead.
    	new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, onClickListener)
        	.setNegativeButton(android.R.string.cancel, onClickListener)
        	.setOnCancelListener(onCancelListener)
        	.create().show();
    }
	
	private void updatePlayButtons(boolean isPlaying){
		// While the service plays this playlist the play button is hidden and the previous button
		// shown; in every other case it is the reverse. Buttons are looked up on first use.
		boolean validPlaylist = isPlaying && isPlayingPlaylist();
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.playButton);
		}
		if(playButton != null){
			if(validPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(previousButton == null){
			previousButton = (ImageButton)findViewById(R.id.previousButton);
		}
		if(previousButton != null){
			if(validPlaylist)
				previousButton.setVisibility(View.VISIBLE);
			else
				previousButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needed from API 23, where changing system sounds requires the write-settings grant. OK opens
	 * that settings page for this package; the result returns to onActivityResult, which retries
	 * with the pending type and index.
	 */
	private void showWriteSettingsDialog(int type, int feedIndex){
		pendingRingtoneType = type;
		pendingTrackIndex = feedIndex;
			
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app226431"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface dialog){
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.ringtone_settings_permission_needed), listener, onCancelListener);
	}

	// Keeps the playlist position and state in sync with the one held by the audio service
	private void adoptPlaylist(Playlist newPlaylist){
		// Example: the service's playlist reports index -1 while the service plays an item that
		// sits at 2 in the new list; indexOf, or indexOfUri failing that, finds 2 and the new
		// playlist moves there. When the service's index does match its current item, that index
		// is reused as it is.
		if(audioService != null && newPlaylist != null){
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null){
				Playlist.ensureInitialized();
				// Compared with the activity's field, which callers set to newPlaylist just
				// before. When the service already holds that object only the player state is
				// copied.
				if(!servicePlaylist.equals((Object)playlist)){
					// A different playlist in the service is left playing, and the new one is not
					// handed over.
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())){
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null){
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}else{
							trackIndex = -1;
						}
					}
					
					// An index that was not found (-1) is rejected by isValidIndex, leaving the
					// new playlist's own index.
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so the service then takes the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces its text rather than creating another toast.
	 */
	private void showToast(String message){
		if(message != null && message.length() > 0){
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means take colorPrimary from the theme; any other value is used as it is. The SRC_IN
	 * filters repaint each icon in the accent colour while keeping its shape.
	 */
	private void applyColorTheme(int newColor){
		if(newColor == -1){
			int primaryAttr = ThemeAttributes.resolveAttribute(this,
					R.attr.colorPrimary);
			if(primaryAttr != 0){
				accentColor = ThemeAttributes.getColor(this,
					primaryAttr);
			}
		}else{
			accentColor = newColor;
		}
		
		accentTint = accentColor;
		// accentTint mixes the theme's primary colour with the accent, falling back to the accent
		// alone when the attribute can't be resolved.
		int accentAttr = ThemeAttributes.resolveAttribute(this,
				R.attr.colorPrimary);
		if(accentAttr != 0){
			accentTint = ThemeAttributes.blend(ThemeAttributes.getColor(this,
				accentAttr), accentColor);
		}
		
		final ImageView playButton = (ImageView)findViewById(R.id.playButton);
		if(playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView previousButton = (ImageView)findViewById(R.id.previousButton);
		if(previousButton != null)
			previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		final TextView titleDisplay = (TextView)findViewById(R.id.titleDisplay);
		if(titleDisplay != null)
			titleDisplay.setTextColor(accentColor);
		
		final TextView timeDisplay = (TextView)findViewById(R.id.timeDisplay);
		if(timeDisplay != null)
			timeDisplay.setTextColor(accentColor);
		
				
		final ImageView nextButton = (ImageView)findViewById(R.id.nextButton);
		if(nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a stream, and a
	 * phone for the ringtone type; the first failure shows a toast and stops. Only then is
	 * SetRingtoneService started with the item, its folder and the type. ringtoneType must be one
	 * of the three RingtoneManager types, since getRingtoneTypeName throws otherwise.
	 */
	private void saveToRingtone(int feedIndex, int ringtoneType){
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			if(playlist != null){
				AudioItem feedItem = null;
				if(playlist.isValidIndex(feedIndex))
					feedItem = playlist.getItem(feedIndex);
				
				if(feedItem != null){
					if(feedItem.trackType.isStream()){
						Toast.makeText(this, getString(R.string.cannot_set_ringtone_streaming,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}else{
						if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
							Toast.makeText(this,
								R.string.cannot_set_ringtone_no_phone, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", feedItem);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}else{
					Toast.makeText(this, R.string.cannot_set_ringtone_no_file,
						Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.cannot_set_ringtone_no_sdcard,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeLabel(String text){
		if(timeView == null)
			timeView = (TextView)findViewById(R.id.timeDisplay);
		if(timeView != null)
			timeView.setText(text);
	}
	
	/**
	 * The item comes from the adapter at the same position as the playlist index, so adapter and
	 * playlist must list tracks in the same order; recyclerView must already exist.
	 */
	private void playTrack(int position){
		if(playlist != null)
			playlist.setCurrentIndex(position);
		
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(item != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			
			// The play intent carries the index; if the service isn't bound yet the same intent is
			// used to bind, and onServiceConnected then refreshes the bar.
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing titleView makes the next updatePlayerUi fetch the service's now-playing
			// text again, which it only does while this view is unset.
			titleView = null;
	
			if(!serviceBound){
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}else{
				updatePlayerUi();
			}
		}
	}
	
	private void setNowPlayingText(String text){
		// Stored even when no view is found, so onSaveInstanceState still keeps it.
		statusText = text;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.titleDisplay);
		
		if(titleView != null){
			titleView.setText(text);
		}
	}

	private String getRingtoneTypeName(int ringtoneType){
		int stringId = 0;
		switch(ringtoneType){
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm;
			break;
		// Throws for anything other than the three RingtoneManager types.
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	private static String getEventName(){
		return "Radio".toLowerCase() + "_event";
	}
	
	private void expandPlaylist(){
		
		// Builds an empty shell with the current play order and stores it through
		// setCurrentPlaylist before starting the service; that is the slot getCurrentPlaylist
		// reads when PLAYLIST_EXPANDED arrives. The extras name the four parallel resource arrays,
		// and SAVE_AFTER_EXPANDING keeps the saved JSON up to date. The spinner started here ends
		// on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		final Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio13810_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio13810/radio_playlist_226431_241078_13810";;
    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
    	Radio13810_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID",
			R.array.radio_playlist_dynamic_files);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID",
			R.array.radio_playlist_titles);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.radio_playlist_descriptions);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.radio_playlist_track_types);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13810_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	private void refreshPlaylistView(){
		if(recyclerView == null)
			return;
		
		// The adapter is created once, with this activity as both listeners; later calls only swap
		// its playlist.
		if(recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.playlist_item));
		}else{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restores the scroll position that savePlaybackState stored in this activity's private
		// preferences.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null){
			final int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if(playlist != null && audioService != null){
			// && binds tighter than ||, so a track starts when the service is stopped, or paused
			// on a different playlist; a playing service, or one paused on this playlist, is left
			// alone. autoPlayTrack is cleared either way, and autoPlayPending is cleared whenever
			// one of the two branches ran.
			if(autoPlayTrack >= 0){
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if((audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}else if(autoPlayPending){
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if((audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist))
					playTrack(0);
			}else{
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; scroll position and player state go to getPreferences
	 * instead.
	 */
	private SharedPreferences getPrefs(){
		return getSharedPreferences("com.mivorio.dev241078.app226431.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored order is used first. Without one, the playlist's or the service's order is used,
	 * and SEQUENTIAL is the last fallback.
	 */
	private Playlist.PlayOrder getPlaylistMode(){
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the stored name no longer matches a PlayOrder constant.
		Playlist.PlayOrder playMode = storedMode != null ? Playlist.PlayOrder.valueOf(storedMode) : null;
		if(playMode == null){
			if(playlist != null){
				playMode = playlist.playOrder;
			}else if(audioService != null){
				playMode = audioService.getPlayOrder();
			}else{
				playMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playMode;
	}
	
	/**
	 * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
	 * is fully visible, plus the playlist's player state and current index.
	 */
	private void savePlaybackState(){
		if(layoutManager != null){
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null){
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null){
					prefsEditor.putInt("listIndex", listIndex);
					if(playlist != null){
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingPlaylist(){
		return audioService != null && this.playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having one.
	 */
	private boolean hasTelephony(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		
		return true;
	}
	
	/**
	 * Before the menu exists the request is kept in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress(){
		if(refreshMenuItem != null){
			ActionProgressHelper.showProgress(refreshMenuItem);
			refreshPending = false;
		}else
			refreshPending = true;
	}
	
	private void hideRefreshProgress(){
		if(refreshMenuItem != null){
			ActionProgressHelper.hideProgress(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void updatePlayerUi(){
		// Does nothing unless the service holds this playlist; an inactive service just shows
		// 0:00, and -1 from getPosition means no position, also shown as 0:00.
		if(audioService != null && isPlayingPlaylist()){
			if(audioService.isActive()){
				if(titleView == null)
					setNowPlayingText(audioService.getNowPlayingText());
				
				int currentPosition = audioService.getPosition();
				setTimeLabel(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				
				// While playing, any earlier post is removed before scheduling, so only one
				// one-second update loop runs however often this is called.
				if(audioService.isPlaying() && timeView != null){
					// Post delayed progress update
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}else{
				setTimeLabel("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the bar and label from the service, then reposts itself every 1000 ms only while the
	 * service is still playing, so pausing ends the loop. The branch without a seek bar relies on
	 * timeView, which updatePlayerUi checked before the first post.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run(){
			if(audioService != null){
				if(seekBar != null){
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1){
						seekBar.setProgress(currentPosition);
						setTimeLabel(TimeFormatter.format(currentPosition));
					}else{
						seekBar.setProgress(currentPosition);
						setTimeLabel("0:00");
					}
					
					if(audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}else{
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1){
						setTimeLabel(TimeFormatter.format(currentPosition));
					}else{
						setTimeLabel("0:00");
					}
					
					if(audioService.isPlaying())
						timeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The playlist goes through setCurrentPlaylist rather than the intent; only the file name is
	 * sent as an extra.
	 */
	private void savePlaylistFile(){
		Intent intent = new Intent("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.SAVE",
				null, this, Radio13810_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME", "Radio13810_playlist.json");
		Radio13810_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onTrackClick(int position){
		// Negative positions are ignored.
		if(position < 0)
			return;
		
		playTrack(position);		
		
		getEventName();
		getActivityTitleForAnalytics();
	}	

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position){
		// The group id encodes the action and the item id the track position;
		// onContextItemSelected reads both back. Info is offered only for a real item, ringtone
		// only on a phone, and the rest per feature flag.
		if(playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem feedItem = playlist.getItem(position);
		if (feedItem != null) {
			menu.setHeaderTitle(feedItem.title);
			menu.add(6, position, 0/* order */, R.string.getinfo);
		} else {
			menu.setHeaderTitle(R.string.track_title_unknown);
		}
		
		if(ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0/* order */, R.string.set_ringtone);
		if(notificationEnabled)
			menu.add(2, position, 0/* order */, R.string.set_notification);
		if(alarmEnabled)
			menu.add(3, position, 0/* order */, R.string.set_alarm);
		if(shareEnabled)
			menu.add(4, position, 0/* order */, R.string.sharemenuitem);
	}

	@Override
	protected String getActivityTitleForAnalytics(){return getString(R.string.demo_activity_title);}
	
	@Override
	protected String getActivityTypeForAnalytics(){return "Radio";}
	
	@Override
	protected boolean getHandleCustomWindowColor(){return false;}
	
	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.parents);
	}
	
	@Override
	protected boolean isDetailActivity(){return false;}
	
	@Override
	protected boolean isParentReachable(){return activityHelper.isReachable(this, "material");}
	
	@Override
	protected boolean isToolbarEnabled(){return true;}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Back from the write-settings screen: with the grant, the pending request is retried,
		// which may still ask for storage permission; without it the request is dropped.
		switch(requestCode){
		case REQUEST_WRITE_SETTINGS:
			if(canWriteSettings()){
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					recordWithPermission(pendingRingtoneType, pendingTrackIndex);
			}else{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed(){super.onBackPressed();}
	
	@Override
	public void onClick(View view){
		if(view != null){
			final int viewId = view.getId();
			// Hands over this playlist and plays from its current index, or from 0 when there is
			// no playlist.
			if(viewId == R.id.playButton){
				if(audioService != null){
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}else if(viewId == R.id.previousButton){
				if(audioService != null){
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);					
				}
			}else if(viewId == R.id.nextButton){
				if(audioService != null){
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);					
				}
			}else if(viewId == R.id.pauseButton){
				if(isPlayingPlaylist()){
					final Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}else if(playlist != null){
					playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if(recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
				}
			}else if(viewId == R.id.nextTrackButton){
				if(isPlayingPlaylist()){
					final Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);					
				}else if(playlist != null){
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if(recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
				}
			}else if(viewId == R.id.shuffleButton){
				// Toggles from the stored order, not the playlist's field, so it flips whatever
				// getPlaylistMode reports.
				if(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL){
					setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.play_in_random_order));
				}else{
					setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.play_in_sequence));
				}
			}else if(viewId == R.id.repeatButton){
				// Each press moves the current repeat mode on: off, one track, all tracks, off.
				switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF){
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_mode_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_mode_one));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_mode_all));
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// The item id is the track position that onCreateTrackContextMenu stored.
		int feedIndex = item.getItemId();
		// The groups are: 4 share, 1 to 3 ringtone, notification and alarm, 6 info, 11 download
		// then autoplay, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
		// stop and reset progress, 19 delete cached file. A break, including one for a disabled
		// feature, still reaches the return true after the switch, so only unknown groups go to
		// the superclass.
		if(feedIndex != -1){
			switch(item.getGroupId()){
			case 4: // Share
				if(!shareEnabled)
					break;
				
				Intent smsIntent = null;
				if(playlist != null){
					AudioItem feedItem = playlist.getItem(feedIndex);
					if(feedItem != null){
						String trackName = formatTrackTitle(feedItem);
						if(trackName.length() == 0)
							trackName = getString(R.string.share_playing_text,
								ThemeHelper.getAppName(this, themeColor));
						
						smsIntent = new Intent(Intent.ACTION_SEND);
						smsIntent.setType("text/plain");
						smsIntent.putExtra(Intent.EXTRA_TEXT, trackName);
					}else{
						Toast.makeText(this,
								R.string.cannot_set_ringtone_no_file, Toast.LENGTH_LONG)
								.show();
					}
				}else{
					Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
				}
				
				if(smsIntent != null){
					startActivity(smsIntent);
					return true;
				}
				break;
			// Write-settings access is checked first; storage permission is handled afterwards
			// inside recordWithPermission.
			case 1:
				if(!ringtoneEnabled)
					break;
				// Try recording the ringtone
				if(canWriteSettings()){
					recordWithPermission(1, feedIndex);
					return true;
				}else{
					showWriteSettingsDialog(1, feedIndex);
					return true;
				}
			case 2:
				if(!notificationEnabled)
					break;
				// Try recording the notification
				if(canWriteSettings()){
					recordWithPermission(2, feedIndex);
					return true;
				}else{
					showWriteSettingsDialog(2, feedIndex);
					return true;
				}
			case 3:
				if(!alarmEnabled)
					break;
				// Try recording the alarm
				if(canWriteSettings()){
					recordWithPermission(3, feedIndex);
					return true;
				}else{
					showWriteSettingsDialog(3, feedIndex);
					return true;
				}
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// fetch.
			case 6:
				if(playlist != null){
				    AudioItem temp = playlist.getItem(feedIndex);
					if(temp != null){
						boolean isStreamTrack = temp.trackType.isStream();
						pendingItem = temp;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(feedIndex);
					if(audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isStream()){
						// A second NotificationIds.next() serves the load intent, so the two
						// PendingIntents get different request codes and neither replaces the
						// other.
						int notificationId = NotificationIds.next();
						Playlist cachePlaylist = playlist;
						String cacheItemTitle = audioItem.title;
						// Alongside the track index, the autoplay intent names the playlist id,
						// the manager prefix, the title when present, and a pending load intent
						// for the saved playlist file.
						Intent cachedIntent = new Intent("com.mivorio.dev241078.app226431.audio.action.PLAY",
								null, this, AudioService.class);
						cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.TRACK_INDEX", feedIndex);
						cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
						if(cachePlaylist != null){
							cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_ID",
								cachePlaylist.id);
						}
						
						cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_MANAGER_PREFIX",
							Radio13810_PlaylistManager.getPrefix());
						if(cacheItemTitle != null && !cacheItemTitle.isEmpty())
							cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.TITLE", cacheItemTitle);

						Intent loadIntent = Radio13810_PlaylistManager.createLoadIntent(this,
							"Radio13810_playlist.json");
						cachedIntent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						
						final PendingIntent autoPlayIntent = PendingIntent.getService(this,
								notificationId, cachedIntent, 0);
						// A null pending intent gives a toast instead of a download.
						if(autoPlayIntent != null){
							// Try starting the cache operation
							if(audioCacheService != null){
								// Binding already complete
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}else{
								// Binding not yet complete, so queue the download
								// request with the AudioCacheService
								final Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}else{
							Toast.makeText(this, R.string.pending_intent_error,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(feedIndex);
					if(audioItem != null && audioItem.isDownloadable() &&
							!audioItem.trackType.isStream()){
						if(audioCacheService != null){
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}else{
							// Binding not yet complete, so queue the download
							// request with the AudioCacheService
							final Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null){
				    AudioItem temp = playlist.getItem(feedIndex);
					if(temp != null){
						audioCacheService.cancelDownload(temp.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(feedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause applies only when the chosen row is the current track of the service's
				// playlist; any other row is consumed without action.
				if(audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(feedIndex)){
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}else{
					break;
				}
				
				return true;
			case 17:
				if(audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(feedIndex)){
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}else{
					break;
				}
				
				return true;
			case 18:
				// Delete track
				boolean mustRefresh = false;
				// When the row is the playing track, playback stops first; in both cases the cache
				// service's progress for the track goes back to 0 and the list redraws.
				if(audioService != null && playlist != null){
					if(playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(feedIndex)){
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(feedIndex), 0);
						
						mustRefresh = true;
					}else if(audioCacheService != null){
						audioCacheService.setProgress(playlist.getUri(feedIndex), 0);
						mustRefresh = true;
					}
					
					if(mustRefresh){
						final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if(recyclerAdapter != null){
							recyclerAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if(playlist != null){
				    AudioItem temp = playlist.getItem(feedIndex);
					if(temp != null){
						// Without a bound cache service the delete is sent to it as an intent
						// instead.
						if(audioCacheService != null){
							audioCacheService.deleteCached(temp.uri);
							return true;
						}else{
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", temp.uri);
							startService(cacheIntent);
							return true;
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
	public void onCreate(Bundle savedInstanceState){
		// The control stub is inflated before the buttons are looked up and wired to onClick.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.demo_activity_title);
		final ViewStub topStub = (ViewStub)findViewById(R.id.controlStub);
		if(topStub != null){
			topStub.setLayoutResource(R.layout.player_top_buttons);
			topStub.setInflatedId(View.NO_ID);
			final View inflatedView = topStub.inflate();
			if(inflatedView == null)
				topStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.playButton);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(previousButton == null)
			previousButton = (ImageButton)findViewById(R.id.previousButton);
		if(previousButton != null)
			previousButton.setOnClickListener(this);
		
		if(nextButton == null)
			nextButton = (ImageButton)findViewById(R.id.nextButton);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.songList);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(themeColor == -1)
			themeColor = ThemeHelper.getDefaultColor(this);
		
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null){
			// The local copy feeds the cache age chosen below; the field drives onPrepareDialog.
			this.showingTrackInfo = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				gettingTrackInfo = true;
			
	        infoTitle = savedInstanceState.getString("TrackInfoTitle");
	        infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        infoArtist = savedInstanceState.getString("TrackInfoArtist");
	        infoYear = savedInstanceState.getString("TrackInfoYear");
	        infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        infoDescription = savedInstanceState.getString("TrackInfoDescription");
	        infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
	        statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setNowPlayingText(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// The launch intent is read only on a fresh start, so recreation doesn't replay an
		// autoplay request.
		if(intent != null && savedInstanceState == null){
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so only an explicit AutoPlayTrack can start playback automatically from
		// launch.
		autoPlayPending = false;
		
		boolean configPlaylistLoaded = Radio13810_PlaylistManager.isBusyLoading(this);
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// copy, and a fixed one is built from the resource arrays right here and shown. Example:
		// restoring with the info dialog open gives a maximum age of 0; otherwise it is one day,
		// DAY_IN_MILLIS, 86,400,000 ms.
		if(!configPlaylistLoaded){
			expandable = Playlist.isExpandable(this, R.array.radio_playlist_track_types,
				R.array.radio_playlist_dynamic_files);
			if(expandable){
				// Dynamic, so load cached if available
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}else{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio13810/radio_playlist_226431_241078_13810";;
				Playlist.PlaylistExpander loadedExpander = expander.loadResources(this,
					R.array.radio_playlist_dynamic_files,
					R.array.radio_playlist_titles,
					R.array.radio_playlist_descriptions,
					R.array.radio_playlist_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.playOrder = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				
				refreshPlaylistView();
			}
		}else{
			// A load already in progress reports through PlaylistManagerReceiver once onStart
			// registers it; here only the refresh flags are set, and a running expansion shows the
			// spinner.
			if(savedInstanceState == null){
				expandable = Playlist.isExpandable(this,
					R.array.radio_playlist_track_types, R.array.radio_playlist_dynamic_files);
				needRefreshAction = expandable;
			}
			if(Radio13810_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adLayout));
		
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();
		
		// -1 applies the theme's primary colour until onToolbarSwatchReady supplies one.
		applyColorTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		// Dialogs are created once per id and refilled in onPrepareDialog on every show.
		switch(id){
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(R.layout.track_info_view, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.info)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener(){
						@Override
						public final void onClick(DialogInterface dialog, int which){
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel(DialogInterface dialog){
							showingTrackInfo = false;
						}
					})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling only acts while a task runs; it stops the task and removes the dialog so
			// it is built fresh next time.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface di){
					if(currentTask != null){
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio, menu);

		if(shareActionVisible){
			final MenuItem shareItem = menu.findItem(R.id.shareMenuId);
			if(shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_social_share);
				}
			}
		}else{
			menu.removeItem(R.id.shareMenuId);
		}
		
		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is shown now that the item exists.
		if(needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refreshId);
			if(refreshPending)
				showRefreshProgress();
		}else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refreshId);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.adLayout));
	}
	
	@Override
	protected void onDestroy(){
		// Cancelled so the fetch stops together with the activity.
		if(currentTask != null){
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean processedAction = true;
		int itemId = item.getItemId();
		switch(itemId){
		case R.id.refreshId:
			// The scroll position is saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffleOffId:
			// The shuffle items change the mode and then still pass to the superclass.
			setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
			processedAction = false;
			break;
		case R.id.shuffleOnId:
			setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
			processedAction = false;
			break;
		case R.id.shareMenuId:
			String trackName = "";
			// Prefers the service's live now-playing text plus the current item's link; the
			// no-connection message is never shared. Otherwise the playlist's current item is
			// formatted, and the app name is the last fallback.
			if(audioService != null && audioService.isActive()){
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_connection)))
					trackName = getString(R.string.share_playing_text, title);
				
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.hasLink()){
					if(trackName.length() > 0)
						trackName += " ";
					
					trackName += audioItem.uri;
				}
			}else{
				if(playlist != null && playlist.getCurrentIndex() != -1)
					trackName = formatTrackTitle(playlist.getCurrentItem());
			}
			
			if(trackName.length() == 0)
				trackName = getString(R.string.share_playing_text,
					ThemeHelper.getAppName(this, themeColor));
			
			Intent smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(smsIntent);
			break;
		case R.id.itemRepeatAll:
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				processedAction = false;
			break;
		case R.id.itemRepeatOne:
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				processedAction = false;
			break;
		case R.id.itemRepeatOff:
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				processedAction = false;
			break;
		case R.id.itemPreferences:
			Toast.makeText(this, R.string.purchase_unlock_version, Toast.LENGTH_LONG).show();
			break;
		// The nextButton id also stops playback here, as it does in onClick.
		case R.id.nextButton:
			if(audioService != null){
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);					
			}
			break;
		default:
			processedAction = false;
			break;
		}
		
		if(!processedAction)
			processedAction = super.onOptionsItemSelected(item);
		
		return processedAction;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Saved here so the list position survives the activity being stopped or killed.
		savePlaybackState();
		configChanging = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		
		// Each of the five rows, with its label and separator, is shown only when its value is
		// non-empty; the title falls back to the under-construction string.
		if(id == DIALOG_TRACK_INFO && showingTrackInfo && infoView != null){
	        TextView textView = (TextView)infoView.findViewById(R.id.titleValue);
	        if(textView != null)
	        	textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
	        		getString(R.string.amp_under_construction));

	        View artistLabel = infoView.findViewById(R.id.artistLabel);
			View artistSeparator = infoView.findViewById(R.id.artistSeparator);
			textView = (TextView)infoView.findViewById(R.id.artistValue);
			if(infoArtist != null && infoArtist.length() > 0){
				if(artistLabel != null)
					artistLabel.setVisibility(View.VISIBLE);
				if(artistSeparator != null)
					artistSeparator.setVisibility(View.VISIBLE);
				if(textView != null){
					textView.setText(infoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if(artistLabel != null)
					artistLabel.setVisibility(View.GONE);
				if(artistSeparator != null)
					artistSeparator.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}

	        View albumLabel = infoView.findViewById(R.id.albumLabel);
			View albumSeparator = infoView.findViewById(R.id.albumSeparator);
			textView = (TextView)infoView.findViewById(R.id.albumValue);
			if(infoAlbum != null && infoAlbum.length() > 0){
				if(albumLabel != null)
					albumLabel.setVisibility(View.VISIBLE);
				if(albumSeparator != null)
					albumSeparator.setVisibility(View.VISIBLE);
				if(textView != null){
					textView.setText(infoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if(albumLabel != null)
					albumLabel.setVisibility(View.GONE);
				if(albumSeparator != null)
					albumSeparator.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			
	        View yearLabel = infoView.findViewById(R.id.yearLabel);
			View yearSeparator = infoView.findViewById(R.id.yearSeparator);
			textView = (TextView)infoView.findViewById(R.id.yearValue);
			if(infoYear != null && infoYear.length() > 0){
				if(yearLabel != null)
					yearLabel.setVisibility(View.VISIBLE);
				if(yearSeparator != null)
					yearSeparator.setVisibility(View.VISIBLE);
				if(textView != null){
					textView.setText(infoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if(yearLabel != null)
					yearLabel.setVisibility(View.GONE);
				if(yearSeparator != null)
					yearSeparator.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}

	        View shoutcastLabel = infoView.findViewById(R.id.infoLabel);
			View shoutcastSeparator = infoView.findViewById(R.id.infoSeparator);
			textView = (TextView)infoView.findViewById(R.id.infoValue);
			if(infoShoutcast != null && infoShoutcast.length() > 0){
				if(shoutcastLabel != null)
					shoutcastLabel.setVisibility(View.VISIBLE);
				if(shoutcastSeparator != null)
					shoutcastSeparator.setVisibility(View.VISIBLE);
				if(textView != null){
					textView.setText(infoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if(shoutcastLabel != null)
					shoutcastLabel.setVisibility(View.GONE);
				if(shoutcastSeparator != null)
					shoutcastSeparator.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
			
	        View descriptionLabel = infoView.findViewById(R.id.descriptionLabel);
			View descriptionSeparator = infoView.findViewById(R.id.info_bar2);
			textView = (TextView)infoView.findViewById(R.id.descriptionValue);
			if(infoDescription != null && infoDescription.length() > 0){
				if(descriptionLabel != null)
					descriptionLabel.setVisibility(View.VISIBLE);
				if(descriptionSeparator != null)
					descriptionSeparator.setVisibility(View.VISIBLE);
				if(textView != null){
					textView.setText(infoDescription);
					textView.setVisibility(View.VISIBLE);
	
					// Posted so the saved scroll offset is applied after the dialog has laid out
					// the text.
					final ScrollView scroller = (ScrollView)infoView.findViewById(
						R.id.scrollView);
					if(scroller != null)
						scroller.post(new Runnable(){
							@Override
							public final void run(){
								scroller.scrollTo(0, infoScrollY);
							}
						});
				}
			}else{
				if(descriptionLabel != null)
					descriptionLabel.setVisibility(View.GONE);
				if(descriptionSeparator != null)
					descriptionSeparator.setVisibility(View.GONE);
				if(textView != null)
					textView.setVisibility(View.GONE);
			}
		}else if(id == DIALOG_GETTING_TRACK_INFO && pendingItem != null){
			final AudioItem item = pendingItem;
			// Streams are fetched unless this uri failed last time; an empty result records it in
			// lastBadHtml before showing. Example: reopening info for a station whose lookup
			// failed shows the dialog straight away with title and description only.
			if(item.trackType.isStream()){
				if(hasNewHtml(item.uri)){
					pendingItem = item;
					final TrackInfoLoadTask htmlTask = new TrackInfoLoadTask(new TrackInfoTask.Listener(){
						@Override
						public final void onTrackInfoLoaded(LoadResult result){
							if(result == null || result == LoadResult.empty())
								lastBadHtml = item.uri;
							showTrackInfo(item, result);
						}
					});
					currentTask = htmlTask;
					htmlTask.execute(new String[]{item.uri});
				}else{
					showTrackInfo(item, LoadResult.empty());
				}
			}else{
				pendingItem = item;
				final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener(){
					@Override
					public final void onTrackInfoLoaded(LoadResult result){
						showTrackInfo(item, result);
					}
				};
				
				// Assets are opened relative to the playlist folder when there is one, so folder F
				// and uri a.mp3 give F/a.mp3; an open failure posts an empty result instead.
				if(item.isAsset()){
					final AssetDownloadTask assetTask = new AssetDownloadTask(trackInfoCallback);
					currentTask = assetTask;
					try{
						String trackFile = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						if(playlistFolder != null && !"".equals(playlistFolder))
							trackFile = playlistFolder + "/" + trackFile;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
					}catch(IOException e){
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if(handler != null){
							handler.post(new Runnable(){
								@Override
								public final void run(){
									showTrackInfo(item, LoadResult.empty());
								}
							});
						}
					}
				}else{
					// Any other item has its uri fetched as a page.
					final HtmlLoadTask pageTask = new HtmlLoadTask(trackInfoCallback);
					currentTask = pageTask;
					pageTask.execute(new String[]{item.uri});
				}
			}
		}else if(id == DIALOG_GETTING_TRACK_INFO){
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public final void run(){
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults){
		// Codes 1 to 3 come from recordWithPermission and match the ringtone types; the track is
		// the pending index. The pending values are cleared for every code, granted or not.
		switch(requestCode){
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// Only expandable playlists: after an expansion the manager expands again; after a save
		// the saved copy is reloaded if under a day old.
		if(expandable){
			AdBannerHelper.reset();
			PlaylistStatus status = Radio13810_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED){
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){super.onRestoreInstanceState(savedInstanceState);}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// Keys match those read in onCreate. The scroll offset is only read from the live dialog,
		// and only saved, while it is showing.
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html",lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && infoView != null){
			final View infoScroll = infoView.findViewById(R.id.scrollView);
			if(infoScroll != null){
				infoScrollY = infoScroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart(){
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action unless already bound or a bind is pending; each receiver is
		// created and registered only if onStop has cleared it.
		if(!serviceBound && !bindRequested){
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app226431.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app226431.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null){
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev241078.app226431.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev241078.app226431.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}
		
		if(ringtoneReceiver == null){
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if(playlistReceiver == null){
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Refreshes the bar when the service is already bound; before the bind completes it does
		// nothing, and onServiceConnected repeats it.
		updatePlayerUi();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving.
		if(expandable && !Radio13810_PlaylistManager.isBusySaving(this))
			savePlaylistFile();
		
		// Stops any running cache pass between tracks.
		if(loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if(serviceBound){
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}		
		
		if(audioServiceReceiver != null){
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped and looked up again after a restart.
		titleView = null;
		seekBar = null;
		
		// Also clears refreshPending, so a spinner is not replayed after a restart.
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor){
		// -1 means no swatch colour, and the control area keeps its background. The text colour
		// goes to applyColorTheme, where -1 likewise means the theme's primary colour.
		if(backgroundColor != -1){
			toolbarColor = backgroundColor;
			LinearLayout topControls = (LinearLayout)findViewById(R.id.controlStub);
			if(topControls != null)
				topControls.setBackgroundColor(toolbarColor);
		}
		
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint(){}
	
	@Override
	protected void setContentView(){setContentView(R.layout.radio13810);}
}
