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
 * Radio53378 from the launcher: its playlist, playback through the control bar it names by number
 * (whose buttons are named apart from what they do), modes, sharing and track info. The names
 * pinned for its numbers stand here.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53378Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio53378.PlaylistManager.action.";
    private StationTestSupport app;
    private ActivityController<Radio53378> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (app != null) {
            app.close();
        }
    }

    private void click(Radio53378 screen, int id) {
        screen.findViewById(id).performClick();
        app.runServices();
    }

    @Test
    public void stationRunsItsPlaylistPlaybackModesShareAndTrackInfo() throws Exception {
        app = new StationTestSupport();
        controller = app.open(Radio53378.class);
        Radio53378 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_main);
        assertEquals(Arrays.asList(PLAYLIST + "LOAD", "com.mivorio.dev241078.app226431.audio.action.START",
                PLAYLIST + "EXPAND"), app.ran);
        assertEquals(3, list.getAdapter().getItemCount());

        AudioService audio = app.audio.get();
        click(screen, R.id.play_button);
        StationTestSupport.idle(Duration.ofMillis(2200));
        assertTrue(audio.isPlaying());
        assertEquals("Radio 53378 Live", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time)).getText().toString());
        click(screen, R.id.shuffle);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(screen, R.id.clear);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        StationTestSupport.idle(Duration.ofMillis(200));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareAction));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Radio 53378 Live"));
        ContextMenuBuilder trackMenu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 2).createContextMenu(trackMenu);
        screen.onContextItemSelected(trackMenu.getItem(trackMenu.size() - 1));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/radio53378/talk"));

        click(screen, R.id.backward_button);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        View time = screen.findViewById(R.id.time);
        int shown = time.getVisibility();
        StationTestSupport.idle(Duration.ofMillis(600));
        assertFalse(shown == time.getVisibility());
        click(screen, R.id.forward_button);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        click(screen, R.id.loop);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.loop_one_toast), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.repeat);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
        assertEquals(screen.getString(R.string.shuffle_toast), ShadowToast.getTextOfLatestToast());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 2).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title)).getText().toString().contains(StationTestSupport.SONG));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast)).getText().toString().contains("Bitrate: 128"));

        controller.pause().stop().destroy();
        controller = app.open(Radio53378.class);
        assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
        assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler_view_main)).getAdapter().getItemCount());
    }
}
