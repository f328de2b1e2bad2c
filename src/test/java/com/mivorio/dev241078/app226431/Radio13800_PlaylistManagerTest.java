/*
 * Drives Radio13800_PlaylistManager under Robolectric by creating the service and calling
 * onHandleIntent directly with LOAD and EXPAND intents, then collects the local broadcasts it
 * sends. setUp registers one receiver that appends every matching broadcast to a shared list.
 * handle clears that list, runs one intent, idles the main looper so queued deliveries arrive, and
 * returns the broadcast names with the common prefix cut off. The tests compare those names, the
 * STATUS extra of the first broadcast, and the pending playlist the manager keeps between calls
 * through its static getter and setter.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PlaylistStatus;

/**
 * Radio13800's playlist through its manager, with the intents Radio13800 sends: the first LOAD
 * finds no file, EXPAND builds the list from the station's arrays and saves it, the next LOAD reads
 * it back; a file older than the max age is not loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13800_PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a suffix, so
     * handle can cut a full broadcast name down to a suffix such as PLAYLIST_LOADED.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.";
    /**
     * Extras use their own prefix with no Radio13800 segment, so it cannot be built from PREFIX.
     */
    private static final String EXTRA = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
    private static final String FILE = "Radio13800_playlist.json";

    private Context context;
    /**
     * Holds only the broadcasts of the last handle call, since handle clears it first; tests read
     * index 0 for the STATUS extra.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent with no categories still matches this filter; one that carries categories
        // matches only if each of them is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcasts reach the list, so an assertion on the returned names sees no
        // other action the manager might send.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns suffixes in arrival order; an EXPAND with saving gives [PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED].
     */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        // Calling onHandleIntent on the created service runs the intent on the test thread and
        // returns once it has been handled.
        Robolectric.buildIntentService(Radio13800_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast posts its deliveries to the main looper, so without
        // idling it the list would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            // A name ending in "broadcast.ERROR" after PREFIX becomes "ERROR".
            names.add(b.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    /**
     * maxAge is in milliseconds: the tests pass 86400000, one day, to accept a fresh file and 1 to
     * make a saved file stale.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio13800_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Sets a pending playlist from an expander with the station id, then handles EXPAND with the
     * four resource arrays, FILE and saving on, and asserts both broadcasts in that order.
     */
    private void expandAndSave() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Radio13800/radio_playlist_226431_241078_13800";
        // The pending playlist must be set before EXPAND is handled; the test later reads the
        // expanded list back through getPendingPlaylist.
        Radio13800_PlaylistManager.setPendingPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio13800_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving on, PLAYLIST_SAVED must follow PLAYLIST_EXPANDED, and the later LOAD depends
        // on the file written here.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(intent));
    }

    @Test
    public void firstStartExpandsAndSavesThenLoads() {
        // Before any expansion, LOAD answers PLAYLIST_NOT_LOADED and gives NOT_FOUND as the
        // status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(86400000L)));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        Playlist expanded = Radio13800_PlaylistManager.getPendingPlaylist();
        String[] files = context.getResources().getStringArray(R.array.files);
        // One item for each entry of R.array.files, and item 0 keeps the first file as its uri
        // with a stream track type.
        assertEquals(files.length, expanded.size());
        assertEquals(files[0], expanded.getItem(0).uri);
        assertTrue(expanded.getItem(0).trackType.isStream());
        assertEquals(PlaylistStatus.SAVED, Radio13800_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the pending playlist first means the playlist compared below can only have come
        // from the file.
        Radio13800_PlaylistManager.setPendingPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(86400000L)));
        assertTrue(expanded.isSameAs(Radio13800_PlaylistManager.getPendingPlaylist()));
    }

    @Test
    public void fileOlderThanMaxAgeIsNotLoaded() {
        expandAndSave();
        File file = context.getFileStreamPath(FILE);
        assertTrue(file.exists());
        // The age is read from the time saved in the file: a max age of 1 ms has passed once
        // the clock moves on.
        long saved = System.currentTimeMillis();
        // If saved is 1000, the loop ends at 1002 or later, so the saved time is at least 2 ms old
        // and exceeds the 1 ms max age.
        while (System.currentTimeMillis() <= saved + 1) {
            Thread.yield();
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load(1L)));
        // STALE, unlike NOT_FOUND in the first test, shows that the file existed but was too old.
        assertEquals(PlaylistStatus.STALE.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
