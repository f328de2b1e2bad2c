/*
 * Keeps a map of audio URLs to cached files for one cache file at a time, and drives separate
 * worker services: a downloader, a saver, a loader and an updater. Work arrives through the public
 * methods or through AudioCache.action intents. Results come back as local broadcasts to four
 * inner receivers, which update the current map, the set of queued URLs and pendingCount, and then
 * rebroadcast AudioCache events to the rest of the app. The service stays in the foreground while
 * pendingCount is above zero; when it falls to zero, the current map is saved if it changed after
 * the last completed save. A static table from file key to map lets the saver and loader, which
 * receive only a key, reach the same map objects.
 */
package com.mivorio.dev241078.app226431;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheLoader;
import unnamed.CompactSet;
import unnamed.FileDeleteTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.NetworkState;
import unnamed.ServiceBinder;

/**
 * currentKey names the file the in-memory cacheMap belongs to, and every download, cancel and load
 * is tagged with or checked against it, so changing it goes through setCurrent.
 */
public class AudioCacheService extends Service implements CacheLoader {
    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * startForeground and the progress notify in FileDownloaderReceiver both use this id, so each
     * progress update replaces the foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = R.id.aam_audio_cache_notification_id;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static and created on first put, so it outlives any single service instance; the saver and
     * loader intents carry only a key, and the maps themselves are reachable through this table.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private String savingFileName;
    private String loadingFileName;
    /**
     * An empty currentKey means the map is not yet tied to a file; switchFile handles that case
     * separately by merging into the map of the first file chosen.
     */
    private String currentKey = "";
    private String pendingKey = "";
    /**
     * URLs with a download this service is waiting on; it is set back to null whenever it becomes
     * empty and is recreated by addQueued on the next add.
     */
    private Set<String> queuedUrls;
    /**
     * Compared with lastSaveTime in hasChanged; it is stamped by every map status change and by
     * each completed load or merge.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts requests that hold the service in the foreground; download raises it, releasePending
     * lowers it and never lets it fall below zero.
     */
    private int pendingCount;
    private CacheLoader.StatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys and values, so a null or empty key is ignored and a null
     * cache removes the entry; putCache("a", null) drops the map stored under "a".
     */
    public static   void        putCache    (String key, AudioCacheMap cache)   {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(key, cache);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key never stored, and before the first putCache
     * has created the table.
     */
    public static   AudioCacheMap   getCache    (String key)    {
        if (key != null && key.length() > 0 && cacheMaps != null)
            return cacheMaps.get(key);

        return null;
    }

    /**
     * Passed to every map this service owns; it turns each delete result into a DELETED broadcast,
     * or an ERROR broadcast whose localized message names the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String file, boolean success) {
            if (success)
                broadcastDeleted(url, file);
            else
                broadcastErrorMessage(url, getString(R.string.audiocache_error_deleting, file));
        }
    };
    /**
     * Java runs field initializers in order: mapListener above is already set when this runs, but
     * mapStatusListener below is still null here, which is why onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Stamping lastUpdateTime on every status change makes hasChanged true, so the next
     * releasePending, a SAVE_CACHE with ONLY_IF_CHANGED, or onDestroy will save the map.
     */
    private CacheLoader.StatusListener mapStatusListener = new CacheLoader.StatusListener() {
        @Override
        public void onStatus(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev241078.app226431.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev241078.app226431.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            // The optional outside listener hears the change only after the local broadcast has
            // gone out.
            if (statusListener != null)
                statusListener.onStatus(key, status);
        }
    };

    /**
     * Used where no URL or text is known; the broadcast carries an empty FILE extra and no
     * ERROR_MESSAGE.
     */
    final void        broadcastError      ()    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void        broadcastErrorMessage       (String key, String message)    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void        broadcastCancelled  (String file)               {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Starts the saver only when a status change or a load came after the last SAVED result;
     * otherwise nothing happens.
     */
    private void        saveCurrent     ()    {
        if (this.hasChanged()) {
            System.currentTimeMillis();

            this.startSaver(this.currentKey, this.cacheMap);
        }
    }

    /**
     * The flag lives in the private "AudioCacheService" preferences under "notfound_" plus the
     * key, so key "old" sets "notfound_old" to true; mergeAndDelete reads the same name, and apply
     * writes it in the background.
     */
    private static void markNotFound    (Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (p != null) {
                SharedPreferences.Editor e = p.edit();

                if (e != null) {
                    e.putBoolean("notfound_" + key, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Only one save per key can be in flight: a key equal to savingFileName is skipped until
     * AudioCacheSaverReceiver clears that field. The map is placed in the static table first
     * because the intent carries only the key.
     */
    private void        startSaver      (String key, AudioCacheMap cache)   {
        if (key != null && key.length() > 0 && cache != null && !key.equals(this.savingFileName))   {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCache(key, cache);

            intent.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", key);

            this.savingFileName = key;

            // ContextCompat calls startForegroundService on platforms that require it and plain
            // startService on older ones.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Like startSaver, a key already loading is not requested again; loadingFileName is cleared by
     * the loader receiver on LOADED for the current key, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void  startLoader     (String key)    {
        if (key != null && key.length() > 0 && !key.equals(this.loadingFileName))    {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", key);

            this.loadingFileName = key;

            this.startService(intent);

            // Starting the load for pendingKey consumes it, so the saver receiver will not request
            // it a second time.
            if (key.equals(this.pendingKey))
                this.pendingKey = "";
        }
    }

    /**
     * Makes key the current file. With no map in the static table, a fresh map with this service's
     * listeners is registered and a load is started, and the result arrives later as a LOADED
     * broadcast. Otherwise the stored map is rebound to this instance's listeners and becomes
     * current.
     */
    private void        setCurrent      (String key, boolean swapData)  {
        AudioCacheMap savedCache = AudioCacheService.getCache(key);

        if (savedCache == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.putCache(key, this.cacheMap);

            this.startLoader(key);
        } else  {
            savedCache.deleteListener = this.mapListener;
            savedCache.statusListener = this.mapStatusListener;

            // With swapData set, merge is called on the stored map with the current map, so
            // entries gathered before the switch are handed to the map that replaces it; the
            // identity check skips merging a map into itself.
            if (swapData && this.cacheMap != null && savedCache != this.cacheMap)
                savedCache.merge(this.cacheMap);

            this.cacheMap = savedCache;
        }

        this.currentKey = key;
    }

    /**
     * Example: with the last update at 1000 and the last save at 1500 this is false; a status
     * change at 2000 makes it true until the next SAVED broadcast stamps lastSaveTime.
     */
    private boolean     hasChanged          ()  {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Built once and kept, so download and every progress update edit the same ongoing
     * notification, which alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder()   {
        if (notificationBuilder == null)  {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                    setContentTitle(getString(R.string.audiocache_notif_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current in-memory map, under whichever key it is given; switchFile and the
     * SAVE_CACHE action both go through here.
     */
    private void    saveCache       (String key)    {
        this.startSaver(key, this.cacheMap);
    }


    /**
     * These three setters only forward to the current map and do nothing after onDestroy has set
     * it to null.
     */
    public final void setCached       (String link, boolean cached) {
        if (this.cacheMap != null)
            this.cacheMap.setCached(link, cached);
    }

    public final void setStatus       (String link, CacheItem.CacheState status)  {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(link, status);
    }

    public final void setProgress       (String link, int progress)   {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(link, progress);
    }



    /**
     * Sent for both a download recorded in the current map and an updater result for another file,
     * with the source URL and the local path.
     */
    final void        broadcastDownloaded (String url, String path)   {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void        broadcastDeleted    (String url, String path)   {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void        broadcastLoaded     (String file)   {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called once for each request that ends. Because of the floor at zero, releases that
     * outnumber raises leave the count at zero. At zero, the map is saved if changed, and
     * stopForeground(true) also removes the notification.
     */
    private void        releasePending      ()  {
        --pendingCount;

        if (pendingCount <= 0) {
            pendingCount = 0;

            saveCurrent();

            stopForeground(true);
        }
    }

    /**
     * Creates the set on first use, since the receivers set it to null whenever they empty it.
     */
    private void        addQueued           (String url)    {
        if (queuedUrls == null)
            queuedUrls = new CompactSet<>();

        queuedUrls.add(url);
    }

    /**
     * Accepts a null set and a null URL, answering false for either.
     */
    final boolean       isQueued            (String url)    {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Shorthand for a plain download: the cache is checked first, and there is no autoplay.
     */
    public final boolean    downloadFile        (String fromUrl)    {
        return this.download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or handed
     * to the downloader; returns false for a null or empty URL, a null map, or when NetworkState
     * forbids downloads.
     */
    public final boolean    download            (String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)  {
        // A URL already queued returns here before pendingCount is raised, so a repeated request
        // needs no matching release.
        if (this.isQueued(fromUrl))
            return true;

        // The builder is shared with the progress updates, so setting empty content text clears a
        // file name left there by an earlier download.
        Notification not = this.getNotificationBuilder().
                setContentText("").
                build();

        // Raised before any check below. A request that then returns early or fails takes it back
        // at once; otherwise it falls when a downloader or updater broadcast for a queued URL
        // arrives.
        this.pendingCount++;

        // The service enters the foreground on every call that passes the queued check. This
        // happens before the cache and network checks; it leaves the foreground again when
        // nothing is actually started and nothing else is pending.
        this.startForeground(NOTIFICATION_ID, not);

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // A hit needs both the cached flag and the file on disk; a flag whose file is gone
            // falls through and the URL is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUrl)) {
                String path = cacheMap.getPath(fromUrl);
                File f = new File(path);

                if (f.exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);

                    // Nothing was started, so the raise made above is given back at once, which
                    // may also end the foreground state.
                    this.releasePending();

                    return true;
                }
            }

            // When NetworkState forbids downloads, the item status stays as it was and the method
            // falls through to release and return false.
            if (NetworkState.isDownloadAllowed()) {
                this.cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                String toPath;
                // The cache directory is created before the downloader can write to it; the result
                // of mkdirs is not checked, since the directory may already exist.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                toPath = cacheMap.makePath(fromUrl);

                // The path is stored in the map first, and the TO_PATH extra below reads it back
                // from there.
                cacheMap.setPath(fromUrl, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TO_PATH", cacheMap.getPath(fromUrl));
                intent.putExtra("com.mivorio.dev241078.app226431.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", autoPlay);
                // The download is tagged with the current file key; FileDownloaderReceiver
                // compares this tag with currentKey on every broadcast to tell downloads for this
                // file apart from those for another.
                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    intent.putExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT", autoPlayIntent);

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.mivorio.dev241078.app226431.extra.OVERWRITE", false);

                ArrayList<String> ct = new ArrayList<>();

                ct.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev241078.app226431.extra.UNACCEPTABLE_MIME_TYPES", ct);

                this.startService(intent);

                // Added only after the downloader has been started. If the network is not ready,
                // the method returns false and takes back the raised pendingCount.
                this.addQueued(fromUrl);

                return true;
            }
        }

        // Reached for an empty URL, a null map or forbidden downloads; the raise is given back
        // before returning false.
        this.releasePending();

        return false;
    }

    /**
     * Asks the loader to read oldFileName with the merge flag; AudioCacheLoaderReceiver then
     * merges the current map into it, deletes the old file and flags it. A name already flagged
     * notfound, or the current key, starts nothing.
     */
    public final void             mergeAndDelete  (String oldFileName)    {
        if (oldFileName.length() > 0)    {
            boolean found = false;

            if (oldFileName.length() > 0)    {
                SharedPreferences p = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (p != null)
                    found = p.getBoolean("notfound_" + oldFileName, false);
            }

            if (!found && !oldFileName.equals(this.currentKey))    {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", oldFileName);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.MERGE_AND_DELETE", true);

                this.startService(intent);
            }
        }
    }

    /**
     * Picking the current file again does nothing. With a current key, the old map is stored and
     * saved under it, then setCurrent(filename, false) reuses the stored map or loads a fresh one.
     * Without one, setCurrent(filename, true) merges the unkeyed entries into the target's map.
     */
    public final void        switchFile      (String filename)   {
        if (filename.length() > 0)  {
            if (this.cacheMap != null)  {
                if (filename.equals(this.currentKey))
                    return;

                if (this.currentKey != null && this.currentKey.length() > 0)    {
                    AudioCacheService.putCache(this.currentKey, this.cacheMap);

                    this.saveCache(this.currentKey);
                } else  {
                    this.setCurrent(filename, true);

                    return;
                }
            }

            this.setCurrent(filename, false);
        }
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state are cancelled; the outcome arrives later as a
     * FileDownloader CANCELLED broadcast, and that handler gives back the pending count.
     */
    public final void        cancelDownload  (String fromUri)    {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)    {
            CacheItem.CacheState status = this.cacheMap.getStatus(fromUri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)   {
                Intent intent = new Intent("com.mivorio.dev241078.app226431.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev241078.app226431.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME", this.currentKey);

                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the URL is flagged cached, even when the
     * stored path is empty and nothing changes; it returns false in all other cases. An existing
     * file is deleted in the background and the result is reported later.
     */
    public final boolean          deleteCached       (final String fromUri)      {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isDownloadAllowed() && this.cacheMap.isCached(fromUri)) {
                final String    path = this.cacheMap.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File f = new File(path);

                    if (f.exists()) {
                        FileDeleteTask d = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // The callback can run after onDestroy has set cacheMap to null,
                                // in which case the result is dropped.
                                if (cacheMap == null)
                                    return;

                                if (success)   {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastErrorMessage(fromUri, getString(R.string.audiocache_error_deleting, path));
                            }
                        });

                        d.execute(new String[]{path});

                        return true;
                    } else    {
                        // The file is already gone, so the flags are cleared here directly and no
                        // DELETED broadcast is sent.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * These accessors fall back to an empty item, false or an empty path after onDestroy has
     * cleared the map.
     */
    public final CacheItem  getItem  (String url) {
        return this.cacheMap != null ? this.cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean isDownloaded     (String fromUrl)    {
        return this.cacheMap != null ? this.cacheMap.contains(fromUrl) : false;
    }

    public final boolean isCached         (String fromUrl)    {
        return this.cacheMap != null ? this.cacheMap.isCached(fromUrl) : false;
    }

    public final String cachePath         (String fromUrl)    {
        return this.cacheMap != null ? this.cacheMap.getPath(fromUrl) : "";
    }


    /* Lifecycle */

    @Override
    public IBinder onBind(Intent intent)    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)  {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Sets up the notification channel, makes sure there is a writable map with the status
     * listener attached, and registers the four receivers on the local broadcast manager.
     */
    @Override
    public void    onCreate ()  {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; this one has low importance and is kept
        // off the lock screen, the launcher badge, the lights and the vibrator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audiocache_saving), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one before the status listener
        // is attached to it.
        if (this.cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.mapListener);

        this.cacheMap.statusListener = this.mapStatusListener;

        // The null checks register each receiver at most once per instance, and onDestroy sets the
        // fields back to null after unregistering them.
        if (downloaderReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev241078.app226431.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev241078.app226431.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226431.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)  {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)  {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);

                // An empty savingFileName means no save is in flight, so the first startSaver for
                // any non-empty key passes its guard; loadingFileName below is reset the same way.
                this.savingFileName = "";
            }
        }

        if (loaderReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)  {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);

                this.loadingFileName = "";
            }
        }

        if (updaterReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)  {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public   void            onLowMemory ()   {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered before the final saveCurrent, so no worker broadcast reaches
     * a half-torn-down instance; it also means this instance never sees the SAVED result of that
     * last save.
     */
    @Override
    public       void        onDestroy   ()  {
        if (downloaderReceiver != null)  {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (this.saverReceiver != null)  {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null)  {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null)  {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);

            this.updaterReceiver = null;
        }

        this.saveCurrent();

        // The map may still sit in the static table, so its listeners are detached to stop it
        // calling back into this destroyed instance.
        if (this.cacheMap != null)  {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // From here on, the public accessors return their fallbacks and pending delete callbacks
        // return early.
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void     onTaskRemoved       (Intent intent)     {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent action: the START and SET_ITEM actions only bring the service up,
     * and the others map onto saveCache, startLoader, download and deleteCached. START_NOT_STICKY
     * tells the system not to recreate the service after killing it.
     */
    @Override
    public       int        onStartCommand    (Intent intent, int flags, int startId)  {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.START"))   {
        } else if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.SAVE_CACHE"))    {
            boolean onlyIfChanged;
            String  file = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the current key.
            if ((file == null || file.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                file = this.currentKey;

            onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last SAVED result; without it, the save always starts.
            if (!onlyIfChanged || this.hasChanged())
                this.saveCache(file);
        } else if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.LOAD_CACHE"))    {
            String file = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

            if ((file == null || file.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                file = this.currentKey;

            this.startLoader(file);
        } else if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.DOWNLOAD"))   {
            String  fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT");

            this.download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev241078.app226431.AudioCache.action.DELETE")) {
            String  fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");

            this.deleteCached(fromUri);
        }

        return this.START_NOT_STICKY;
    }


    /**
     * Handles results of the AudioCacheUpdater, which records downloads for cache files other than
     * the current one; KEY holds the source URL and PATH the local file. Only keys still in the
     * queued set give back a pending count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)   {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String  key = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.KEY");

                if (key != null && key.length() > 0)  {
                    String  path = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);
                    // Read before the removal below, which would otherwise make every key look
                    // unqueued.
                    boolean wasQueued = isQueued(key);

                    if (autoPlay)   {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null)
                            try {
                                // A PendingIntent that has been cancelled throws, and autoplay is
                                // then skipped without any report.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException  e) {
                            }
                    }

                    if (wasQueued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);

                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        releasePending();
                    } else  {
                        // An unqueued key is still announced as downloaded, but the pending count
                        // is left as it is.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.CANCELLED".equals(action))    {
                // A cancel or error for an unqueued key changes nothing, and neither branch sends
                // any broadcast of its own.
                String  key = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.KEY");

                if (key != null && key.length() > 0 && isQueued(key))   {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);

                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }

                    releasePending();
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheUpdater.broadcast.ERROR".equals(action))    {
                String  key = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.KEY");

                if (key != null && key.length() > 0 && isQueued(key))   {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);

                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }

                    releasePending();
                }
            }
        }
    }

    /**
     * Handles saver results only for the file in savingFileName, so results for stale or other
     * saves are ignored. Each outcome clears savingFileName and then starts the load for any
     * pending key.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)   {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent      intent1;
                    String      pendingKey;

                    // The save time is stamped here, so hasChanged stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    intent1 = new Intent();

                    intent1.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.SAVED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(intent1);

                    savingFileName = "";

                    // The local pendingKey shadows the field, which is why the field is reached
                    // through AudioCacheService.this.
                    if ((pendingKey = AudioCacheService.this.pendingKey) != null && pendingKey.length() > 0)    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);

                        AudioCacheService.this.pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.CANCELLED".equals(action))    {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))  {
                    String      pendingKey;

                    AudioCacheService.this.broadcastCancelled(fileName);

                    savingFileName = "";

                    if ((pendingKey = AudioCacheService.this.pendingKey) != null && pendingKey.length() > 0)    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);

                        AudioCacheService.this.pendingKey = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheSaver.broadcast.ERROR".equals(action))    {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    String pendingKey;

                    // The error broadcast carries no file name, only an empty FILE extra.
                    AudioCacheService.this.broadcastError();

                    savingFileName = "";

                    if ((pendingKey = AudioCacheService.this.pendingKey) != null && pendingKey.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingKey);

                        AudioCacheService.this.pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results: a MERGE_AND_DELETE load folds an old file into the current map, and
     * a plain load makes the loaded map current if it is still for the current key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)   {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean doMerge;
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.MERGE_AND_DELETE", false)) {
                        doMerge = false;
                        // The current file is never merged into itself.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentKey)) {
                            AudioCacheMap oldCache = AudioCacheService.getCache(fileName);

                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.deleteListener = AudioCacheService.this.mapListener;
                                    oldCache.statusListener = AudioCacheService.this.mapStatusListener;

                                    if (oldCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                        oldCache.merge(AudioCacheService.this.cacheMap);

                                    // The old file's map becomes the current map and is stored
                                    // under currentKey, so that key now points at the merged data.
                                    AudioCacheService.this.cacheMap = oldCache;

                                    AudioCacheService.putCache(currentKey, cacheMap);
                                }

                                // getFileStreamPath resolves the old name inside the app's private
                                // files directory, and the file is deleted in the background.
                                File f = getFileStreamPath(fileName);

                                String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    // the result of deleting the old cache file is ignored
                                    FileDeleteTask d = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });

                                    d.execute(new String[]{path});
                                }

                                // The flag makes any later mergeAndDelete for this name start
                                // nothing.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0)  {
                                    // The old key is dropped, so only currentKey refers to the
                                    // merged map in the static table.
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }

                                doMerge = true;
                            }
                        }

                        // A merge counts only when the old map was found in the static table;
                        // stamping lastUpdateTime makes the merged data count as unsaved.
                        if (doMerge)    {
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentKey)) {
                        // Plain loads are applied only while their file is still current.
                        // setCurrent with swapData finds the map in the static table and merges in
                        // entries gathered while the load ran.
                        AudioCacheService.this.setCurrent(fileName, true);

                        String key;
                        if ((key = AudioCacheService.this.pendingKey) != null && key.length() > 0 && key.equals(fileName))
                            AudioCacheService.this.pendingKey = "";

                        // A completed load also counts as a change, so it is written back at the
                        // next releasePending or onDestroy.
                        lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                // A cancel is matched against loadingFileName, and loadingFileName is cleared
                // afterwards so the same key can be loaded again.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                // For a merge request, a missing file is only flagged, and no error broadcast is
                // sent.
                if (intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.ERROR".equals(action))    {
                String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");

                // Errors from merge requests are dropped; only the plain load in progress reports
                // an ERROR and clears loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A URL is processed when its download was tagged with
     * the current file, or when the current map already has an entry for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)   {
            String action = intent.getAction();

            boolean isCurrent = false;
            // The tag is the currentKey at the time download or cancelDownload sent the request; a
            // missing tag leaves isCurrent false.
            String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null)
                isCurrent = fileName.equals(AudioCacheService.this.currentKey);

            if ("com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");
                // A download started for another file still shows here if its URL is in the
                // current map.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Queuing the URL here makes its later DOWNLOADED, CANCELLED or ERROR
                    // broadcast count as queued.
                    addQueued(fromUri);

                    {
                        {
                            Intent      intent1 = new Intent();

                            intent1.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.DOWNLOADING");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", fromUri);
                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.TO_PATH", toPath);

                            localBroadcastManager.sendBroadcast(intent1);
                        }
                    }
                }
            }


            // This if is not chained to the one above, but the actions differ, so at most one
            // branch runs for each broadcast.
            if ("com.mivorio.dev241078.app226431.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)    {
                    if (isCurrent || cacheMap.contains(fromUri))    {
                        String toPath = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY", false);

                        if (autoPlay)  {
                            PendingIntent   autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226431.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null)
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }

                        // Worked out before the removal below, which would change the result of
                        // isQueued.
                        boolean result = isCurrent || isQueued(fromUri);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);

                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // A download tagged with the current file gives back a pending count even
                        // when it was not queued; the floor in releasePending keeps the count from
                        // going below zero.
                        if (result)  {
                            releasePending();
                        }
                    }

                    // For a download tagged with another file whose URL is also in the current
                    // map, both blocks run: the current map records it, and the updater records it
                    // for its own file.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH");

                        // the download belongs to another cache file; let the updater record it there
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)  {
                            Intent  intent1 = new Intent("com.mivorio.dev241078.app226431.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // All original extras are copied first, such as the autoplay flag and
                            // intent; the three set next override their keys.
                            if (intent != null)
                                intent1.putExtras(intent.getExtras());

                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME", fileName);
                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.KEY", fromUri);
                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.PATH", toPath);

                            // The updater's answer comes back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent1);
                        }
                    }
                }
            } else
            if ("com.mivorio.dev241078.app226431.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)   {
                    if (isCurrent || cacheMap.contains(fromUri))   {
                        // Missing extras read as 0. The byte counts are cast to int for the
                        // progress bar, so values above 2147483647 do not fit; for example, total
                        // 4000 and progress 1000 show a quarter-filled bar.
                        long progress = intent.getLongExtra("com.mivorio.dev241078.app226431.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev241078.app226431.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH");
                        Notification not;

                        if (toPath != null) {
                            int ending;
                            // Only the file name is shown, so "/x/a.mp3" becomes "a.mp3"; a
                            // backslash is looked for only when there is no slash, a path with
                            // neither stays whole, and a null path shows as empty text.
                            ending = toPath.lastIndexOf('/');
                            if (ending < 0)
                                ending = toPath.lastIndexOf('\\');
                            if (ending >= 0)
                                toPath = toPath.substring(ending + 1);
                        } else toPath = "";

                        not = getNotificationBuilder().
                                setContentText(toPath).
                                setProgress((int)total, (int)progress, false).
                                build();

                        // The same id as the foreground notification, so this replaces it in
                        // place.
                        notificationManager.notify(NOTIFICATION_ID, not);
                    }
                }
            } else
            if ("com.mivorio.dev241078.app226431.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED, and a download tagged with the current file or
                // still queued leaves the queue and gives back its pending count.
                boolean result;
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)    {
                    if (isCurrent || cacheMap.contains(fromUri))    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Worked out once before the removal; the condition of the if below
                        // repeats the same test.
                        result = isCurrent || isQueued(fromUri);

                        if (isCurrent || isQueued(fromUri))    {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);

                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }

                            if (result)  {
                                releasePending();
                            }
                        }
                    }
                }
            } else
            if ("com.mivorio.dev241078.app226431.FileDownloader.broadcast.ERROR".equals(action)) {
                // The item is marked ERROR, and an ERROR broadcast goes out. When the downloader's
                // message is present, it travels in the FILE extra; otherwise broadcastError sends
                // the empty form.
                boolean result;
                String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)   {
                    if (isCurrent || cacheMap.contains(fromUri))   {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            Intent      intent1 = new Intent();

                            intent1.setAction("com.mivorio.dev241078.app226431.AudioCache.broadcast.ERROR");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev241078.app226431.extra.FILE", message);

                            localBroadcastManager.sendBroadcast(intent1);
                        } else
                            broadcastError();

                        // As in the cancel branch, the queue check happens before the removal, and
                        // the pending count is given back only for current or queued downloads.
                        result = isCurrent || isQueued(fromUri);

                        if (isCurrent || isQueued(fromUri))    {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);

                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }

                            if (result)  {
                                releasePending();
                            }
                        }
                    }
                }
            }
        }
    }
}
