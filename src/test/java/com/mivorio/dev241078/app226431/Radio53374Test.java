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
 * Radio53374 from the launcher: its playlist, its scrambled player buttons (button_next pauses,
 * button_previous stops, button_playlist goes back, button_skip_forward on), modes, sharing and
 * track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53374Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53374.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio53374> controller = app.open(Radio53374.class);
            Radio53374 screen = controller.get();
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.time)).getText().toString());
            screen.findViewById(R.id.button_skip_forward).performClick();
            app.runServices();
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.button_playlist).performClick();
            app.runServices();
            assertEquals(0, audio.getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.button_next).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            int shown = screen.findViewById(R.id.time).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.time).getVisibility());
            screen.findViewById(R.id.button_previous).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            screen.findViewById(R.id.button_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            assertEquals(screen.getString(R.string.repeat_text_one_track), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.button_playlist_mode).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_set_playlist_repeat_all));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_save));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 2).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(menu.size() - 1));
            assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                    .endsWith("/radio53374/talk"));

            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.shoutcastValue)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.trackTitle)).getText().toString()
                    .contains(StationTestSupport.SONG));

            controller.pause().stop().destroy();
            controller = app.open(Radio53374.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.track_list)).getAdapter().getItemCount());
            controller.pause().stop().destroy();
        }
    }
}
