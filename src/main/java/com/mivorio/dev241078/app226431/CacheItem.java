/*
 * A plain mutable record of one cache entry with public fields whose defaults of "", false, NONE
 * and 0 read as "nothing known yet".
 */
package com.mivorio.dev241078.app226431;

/**
 * One entry of the audio cache: the key it is filed under (the URL its audio comes from), where
 * that audio is kept on disk, whether the file is there, the entry's state and its progress.
 */
public class CacheItem {
    /**
     * The state of a cached item, from its download to its playback.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** The key the item is filed under in the cache: the URL its audio is downloaded from. */
    public String fileName = "";
    /** The local file that holds the downloaded audio. */
    public String path = "";
    /** Whether the downloaded file is in the cache. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new item that holds nothing.
     */
    public static CacheItem empty() {
        // A fresh object on each call, so a caller can change it without touching any other item.
        return new CacheItem();
    }
}
