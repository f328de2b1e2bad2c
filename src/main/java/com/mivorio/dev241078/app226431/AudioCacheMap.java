/*
 * Keeps the audio cache's entries keyed by URL and turns them to and from a JSON object whose
 * "items" array sits in a private app file. Every touch of items holds this map's own lock. save
 * and merge copy entries out under a lock and then work on the copies, while load parses without
 * the lock and takes it only to put the results in. Getters hand out copies or plain values, so an
 * entry changes only through a setter, and setters create a missing entry on demand.
 */
package com.mivorio.dev241078.app226431;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CacheLoader;
import unnamed.CancellationToken;

/**
 * The audio cache's map from each URL to its CacheItem, saved to and loaded from a private JSON
 * file by name. It is shared between the main thread and the saver's and loader's worker threads,
 * so each access holds its lock; listeners are told outside it.
 */
public class AudioCacheMap {
    /**
     * Told when the file of an entry has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String url, String file, boolean success);
    }

    /** A map that stands for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public DeleteListener deleteListener;
    public CacheLoader.StatusListener statusListener;

    /**
     * LinkedHashMap keeps entries in the order they were first added, so save writes them in that
     * order; putting a key that is already there (as merge and load do) keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Field-by-field copy, so entries handed to callers or moved between maps never share an
     * object with this map's own entries.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.fileName = item.fileName;
        c.path = item.path;
        c.cached = item.cached;
        c.state = item.state;
        c.progress = item.progress;
        return c;
    }

    /** The entry for the URL, made when there is none; the caller holds the lock. */
    private CacheItem entry(String url) {
        // The URL doubles as the new item's fileName, which save writes as "url" and which load
        // and merge use as the key again.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = url;
            items.put(url, item);
        }
        return item;
    }

    /**
     * Takes every entry of the other map, which is the newer one: its entries replace those held
     * here under the same URL.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> taken = new ArrayList<>();
        // Copies the other map's entries under its lock and releases it before taking this map's
        // lock, so the two locks are never held together and two maps merging into each other
        // can't block each other.
        synchronized (other) {
            for (CacheItem item : other.items.values())
                taken.add(copy(item));
        }
        synchronized (this) {
            // put replaces an entry with the same URL, so the other map's entry wins there, while
            // entries found only in this map stay.
            for (CacheItem item : taken)
                items.put(item.fileName, item);
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** A copy of the URL's entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A miss gives a fresh empty item instead of null, so callers can read its fields
        // directly; changing the result never reaches the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized void setCached(String url, boolean cached) {
        // Setting a flag on an unknown URL creates its entry, keyed and named by that URL, like
        // every setter here.
        entry(url).cached = cached;
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            entry(url).state = status;
        }
        // The listener is read once into a local and called outside the lock, so a listener that
        // calls back into this map can't deadlock, and a listener cleared after the check is still
        // not null at the call.
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /** The local file of the URL's audio, or "" when it has none. */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // A new CacheItem's path is "", so an entry with no path set and a URL with no entry both
        // give "".
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    /** The folder downloaded audio is kept in. */
    public String getDirectory() {
        // The public Music folder of external storage with a "Mivorio" subfolder; nothing here
        // creates it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mivorio").getAbsolutePath();
    }

    /**
     * A file in the directory for the URL's audio: the name the URL suggests, after the URL's
     * hash so that two URLs ending in the same name get two files.
     */
    public String makePath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        // The prefix is the URL's hashCode in hex: a hash of 255 gives "ff_" plus the guessed
        // name, and a negative hash such as -1 gives "ffffffff_".
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Writes the map to the app's private file of that name. A cancel stops it before the file is
     * written, leaving the file as it was.
     */
    public void save(Context context, String fileName, CancellationToken token) throws IOException {
        // Snapshot under the lock, so building the JSON and writing the file never hold the lock.
        List<CacheItem> snapshot = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : items.values())
                snapshot.add(copy(item));
        }
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : snapshot) {
                // Checked before each entry, so a cancel stops a long save partway and returns
                // with nothing written.
                if (token != null && token.isCancelled())
                    return;
                JSONObject o = new JSONObject();
                o.put("url", item.fileName);
                o.put("path", item.path);
                o.put("cached", item.cached);
                o.put("state", item.state.name());
                o.put("progress", item.progress);
                array.put(o);
            }
            // The whole document is encoded before the file is opened. Opening it in MODE_PRIVATE
            // replaces the old contents, so the last cancel check comes before that, and an
            // earlier failure leaves the old file as it was.
            byte[] data = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            if (token != null && token.isCancelled())
                return;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        } catch (JSONException e) {
            // Wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    /**
     * Reads the app's private file of that name into this map; a missing file throws
     * FileNotFoundException. A cancel stops it before any entry is taken.
     */
    public void load(Context context, String fileName, CancellationToken token) throws IOException {
        // Reads the whole file in 8 KB chunks before parsing; a missing file throws
        // FileNotFoundException from openFileInput.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1) {
                // A cancel returns with the map unchanged, since entries are only put in at the
                // end.
                if (token != null && token.isCancelled())
                    return;
                buffer.write(chunk, 0, count);
            }
        }
        List<CacheItem> loaded = new ArrayList<>();
        try {
            // getJSONArray throws JSONException when the top object has no "items" array, and that
            // becomes the IOException below.
            JSONArray array = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (token != null && token.isCancelled())
                    return;
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Only "url" is required; a missing path, cached, state or progress falls back to
                // "", false, NONE or 0. A state name that is not a CacheState constant makes
                // valueOf throw IllegalArgumentException, which is caught below.
                item.fileName = o.getString("url");
                item.path = o.optString("path", "");
                item.cached = o.optBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                item.progress = o.optInt("progress");
                loaded.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + fileName, e);
        }
        // Entries go in only after every one has parsed, so a bad file or a cancel leaves the map
        // as it was; entries already held under the same URL are replaced.
        synchronized (this) {
            for (CacheItem item : loaded)
                items.put(item.fileName, item);
        }
    }
}
