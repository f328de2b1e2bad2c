/*
 * Drives AudioCacheService under Robolectric against a real local HTTP server. Each test starts
 * service actions and takes the requests the service queued for its helper services off the shadow
 * application. It runs those helpers by hand, then idles the main looper so local broadcasts
 * arrive and are recorded. State is shared through the static cache registry and on disk, so
 * tearDown clears the registry entries these tests use.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.NetworkState;

/**
 * The audio cache's jobs: downloads from a local HTTP server through FileDownloader, the
 * updater, deletes, and the cache map saved by AudioCacheSaver and loaded by AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    /**
     * 300,000 bytes, filled in setUp with i cast to byte, so a truncated or zero-filled copy fails
     * the array comparison.
     */
    private static final byte[] AUDIO = new byte[300_000];

    private final Context context = RuntimeEnvironment.getApplication();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/page.html", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 6 is the byte length of <html>, which is the whole body.
            ex.sendResponseHeaders(200, 6);
            try (OutputStream out = ex.getResponseBody()) { out.write("<html>".getBytes()); }
        });
        // 5 MB sent in two parts: the second waits until the test has cancelled.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 5 MB (5,242,880 bytes) but sends only 1 MB at first, so a download can be
            // cancelled partway with a known upper bound on the file size.
            ex.sendResponseHeaders(200, 5 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                slowStarted.countDown();
                // Waits at most 10 seconds, then sends the rest whether or not the latch was
                // released.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[4 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Gives NetworkState the context that its connectivity check needs.
        NetworkState.init(context);
        // Replaces the task executor with one that runs each task inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);    // file deletes run at once
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // The service's own broadcast actions share one prefix and are added suffix by suffix.
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.mivorio.dev241078.app226431.AudioCache.broadcast." + a);
        filter.addAction(FileDownloader.ACTION_BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.ACTION_BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.ACTION_BROADCAST_DOWNLOADED);
        // An intent that carries a category matches only if the filter lists it, so broadcasts
        // tagged with CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver = new BroadcastReceiver() {
            // Snapshots the notification at each progress broadcast, so a test can read the
            // progress it showed at that moment.
            @Override
            public void onReceive(Context c, Intent intent) {
                // the service's receiver, registered first, has already shown the progress
                if (FileDownloader.ACTION_BROADCAST_PROGRESS.equals(intent.getAction()))
                    intent.putExtra("notification", shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(AudioCacheService.NOTIFICATION_ID));
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives the test: its receivers leave with it
        controller.destroy();
        // Unregistering keeps this test's receiver from collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
        // The registry is static, so entries are dropped by putting null, which keeps one test's
        // maps out of the next.
        for (String key : new String[]{CACHE, "other.dat", "Radio13800_cache.dat"})
            AudioCacheService.putCache(key, null);
    }

    /** The next request started for that service, passing over those of others. */
    private Intent next(Class<?> cls) {
        Intent intent;
        // Pops queued service starts until one for the class is found, discarding the rest; an
        // empty queue fails the assertion.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("not started: " + cls.getSimpleName(), intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs an IntentService's work for the request, then delivers what it broadcast. */
    private <T extends IntentService> void handle(Class<T> cls, Intent intent) {
        // A fresh worker is built and created for each request, so no state carries over between
        // handled intents.
        T worker = Robolectric.buildIntentService(cls, intent).create().get();
        try {
            // onHandleIntent is protected, so it is called by reflection, and the call runs
            // synchronously on the test thread.
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Local broadcasts are posted to the main looper, so idling it delivers them to the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : broadcasts)
            n += action.equals(i.getAction()) ? 1 : 0;
        return n;
    }

    /** The first broadcast of the service's own with that action. */
    private Intent broadcast(String action) {
        // Compares the full action built from the service's prefix, so only an exact suffix match
        // counts.
        for (Intent i : broadcasts)
            if (i.getAction().equals("com.mivorio.dev241078.app226431.AudioCache.broadcast." + action))
                return i;
        return null;
    }

    /** Starts the service with an action for a URL. */
    private void start(String action, String url) {
        Intent intent = new Intent("com.mivorio.dev241078.app226431.AudioCache.action." + action);
        intent.putExtra("com.mivorio.dev241078.app226431.extra.FROM_URI", url);
        // Calls onStartCommand directly with start id 1, as the system would after startService.
        service.onStartCommand(intent, 0, 1);
    }

    /** A DOWNLOAD of the current cache file: fetched with progress, kept, then the map is saved. */
    @Test
    public void downloadLandsInCache() throws Exception {
        String url = base + "/track.mp3";
        service.switchFile(CACHE);
        // switchFile queues a loader request; it is taken off the queue here but not run.
        next(AudioCacheLoader.class);
        start("DOWNLOAD", url);
        handle(FileDownloader.class, next(FileDownloader.class));

        String path = service.cachePath(url);
        // The file on disk must match all 300,000 bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertTrue(service.isCached(url));
        // The item's state is DOWNLOADED once the downloader's broadcast has been handled.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH"));
        Notification progress = null;
        for (Intent i : broadcasts)
            if (i.getAction().equals(FileDownloader.ACTION_BROADCAST_PROGRESS))
                progress = i.getParcelableExtra("notification");
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress equal to the maximum shows that the last progress broadcast covered the whole
        // body.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the last download ended, so the changed map is saved
        handle(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertNotNull(broadcast("SAVED"));
        AudioCacheMap saved = new AudioCacheMap();
        // A fresh map read from disk checks what was persisted, independent of the service's
        // memory.
        saved.load(context, CACHE, null);
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));

        // a file already cached is not fetched again, and the service leaves the foreground
        start("DOWNLOAD", url);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A download that ends after the service moved to another file is recorded in its own file. */
    @Test
    public void updaterRecordsDownloadOfAnotherFile() throws Exception {
        String url = base + "/track.mp3";
        service.switchFile(CACHE);
        next(AudioCacheLoader.class);
        start("DOWNLOAD", url);
        Intent download = next(FileDownloader.class);
        // The service switches files before the download completes, so the result is expected to
        // go to the updater rather than to the current map.
        service.switchFile("other.dat");

        handle(FileDownloader.class, download);
        Intent update = next(AudioCacheUpdater.class);
        // The updater is told the file the download started under, not other.dat.
        assertEquals(CACHE, update.getStringExtra("com.mivorio.dev241078.app226431.extra.AUDIO_CACHE_FILENAME"));
        handle(AudioCacheUpdater.class, update);

        AudioCacheMap map = new AudioCacheMap();
        map.load(context, CACHE, null);
        assertTrue(map.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(map.getPath(url)).toPath()));
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra("com.mivorio.dev241078.app226431.extra.FROM_URI"));
        // The service now serves other.dat, where the URL was never downloaded.
        assertFalse(service.isDownloaded(url));
    }

    /** An HTML page served for the audio is refused: an error, and nothing kept. */
    @Test
    public void htmlIsRefused() {
        String url = base + "/page.html";
        start("DOWNLOAD", url);
        handle(FileDownloader.class, next(FileDownloader.class));

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isCached(url));
        // No partial file is left at the path the URL maps to.
        assertFalse(new File(service.cachePath(url)).exists());
        // The reason comes in the FILE extra as this exact text.
        assertEquals("Unacceptable content-type.", broadcast("ERROR").getStringExtra("com.mivorio.dev241078.app226431.extra.FILE"));
    }

    /** DELETE removes the downloaded file and marks its entry as not cached. */
    @Test
    public void deleteRemovesFile() throws Exception {
        String url = base + "/track.mp3";
        start("DOWNLOAD", url);
        handle(FileDownloader.class, next(FileDownloader.class));
        File file = new File(service.cachePath(url));
        assertTrue(file.exists());

        start("DELETE", url);
        // Idling runs the delete's work that was posted to the main looper and delivers its
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After a delete the entry stays known but returns to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra("com.mivorio.dev241078.app226431.extra.TO_PATH"));
    }

    /** A map saved by the saver is loaded again by the loader; an old file is merged in and deleted. */
    @Test
    public void saveLoadAndMergeAndDelete() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setPath("http://old", "/music/old.mp3");
        old.setCached("http://old", true);
        // Puts a map under the second file name, saves it to disk with the saver, then drops it
        // from the registry so that only the file holds it.
        AudioCacheService.putCache("Radio13800_cache.dat", old);
        Intent save = new Intent().putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", "Radio13800_cache.dat");
        handle(AudioCacheSaver.class, save);
        AudioCacheService.putCache("Radio13800_cache.dat", null);

        service.switchFile(CACHE);
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertNotNull(broadcast("ERROR"));    // no file yet
        // Marks an entry in the in-memory map before the merge, to check that merging keeps it.
        service.setCached("http://new", true);

        // The merge ends in another loader request, which is run next.
        service.mergeAndDelete("Radio13800_cache.dat");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertNotNull(broadcast("LOADED"));
        assertFalse(context.getFileStreamPath("Radio13800_cache.dat").exists());
        assertTrue(service.isCached("http://old"));
        // The merged entry keeps the path the old file stored.
        assertEquals("/music/old.mp3", service.cachePath("http://old"));
        assertTrue(service.isCached("http://new"));

        // saved, then loaded again into an empty registry
        service.onStartCommand(new Intent("com.mivorio.dev241078.app226431.AudioCache.action.SAVE_CACHE"), 0, 2);
        handle(AudioCacheSaver.class, next(AudioCacheSaver.class));
        // Dropping the registry entry forces the loader to rebuild the map from the saved file
        // alone.
        AudioCacheService.putCache(CACHE, null);
        handle(AudioCacheLoader.class, new Intent().putExtra("com.mivorio.dev241078.app226431.extra.FILENAME", CACHE));
        AudioCacheMap loaded = AudioCacheService.getCache(CACHE);
        assertTrue(loaded.isCached("http://old") && loaded.isCached("http://new"));
    }

    /** A download cancelled mid-way ends CANCELLED, stops reading, and is not kept as cached. */
    @Test
    public void cancelMidWay() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", url);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);    // queued for its worker thread
        // Blocks until the server has flushed the first megabyte, so the download is under way.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);

        // The cancel reaches the downloader as another queued start request.
        service.cancelDownload(url);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        downloader.destroy();    // as the system does after the downloader's stopSelf
        slowRelease.countDown();
        // Polls for up to 1000 × 10 ms = 10 s, idling the main looper each time so broadcasts sent
        // from the worker thread are delivered.
        for (int i = 0; i < 1000 && count(FileDownloader.ACTION_BROADCAST_CANCELLED) < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, count(FileDownloader.ACTION_BROADCAST_CANCELLED));
        assertEquals(0, count(FileDownloader.ACTION_BROADCAST_DOWNLOADED));
        // The service records the cancel in the item's state instead of leaving it DOWNLOADING.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.isCached(url));
        // Fewer than 5,242,880 bytes on disk shows that reading stopped before the body ended.
        assertTrue(new File(service.cachePath(url)).length() < (5 << 20));

        // a cancel with no target and no extras cancels whatever runs
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        // A new downloader receives the bare cancel and answers with one more CANCELLED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, count(FileDownloader.ACTION_BROADCAST_CANCELLED));
    }
}
