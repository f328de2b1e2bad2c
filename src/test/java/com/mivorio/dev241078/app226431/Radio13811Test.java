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

/** Radio13811 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13811Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13811.PlaylistManager.action.";

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        try (StationTestSupport app = new StationTestSupport()) {
            ActivityController<Radio13811> controller = app.open(Radio13811.class);
            Radio13811 screen = controller.get();
            assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_main);
            assertEquals(3, list.getAdapter().getItemCount());

            StationTestSupport.row(list, 0).performClick();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(1100));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            assertEquals("0:01", ((TextView) screen.findViewById(R.id.time)).getText().toString());
            click(app, screen.findViewById(R.id.shuffle));
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            click(app, screen.findViewById(R.id.clear));
            assertEquals(0, audio.getPlaylist().getCurrentIndex());

            screen.findViewById(R.id.loop).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            screen.findViewById(R.id.repeat).performClick();
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

            StationTestSupport.idle(Duration.ofMillis(200));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareAction));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("/radio13811/"));
            ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 2).createContextMenu(rowMenu);
            screen.onContextItemSelected(rowMenu.getItem(rowMenu.size() - 1));
            shared = shadowOf(screen).getNextStartedActivity();
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/radio13811/talk"));

            click(app, screen.findViewById(R.id.backward_button));
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            click(app, screen.findViewById(R.id.forward_button));
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, 0).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast)).getText().toString();
            assertTrue(figures, figures.contains("128"));

            controller.pause().stop().destroy();
            controller = app.open(Radio13811.class);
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
