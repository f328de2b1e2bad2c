/*
 * Checks Playlist on its own. It covers building a playlist from the four core_playlist resource
 * arrays, a save and load round trip through PlaylistLoader, the loader's two ways of failing, and
 * how advance and moveToPrevious move the current index under each repeat mode.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Modes that are not the defaults are set before loading, so the round trip shows they survive
     * a save.
     */
    private Playlist expandFromResources() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Radio00000/folder";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.playOrder = Playlist.PlayOrder.SHUFFLE;
        return expander.loadResources(context, R.array.core_playlist_files,
                R.array.core_playlist_titles, R.array.core_playlist_descriptions,
                R.array.core_playlist_track_types).build();
    }

    @Test
    public void expandsOneTrackPerFileFromTheFourArrays() {
        Playlist playlist = expandFromResources();
        // The resources hold two tracks, and index 1 is the one checked.
        assertEquals(2, playlist.size());
        assertEquals("two.mp3", playlist.getItem(1).uri);
        assertEquals("Two", playlist.getItem(1).title);
        assertEquals("The second track", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("Radio00000/folder", playlist.folder);
        // The expander's path becomes both the folder and the id.
        assertEquals("Radio00000/folder", playlist.id);
    }

    @Test
    public void savedPlaylistLoadsAgain() throws Exception {
        Playlist saved = expandFromResources();
        saved.setCurrentIndex(1);
        // Taken before save, so the timestamp written during save must be at least this value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Two", loaded.getItem(1).title);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals("Radio00000/folder", loaded.folder);
    }

    /**
     * A missing file throws instead of marking the loader as failed. Bad content is handled
     * differently, below.
     */
    @Test(expected = FileNotFoundException.class)
    public void loadingNoFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(context, "none.json");
    }

    @Test
    public void aFileThatIsNoPlaylistFailsTheLoader() throws Exception {
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Content that does not parse does not throw. It leaves isFailed true instead.
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = expandFromResources();
        playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        // Index 1 is the last of two, so with repeat OFF an automatic advance has nowhere to go
        // and returns false.
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns true and keeps index 1.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 1, to 0.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // A manual previous from 0 wraps back to 1.
        assertTrue(playlist.moveToPrevious(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }
}
