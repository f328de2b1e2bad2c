/*
 * Holds one station's tracks together with the playback position and modes, and moves that
 * position forward and back. Tracks arrive in two ways. PlaylistExpander collects items from
 * parallel string arrays and copies its header fields into a fresh Playlist in build.
 * PlaylistLoader parses a JSON file written by its own save back into a Playlist. Both helpers
 * carry a volatile state that another thread can set to CANCELLED, and their work checks it
 * between steps. Shuffling in every playlist draws from one shared Random.
 */
package com.mivorio.dev241078.app226431;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with where playback stands in it (current index, repeat mode, play
 * order). {@link PlaylistExpander} builds one from a station's four string arrays (files, titles,
 * descriptions, track types); {@link PlaylistLoader} saves one to a JSON file in the app's files
 * and loads it again.
 */
public class Playlist {

    /** What happens at the end of a track: stop, play the track again, or go on through the list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The order tracks follow one another in. */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** When a station's playlist is expanded from its arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** Who moves to another track: the listener (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String genre;
    /** Further header fields that single managers carry from a playlist to its expansion. */
    public String date, copyright, type, extra;
    /**
     * Copied over by build, but not part of the JSON that PlaylistLoader writes and reads.
     */
    public String trackFiles, trackTitles, trackDescriptions, trackTypes;
    /** Assets folder that asset uris are relative to. */
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The player's state when the screen last took the playlist over from the service. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by build and getPlaylist in this class; nothing here removes items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Not checked against the list when set. getCurrentItem returns null for an index outside the
     * list, while advance and moveToPrevious work from whatever value is stored.
     */
    private int currentIndex;

    /**
     * Shared by every playlist; advance draws shuffle positions from it.
     */
    private static Random random = new Random();

    Playlist() {
    }

    /** Nothing is shared between playlists but the shuffle's random source; makes it ready. */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the station's arrays call for the background expand: a files array with tracks
     * and a track types array of the same length.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        try {
            // getStringArray throws NotFoundException for an id that is not a string array, and
            // the catch turns that into false. For example, 3 files and 3 types give true, while 3
            // files and 2 types, or 0 files, give false.
            String[] files = res.getStringArray(filesResId);
            String[] types = res.getStringArray(trackTypesResId);
            return files.length > 0 && types.length == files.length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when index is outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when index is outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the first item with that uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is decided by AudioItem.isSameAs, not by reference, and the first match
            // wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist (same id), though its tracks may have been expanded again. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same. Tracks and positions are not compared.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Moves to the next track as the play order and repeat mode say: a random other track when
     * shuffling, else the following one, from the last back to the first only with ALL_TRACKS.
     * A MANUAL advance always moves; an automatic one with ONE_TRACK stays on the track.
     *
     * @return whether there is a current track to play
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance under ONE_TRACK keeps currentIndex and reports true, so the same
        // track plays again. A manual skip falls through and moves.
        if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
            // Draws one of size-1 slots and shifts every slot at or past the current index up by
            // one, so the current track is never picked. With 5 tracks and currentIndex 2,
            // nextInt(4) gives 0 to 3, which map to 0, 1, 3 or 4. Shuffle with more than one track
            // always returns true, whatever the repeat mode.
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        // A single track under SHUFFLE also arrives here, because the shuffle branch needs more
        // than one track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last track, ALL_TRACKS or a manual skip wraps to 0. An automatic advance with OFF
        // returns false and leaves currentIndex on the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS || mode == AdvanceMode.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public boolean moveToPrevious(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // With 4 tracks, index 0 goes to 3 and index 2 goes to 1. Repeat mode and play order are
        // not consulted.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /** Back to the first track. */
    public void reset() {
        currentIndex = 0;
    }

    /**
     * Builds a playlist, either on a screen from its context and string array resources, or in a
     * playlist manager from a playlist's id and title and the four string arrays it read.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand first runs, RUNNING during expansion, and FINISHED after build.
         * CANCELLED once cancel is called, and no later step in this class changes it back.
         */
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String genre;
        public String date, copyright, type, extra;
        public String trackFiles, trackTitles, trackDescriptions, trackTypes;
        /** The assets folder of the station, the built playlist's folder. */
        public String path;
        public String ownerClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        /**
         * Filled by expand, possibly across several calls, and copied into the playlist by build.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand before its
         * next track.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Reads the four string arrays from the resources and adds their tracks. */
        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file: its title, description and track type from the same position
         * of the other arrays (missing entries are empty, a missing type is a file). Stops early
         * when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Only a pending expander moves to RUNNING. A cancelled one stays cancelled, and the
            // loop below adds nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                // For example, files {a, b, c} with titles {x} and null trackTypes give titles x,
                // "" and "", and each type comes from parsing "".
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A null array, or one shorter than files, yields "" rather than throwing.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The playlist of what was set and added. A screen names its playlist by path alone, a
         * manager by id alone: each stands for the other when missing, as id and assets folder.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // For example, a screen's expander with path "music" and no id gives id and folder
            // "music". A manager's expander with id "p1" and no path gives id and folder "p1".
            playlist.id = id != null ? id : path;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.genre = genre;
            playlist.date = date;
            playlist.copyright = copyright;
            playlist.type = type;
            playlist.extra = extra;
            playlist.trackFiles = trackFiles;
            playlist.trackTitles = trackTitles;
            playlist.trackDescriptions = trackDescriptions;
            playlist.trackTypes = trackTypes;
            playlist.folder = path != null ? path : id;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.playOrder = playOrder;
            playlist.expandMode = expandMode;
            // The items go into the new playlist's own list, so later expand calls on this
            // expander do not change it.
            playlist.items.addAll(items);
            // A cancelled expander stays CANCELLED even though build still returns a playlist, so
            // callers check isCancelled after build.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files, with the time it was saved, and loads
     * it again: {@link #load} reads the file and its {@link #timestamp}, {@link #getPlaylist}
     * builds the playlist from it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile because the manager sets CANCELLED directly from another thread.
         * load checks it only at its start and before marking FINISHED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        /**
         * Set by the constructor for saving, and replaced by the playlist that getPlaylist parses.
         */
        private Playlist playlist;
        /**
         * Holds the parsed file between load and getPlaylist. It is null until a load succeeds,
         * and null again after the file's JSON fails to parse.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the named file from the app's files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read; a file that isn't a saved playlist leaves the
         *                     loader FAILED
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps json null.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KiB chunks until the stream returns -1, then decodes the whole as
                // UTF-8, the encoding save writes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails here with a JSONException, so it counts
                // as not a saved playlist.
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during the read stays CANCELLED instead of turning into
                // FINISHED.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                json = null;
                state = LoaderState.FAILED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // The stream is closed on every path that opened it.
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist of the loaded file, or the one handed to the constructor. */
        public Playlist getPlaylist(Context context) {
            // Without a parsed file, as with a loader made for saving, the constructor's playlist
            // (or null) is returned.
            if (json == null) {
                return playlist;
            }
            try {
                Playlist p = new Playlist();
                p.id = str(json, "id");
                p.title = str(json, "title");
                p.author = str(json, "author");
                p.description = str(json, "description");
                p.imageUrl = str(json, "imageUrl");
                p.link = str(json, "link");
                p.genre = str(json, "genre");
                p.folder = str(json, "folder");
                p.ownerClassName = str(json, "ownerClassName");
                // Enum names must match exactly. An unknown name throws IllegalArgumentException,
                // which the catch below turns into FAILED and a null result.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                // Restored as saved, without being checked against the number of items.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Only trackType must be present and valid. Any other track key that is
                    // missing or null comes back as null.
                    p.items.add(new AudioItem(str(t, "uri"), str(t, "title"),
                            str(t, "description"), AudioItem.TrackType.valueOf(t.getString("trackType")),
                            str(t, "album"), str(t, "artist"), str(t, "year")));
                }
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for a missing key and for a JSON null. Because put with a null value
            // leaves the key out, a null field that save writes reads back here as null.
            return o.isNull(key) ? null : o.optString(key);
        }

        /** Writes the playlist handed to the constructor to the named file, with the time now. */
        public void save(Context context, String filename) throws IOException {
            // A loader built without a playlist fails here, before its state changes.
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The save time in ms is what load reads back into timestamp for the manager's age
                // check.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("genre", playlist.genre);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                // The keys and enum names written here are the ones getPlaylist reads back.
                // Renaming either side stops files that are already saved from loading.
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playOrder", playlist.playOrder.name());
                o.put("expandMode", playlist.expandMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("trackType", item.trackType.name());
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                o.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of that name and keeps the file to this
                // app.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only after the stream is closed. A JSON error is wrapped in an
                // IOException so that callers handle one failure type.
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
