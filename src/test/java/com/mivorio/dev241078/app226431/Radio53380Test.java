package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio53380 from the launcher: its playlist, playback through its control bar (whose buttons are
 * named apart from what they do), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53380Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53380.PlaylistManager.action.";
    private StationTestSupport app;
    private ActivityController<Radio53380> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (app != null) {
            app.close();
        }
    }

    private void click(Radio53380 screen, int id) {
        screen.findViewById(id).performClick();
        app.runServices();
    }

    @Test
    public void stationRunsItsPlaylistPlaybackModesShareAndTrackInfo() throws Exception {
        app = new StationTestSupport();
        controller = app.open(Radio53380.class);
        Radio53380 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList(PLAYLIST + "LOAD", "com.mivorio.dev241078.app226431.audio.action.START",
                PLAYLIST + "EXPAND"), app.ran);
        assertEquals(3, list.getAdapter().getItemCount());

        AudioService audio = app.audio.get();
        click(screen, R.id.playButton);
        StationTestSupport.idle(Duration.ofMillis(2200));
        assertTrue(audio.isPlaying());
        assertEquals("Radio 53380 Live", ((TextView) screen.findViewById(R.id.trackTitleText)).getText().toString());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.timeText)).getText().toString());
        click(screen, R.id.action_previous_track);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(screen, R.id.stop);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        StationTestSupport.idle(Duration.ofMillis(200));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Radio 53380 Live"));
        ContextMenuBuilder trackMenu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 2).createContextMenu(trackMenu);
        screen.onContextItemSelected(trackMenu.getItem(trackMenu.size() - 1));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/radio53380/classics"));

        click(screen, R.id.button);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        View time = screen.findViewById(R.id.timeText);
        int shown = time.getVisibility();
        StationTestSupport.idle(Duration.ofMillis(600));
        assertFalse(shown == time.getVisibility());
        click(screen, R.id.skipButton);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        click(screen, R.id.action_toggle_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_one_track), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.action_toggle_mode);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
        assertEquals(screen.getString(R.string.playMode_shuffle), ShadowToast.getTextOfLatestToast());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 2).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.titleText)).getText().toString().contains(StationTestSupport.SONG));
        assertTrue(((TextView) info.findViewById(R.id.shoutcastText)).getText().toString().contains("Bitrate: 128"));

        controller.pause().stop().destroy();
        controller = app.open(Radio53380.class);
        assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
        assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
