/*
 * Background service that marks one media entry as downloaded in a stored audio cache map and
 * reports the outcome through local broadcasts. onStartCommand runs on the main thread: on Android
 * O and later it puts the service in the foreground with a notification, and for a CANCEL intent
 * it cancels the current token and stops the service. IntentService then queues each intent to
 * onHandleIntent on a worker thread. That method checks three extras, loads the map, updates the
 * entry and saves it, then broadcasts SAVED, CANCELLED or ERROR. cacheTask is shared between the
 * threads so that a cancel from onStartCommand or onDestroy reaches the load or save in progress.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancellationToken;
import unnamed.SimpleCancellationToken;

public class AudioCacheUpdater extends IntentService {
	
	/**
	 * The same id creates the channel in onCreate and builds the notification in onStartCommand,
	 * so the two must match.
	 */
	private final static String CHANNEL_ID = "audio_cache";
	private final static int NOTIFICATION_ID = R.id.aam_audio_cache_notification_id;

	/**
	 * Token for the running load or save. The worker thread sets it, and onStartCommand or
	 * onDestroy cancel it from the main thread.
	 */
	private CancellationToken cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when startForeground is called, so the several stop paths call stopForeground only while
	 * the service is in the foreground.
	 */
	private boolean foreground;
	
	public AudioCacheUpdater() {
		
        super("AudioCacheUpdater");
	}
    
	/**
	 * Copies the request's extras onto the CANCELLED broadcast so receivers can tell which request
	 * ended.
	 */
	private void broadcastCancelled(Intent intent) {

		Intent cancelledIntent = new Intent();
		
		cancelledIntent.setAction("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)	cancelledIntent.putExtras(intent.getExtras());
		
		broadcastManager.sendBroadcast(cancelledIntent);		
	}

	/**
	 * Sends ERROR with the request's extras, in the same way as broadcastCancelled.
	 */
	private void broadcastError(Intent intent) {

		Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null)	errorIntent.putExtras(intent.getExtras());
		
		broadcastManager.sendBroadcast(errorIntent);		
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		// The channel must exist before onStartCommand posts a notification on it. It uses low
		// importance, with no lights, vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audiocache_saving), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}		
	}

	@Override
	public void onDestroy() {
		
		// Cancels a load or save that is still running, so the worker sees it as cancelled.
		if (cacheTask!=null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action skips straight to the foreground cleanup at the end.
		if (intent!=null) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev241078.app226431.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
	            final String cacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME");
				// Each of the three extras (cache file name, media key and path) must be
				// non-empty. Otherwise only ERROR is broadcast and nothing is loaded.
				if (cacheFilename==null || cacheFilename.length()==0) {
					broadcastError(intent);
				} else {
		            String mediaPath = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.KEY");
					if (mediaPath==null || mediaPath.length()==0) {
						broadcastError(intent);
					} else {
			            final String path = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.PATH");
						if (path==null || path.length()==0) {
							broadcastError(intent);
						} else {
					    
							AudioCacheMap audioCache = new AudioCacheMap();
							boolean cancelled = false;
							boolean failed = false;
							
							// Load the existing cache map from storage
							cacheTask = new SimpleCancellationToken();
							// The token is set before the load so that a CANCEL arriving during
							// the load can interrupt it.
							try {
								
								audioCache.load(this, cacheFilename, cacheTask);
								// Cancellation is checked after load returns. A cancelled load
								// broadcasts CANCELLED and skips the update.
								cancelled = (cacheTask!=null && cacheTask.isCancelled());
								if (cancelled)	broadcastCancelled(intent);
								cacheTask = null;
						    
							} catch (FileNotFoundException e) {
								// No cache file yet, continue with an empty map
								
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								cacheTask = null;
								failed = true;
							}
						
							// Reached after a successful load, or with an empty map when no cache
							// file exists yet.
							if (!cancelled && !failed) {						

								// Now update entry and save
								audioCache.setPath(mediaPath, path);
								// The entry is keyed by the media key extra and gets the path, the
								// cached flag and the DOWNLOADED state.
								audioCache.setCached(mediaPath, true);
								audioCache.setStatus(mediaPath, CacheItem.CacheState.DOWNLOADED);
								
								if (cacheFilename==null || cacheFilename.length()==0) {
									broadcastError(intent);
								} else {
									
									boolean saved = false;

									// Save down to storage
									final CancellationToken saveTask = new SimpleCancellationToken();
									// Keeping the token in a local variable means the isCancelled
									// check below still works if onDestroy clears cacheTask
									// meanwhile.
									cacheTask = saveTask;
									try {
										
										audioCache.save(this, cacheFilename, saveTask);
										cancelled = saveTask.isCancelled();
										if (cancelled) {
											broadcastCancelled(intent);
										} else {
											cacheTask = null;
							
											// SAVED carries the original extras, like the other
											// broadcasts.
											Intent savedIntent = new Intent();
											
											savedIntent.setAction("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.SAVED");
											savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent!=null)	savedIntent.putExtras(intent.getExtras());
											
											broadcastManager.sendBroadcast(savedIntent);											
										}
								    
										// Reached whenever save returns without throwing.
										saved = true;
										
									} catch (IOException e) {
										e.printStackTrace();
									}
								
									// ERROR is sent only when save threw an IOException.
									if (!saved && !cancelled)	broadcastError(intent);
								}
							}
						}
					}
				}  
				
	        } else if ("com.mivorio.dev241078.app226431.AudioCacheUpdater.action.CANCEL".equals(action)) {
	        	
	        }
		}
		
		// Every handled intent ends by leaving the foreground, which removes the notification.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent!=null) {
			// On O and later, every intent, including CANCEL, first shows the "saving"
			// notification and enters the foreground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.audiocache_notif_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.audiocache_ic_save_red_24dp)
						.setShowWhen(false);
				Notification notification = builder.build();
				foreground = true;
				startForeground(NOTIFICATION_ID, notification);
			}

			final String action = intent.getAction();
	        // CANCEL is handled here, because the worker thread may be busy with the request being
	        // cancelled. The intent is still passed to super below, so it is also queued.
	        if (action!=null && action.equals("com.mivorio.dev241078.app226431.AudioCacheUpdater.action.CANCEL")) {

				if (cacheTask!=null) cacheTask.cancel();
				
				stopForeground(true);
				foreground = false;
		        
		        stopSelf();
	        }
		}
    
	    // super queues the intent for onHandleIntent on the worker thread.
	    return super.onStartCommand(intent, flags, startId);
	}
}
