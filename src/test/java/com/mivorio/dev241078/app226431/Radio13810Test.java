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

/** Radio13810 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13810Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13810.PlaylistManager.action.";

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio13810> controller = app.open(Radio13810.class);
            Radio13810 screen = controller.get();
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.songList);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.timeDisplay)).getText().toString());
            click(app, screen.findViewById(R.id.nextTrackButton));
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            click(app, screen.findViewById(R.id.pauseButton));
            assertEquals(0, audio.getPlaylist().getCurrentIndex());

            screen.findViewById(R.id.repeatButton).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            screen.findViewById(R.id.shuffleButton).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

            StationTestSupport.idle(Duration.ofMillis(200));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareMenuId));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("/radio13810/"));
            ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 2).createContextMenu(rowMenu);
            screen.onContextItemSelected(rowMenu.getItem(rowMenu.size() - 1));
            shared = shadowOf(screen).getNextStartedActivity();
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/radio13810/chill"));

            click(app, screen.findViewById(R.id.previousButton));
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            click(app, screen.findViewById(R.id.nextButton));
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 0).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoValue)).getText().toString();
            assertTrue(figures, figures.contains("128"));

            controller.pause().stop().destroy();
            controller = app.open(Radio13810.class);
            assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
            assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
            controller.pause().stop().destroy();
        }
    }

    private static void click(StationTestSupport app, android.view.View button) {
        button.performClick();
        app.runServices();
    }
}
