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
 * Radio53356 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53356Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53356.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio53356> controller = app.open(Radio53356.class);
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            controller.pause().stop().destroy();
            controller = app.open(Radio53356.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            Radio53356 screen = controller.get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            assertTrue(app.audio.get().isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.best_buttons_time_view)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.now_playing)).getText().length() > 0);
            screen.findViewById(R.id.best_buttons_forward_button).performClick();
            app.runServices();
            assertEquals(1, app.audio.get().getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.best_buttons_rewind_button).performClick();
            app.runServices();
            assertEquals(0, app.audio.get().getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.best_buttons_prev_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, app.audio.get().getState());
            int shown = screen.findViewById(R.id.best_buttons_time_view).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.best_buttons_time_view).getVisibility());
            screen.findViewById(R.id.best_buttons_next_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, app.audio.get().getState());

            Playlist playing = app.audio.get().getPlaylist();
            screen.findViewById(R.id.button_repeat_mode).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            screen.findViewById(R.id.button_mode_order).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, playing.playOrder);
            assertEquals(screen.getString(R.string.message_playlist_mode_shuffle_on), ShadowToast.getTextOfLatestToast());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_track));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio53356/"));

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 1).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.TrackInfoShoutcast)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.TrackInfoTitle)).getText().toString()
                    .contains(StationTestSupport.SONG));
            controller.pause().stop().destroy();
        }
    }
}
