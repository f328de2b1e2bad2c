/*
 * Runs each load request on the IntentService's single worker thread: it reads the named file into
 * a fresh AudioCacheMap, hands that map to AudioCacheService only when the load ran to the end
 * uncancelled, and then answers with one local broadcast. The loadTask field is the one piece of
 * state shared with the main thread. It is set before the load starts and cleared in finally, so
 * onDestroy can cancel whatever load is still running.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CancellationToken;
import unnamed.SimpleCancellationToken;

/**
 * Loads an audio cache file on a worker thread and puts its map in AudioCacheService's registry
 * under the file's name. It answers with a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast that carries the request's extras (the file name and, for a merge, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * is null whenever no load is running.
     */
    private volatile CancellationToken loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Copies every extra of the request onto the reply, so the receiver can tell which file and
     * which kind of request it answers; a request with no extras gets a reply with none.
     */
    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            broadcast.putExtras(request.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every path through onHandleIntent ends in
        // broadcast, which needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped ends as CANCELLED.
        CancellationToken task = loadTask;
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev241078.app226431.extra.FILENAME");
        // A missing or empty name can't open a file, so the request gets ERROR without any load
        // being tried.
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap();
        CancellationToken task = new SimpleCancellationToken();
        loadTask = task;
        try {
            map.load(this, fileName, task);
            // A cancel makes load return normally rather than throw, so only the token tells a
            // partial map from a complete one, and a partial map is never put in the registry.
            if (task.isCancelled()) {
                broadcast("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.putCache(fileName, map);
                broadcast("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own answer
            // instead of ERROR.
            broadcast("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev241078.app226431.AudioCacheLoader.broadcast.ERROR", intent);
        } finally {
            loadTask = null;
        }
    }
}
