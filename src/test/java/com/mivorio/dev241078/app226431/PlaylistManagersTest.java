/*
 * Runs the same expand, save and load sequence, plus its failures, against five playlist manager
 * IntentServices, each named by a station number in its actions and broadcasts. run() listens for
 * that station's broadcasts, hands the manager a playlist through its static setter, then sends
 * each command through handle(). handle() runs one intent synchronously on a new service and
 * returns the last broadcast it caused. Between loads the test edits the saved file directly: it
 * ages the timestamp, deletes the file, then overwrites it with text that is not a playlist.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The managers of the five stations whose screens are not in this code: EXPAND of a handed-over
 * playlist from four arrays, SAVE, LOAD of that file, LOAD of a file over 24 hours old, of no
 * file and of a file that is not a playlist, each answered by the manager's own broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share one prefix across all stations, while action and broadcast names carry the
     * station number.
     */
    private static final String EXTRA = "com.mivorio.dev241078.app226431.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receivers from earlier stations stay registered for the whole test, so handle clears this
     * log before each intent and only that intent's broadcasts are read.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        // The setters have different names but the same role: they give the manager the playlist
        // that EXPAND then fills.
        run("13802", Radio13802_PlaylistManager.class, Radio13802_PlaylistManager::setCurrentPlaylist);
        run("13840", Radio13840_PlaylistManager.class, Radio13840_PlaylistManager::setLastPlaylist);
        run("13841", Radio13841_PlaylistManager.class, Radio13841_PlaylistManager::setPlaylist);
        run("53370", Radio53370_PlaylistManager.class, Radio53370_PlaylistManager::setSharedPlaylist);
        run("53375", Radio53375_PlaylistManager.class, Radio53375_PlaylistManager::setCurrentPlaylist);
    }

    private <T extends IntentService> void run(String station, Class<T> manager,
                                                Consumer<Playlist> handOver) throws Exception {
        // For example, "13802" gives
        // "com.mivorio.dev241078.app226431.Radio13802.PlaylistManager.", which is followed by
        // "action." or "broadcast.".
        String prefix = "com.mivorio.dev241078.app226431.Radio" + station + ".PlaylistManager.";
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter(prefix + "broadcast."));
        String file = "Radio" + station + "_playlist.json";

        // The screen's way: a playlist with the station's folder, then EXPAND from its arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Radio" + station + "/folder";
        // The folder path set above comes back as PLAYLIST_ID in the answers to EXPAND and LOAD,
        // which shows the manager worked on this playlist.
        handOver.accept(expander.build());
        Intent expand = new Intent(prefix + "action.EXPAND");
        // The four arrays are passed as resource ids, and the manager reads them itself.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.core_playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.core_playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.core_playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.core_playlist_track_types);
        expand.putExtra(EXTRA + "FILENAME", file);
        Intent answer = handle(manager, expand, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
        assertEquals("Radio" + station + "/folder", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));

        // SAVE writes the expanded playlist to the named file, and the next LOAD reads it back.
        Intent save = new Intent(prefix + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", file);
        answer = handle(manager, save, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answer.getAction());
        assertEquals(file, answer.getStringExtra(EXTRA + "FILENAME"));

        Intent load = new Intent(prefix + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", file);
        answer = handle(manager, load, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals("Radio" + station + "/folder", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));

        // The saved file, dated 25 hours back, is over the default max age of 24 hours.
        ageFile(file, 25L * 60 * 60 * 1000);
        answer = handle(manager, load, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));

        // With the file gone, the same LOAD answers NOT_FOUND rather than STALE.
        context.deleteFile(file);
        answer = handle(manager, load, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

        // Text that does not parse as a playlist gives ERROR_LOADING, which is distinct from
        // NOT_FOUND.
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        answer = handle(manager, load, prefix);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
    }

    /** Hands one intent to a new manager as its worker thread would; returns the last broadcast. */
    private <T extends IntentService> Intent handle(Class<T> manager, Intent intent, String prefix) {
        received.clear();
        // handleIntent runs onHandleIntent on the test thread, so all of the manager's work is
        // done when this line returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered on the main looper, so they arrive only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no broadcast from " + prefix, received.isEmpty());
        // A manager may send more than one broadcast, and the final one is taken as its answer.
        return received.get(received.size() - 1);
    }

    private static IntentFilter filter(String broadcastPrefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcastPrefix + name);
        }
        // An intent without categories matches anyway. This lets broadcasts that carry the default
        // category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Requires the file to hold a JSON object with a long "timestamp". The file is read byte by
     * byte and rewritten in full with the shifted value.
     */
    private void ageFile(String file, long byMillis) throws Exception {
        FileInputStream in = context.openFileInput(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        in.close();
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - byMillis);
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }
}
