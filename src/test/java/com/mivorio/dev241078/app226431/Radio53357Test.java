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
 * Radio53357 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53357Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53357.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio53357> controller = app.open(Radio53357.class);
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            controller.pause().stop().destroy();
            controller = app.open(Radio53357.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            Radio53357 screen = controller.get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.lvMain);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            assertTrue(app.audio.get().isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.timeText)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.nowPlayingText)).getText().length() > 0);
            screen.findViewById(R.id.stopButton).performClick();
            app.runServices();
            assertEquals(1, app.audio.get().getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.pauseButton).performClick();
            app.runServices();
            assertEquals(0, app.audio.get().getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.nextButton).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, app.audio.get().getState());
            int shown = screen.findViewById(R.id.timeText).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.timeText).getVisibility());
            screen.findViewById(R.id.backButton).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, app.audio.get().getState());

            Playlist playing = app.audio.get().getPlaylist();
            screen.findViewById(R.id.repeatModeButton).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            screen.findViewById(R.id.playModeButton).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, playing.playOrder);
            assertEquals(screen.getString(R.string.play_order_shuffle_message), ShadowToast.getTextOfLatestToast());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_this));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio53357/"));

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 1).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.track_info_shoutcast)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.track_info_title)).getText().toString()
                    .contains(StationTestSupport.SONG));
            controller.pause().stop().destroy();
        }
    }
}
