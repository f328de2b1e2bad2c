/*
 * Saves an audio cache, looked up by filename, on the IntentService worker thread and reports the
 * outcome as a local broadcast (SAVED, CANCELLED or ERROR) that carries the start intent's extras.
 * On Android O and later, every non-null start request puts the service in the foreground with a
 * low-importance notification on a channel created in onCreate. The foreground state is dropped
 * after each handled intent, on cancel and on destroy. A CANCEL action arriving through
 * onStartCommand trips the token of the running save, which is shared through a volatile field,
 * and then stops the service.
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

import java.io.IOException;

import unnamed.CancellationToken;
import unnamed.SimpleCancellationToken;

public class AudioCacheSaver extends IntentService {
   /**
    * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
    * and onDestroy, hence volatile; it keeps the latest save's token after that save ends.
    */
   private volatile CancellationToken cancelSignal;
   private LocalBroadcastManager broadcaster;
   private static String channelId = "audio_cache";
   private static int notificationId = R.id.aam_audio_cache_notification_id;
   /**
    * Lets onDestroy and onHandleIntent call stopForeground only after startForeground actually
    * ran.
    */
   private boolean isForeground;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      NotificationManager notMan = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
      // Channels exist only from Android O; this one must exist before onStartCommand builds a
      // notification with channelId.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel notChan = new NotificationChannel(channelId, this.getString(R.string.audiocache_saving), NotificationManager.IMPORTANCE_LOW);
         notChan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         notChan.setShowBadge(false);
         notChan.enableLights(false);
         notChan.enableVibration(false);
         notMan.createNotificationChannel(notChan);
      }
   }

   public void onDestroy() {
      // Cancels a save still in progress so map.save can stop early when the service is torn down.
      if (cancelSignal != null) {
         cancelSignal.cancel();
         cancelSignal = null;
      }
      if (isForeground) {
         this.stopForeground(true);
         isForeground = false;
      }
      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(filename);
      boolean ok = false;
      // A save runs only when a cache exists for the name and the name is non-empty; otherwise ok
      // stays false.
      if (map != null && filename != null && filename.length() > 0) {
         CancellationToken token = new SimpleCancellationToken();
         // Published before saving so a CANCEL handled on the main thread reaches this token.
         cancelSignal = token;
         try {
            map.save(this, filename, token);
            // A cancelled save returns normally, so the token alone picks CANCELLED over SAVED;
            // both set ok.
            if (token.isCancelled()) {
               Intent broadcast = new Intent();
               broadcast.setAction("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.CANCELLED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               if (intent != null)
                  broadcast.putExtras(intent.getExtras());
               broadcaster.sendBroadcast(broadcast);
            } else {
               Intent broadcast = new Intent();
               broadcast.setAction("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               if (intent != null)
                  broadcast.putExtras(intent.getExtras());
               broadcaster.sendBroadcast(broadcast);
            }
            ok = true;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }
      // Missing cache, empty filename or a failed save all report an error
      if (!ok) {
         Intent broadcast = new Intent();
         broadcast.setAction("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.ERROR");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         if (intent != null)
            broadcast.putExtras(intent.getExtras());
         broadcaster.sendBroadcast(broadcast);
      }
      // Removes the notification after each intent; a later queued intent gets a new one from its
      // own onStartCommand.
      if (isForeground) {
         this.stopForeground(true);
         isForeground = false;
      }
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // The notification is posted for every non-null intent, CANCEL included, before the
         // action is checked.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                    .setContentTitle(this.getString(R.string.audiocache_notif_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.audiocache_ic_save_red_24dp)
            .setShowWhen(false)
                    .build();

            isForeground = true;
            this.startForeground(notificationId, notification);
         }
         String action = intent.getAction();
         // CANCEL is acted on here on the main thread, because the worker thread may be busy
         // inside map.save.
         if (action != null && action.equals("com.mivorio.dev241078.app226431.AudioCacheSaver.action.CANCEL")) {
            if (cancelSignal != null) {
               cancelSignal.cancel();
            }
            this.stopForeground(true);
            isForeground = false;
            this.stopSelf();
         }
      }
      // IntentService queues the intent for onHandleIntent on its worker thread.
      return super.onStartCommand(intent, flags, startId);
   }
}
