/*
 * Holds only the nested listener; no loading methods are declared here.
 */
package unnamed;

import com.mivorio.dev241078.app226431.CacheItem;

/**
 * What the audio cache offers its clients: they hear of each item's changed state through a
 * StatusListener.
 */
public interface CacheLoader {
    /**
     * Told the new state of the item stored under a key (its URL).
     */
    interface StatusListener {
        void onStatus(String key, CacheItem.CacheState status);
    }
}
