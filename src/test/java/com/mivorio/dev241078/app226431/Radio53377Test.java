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
 * Radio53377 from the launcher, which names its views by number (the names pinned for them):
 * its playlist, its control bar (backward_button pauses, forward_button stops, shuffle goes on,
 * clear back, repeat switches the order and loop the repeat mode), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53377Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53377.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio53377> controller = app.open(Radio53377.class);
            Radio53377 screen = controller.get();
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_main);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.time)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.status)).getText().length() > 0);
            screen.findViewById(R.id.shuffle).performClick();
            app.runServices();
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.clear).performClick();
            app.runServices();
            assertEquals(0, audio.getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.backward_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            int shown = screen.findViewById(R.id.time).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.time).getVisibility());
            screen.findViewById(R.id.forward_button).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            screen.findViewById(R.id.loop).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            assertEquals(screen.getString(R.string.loop_one_toast), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.repeat).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all_tracks));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
            assertEquals(screen.getString(R.string.msg_TestCompleted), ShadowToast.getTextOfLatestToast());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareAction));
            assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 2).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(menu.size() - 1));
            String[] files = screen.getResources().getStringArray(R.array.radio53377_files);
            assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(files[2]));

            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.shoutcast)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.title)).getText().toString().contains(StationTestSupport.SONG));

            controller.pause().stop().destroy();
            controller = app.open(Radio53377.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler_view_main)).getAdapter().getItemCount());
            controller.pause().stop().destroy();
        }
    }
}
