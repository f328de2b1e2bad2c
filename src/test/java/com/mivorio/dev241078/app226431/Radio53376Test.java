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
 * Radio53376 from the launcher: its playlist, its scrambled control bar (playerSkip stops,
 * playerBackward goes on, playerForward back), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53376Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53376.PlaylistManager.action.";

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio53376> controller = app.open(Radio53376.class);
            Radio53376 screen = controller.get();
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.playlist);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.playerTimeCaption)).getText().toString());
            assertTrue(((TextView) screen.findViewById(R.id.playerTitle)).getText().length() > 0);
            screen.findViewById(R.id.playerBackward).performClick();
            app.runServices();
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.playerForward).performClick();
            app.runServices();
            assertEquals(0, audio.getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));
            screen.findViewById(R.id.playerPause).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            int shown = screen.findViewById(R.id.playerTimeCaption).getVisibility();
            StationTestSupport.idle(Duration.ofMillis(600));
            assertTrue(shown != screen.findViewById(R.id.playerTimeCaption).getVisibility());
            screen.findViewById(R.id.playerSkip).performClick();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            screen.findViewById(R.id.playerRepeat).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            assertEquals(screen.getString(R.string.loop_one_toast), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.playerShuffle).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.ActionRepeatAll));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.ActionAlsoOn));
            assertEquals(screen.getString(R.string.msg_TestCompleted), ShadowToast.getTextOfLatestToast());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.ActionShare));
            assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 2).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(menu.size() - 1));
            String[] files = screen.getResources().getStringArray(R.array.radio53376_files);
            assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(files[2]));

            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.trackInfoShoutcast)).getText().toString().contains("128"));
            assertTrue(((TextView) info.findViewById(R.id.trackInfoTitle)).getText().toString().contains(StationTestSupport.SONG));

            controller.pause().stop().destroy();
            controller = app.open(Radio53376.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.playlist)).getAdapter().getItemCount());
            controller.pause().stop().destroy();
        }
    }
}
