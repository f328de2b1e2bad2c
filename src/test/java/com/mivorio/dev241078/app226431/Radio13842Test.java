package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio13842 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13842Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13842.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio13842> controller = app.open(Radio13842.class);
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            controller.pause().stop().destroy();
            controller = app.open(Radio13842.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            Radio13842 screen = controller.get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.podcast_list_view);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            assertTrue(app.audio.get().isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.podcast_progress_text)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.podcast_status_text)).getText().length() > 0);
            screen.findViewById(R.id.shuffle).performClick();
            app.runServices();
            assertEquals(1, app.audio.get().getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.clear).performClick();
            app.runServices();
            assertEquals(0, app.audio.get().getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.podcast_pause_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, app.audio.get().getState());
            int shown = screen.findViewById(R.id.podcast_progress_text).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.podcast_progress_text).getVisibility());
            screen.findViewById(R.id.podcast_next_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, app.audio.get().getState());

            Playlist playing = app.audio.get().getPlaylist();
            screen.findViewById(R.id.loop).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            screen.findViewById(R.id.repeat).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, playing.playOrder);
            assertEquals(screen.getString(0x7f0d010e), ShadowToast.getTextOfLatestToast());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio13842/"));

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 1).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.track_shoutcast)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.track_title)).getText().toString()
                    .contains(StationTestSupport.SONG));
            controller.pause().stop().destroy();
        }
    }
}
