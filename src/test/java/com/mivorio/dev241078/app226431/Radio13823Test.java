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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio13823 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13823Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13823.PlaylistManager.action.";
    private StationTestSupport app;
    private ActivityController<Radio13823> controller;
    private Radio13823 screen;

    @Before
    public void start() throws Exception {
        app = new StationTestSupport();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (app != null) {
            app.close();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        app.runServices();
    }

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        controller = app.open(Radio13823.class);
        assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
        controller.pause().stop().destroy();
        controller = app.open(Radio13823.class);
        screen = controller.get();
        assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
        assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());

        StationTestSupport.row(list, 0).performClick();
        app.runServices();
        StationTestSupport.idle(Duration.ofMillis(200));
        AudioService audio = app.audio.get();
        assertTrue(audio.isPlaying());
        click(R.id.generate_buttons);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.view_buttons);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.repeat_button);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.msg_play_repeat_one), ShadowToast.getTextOfLatestToast());
        click(R.id.mode_button);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_radio_13823));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio13823/"));

        StationTestSupport.idle(Duration.ofMillis(200));
        click(R.id.pause_button);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        click(R.id.next_button);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        Dialog loading = ShadowDialog.getLatestDialog();
        StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_value)).getText().toString().contains("128"));
        assertTrue(((TextView) info.findViewById(R.id.title)).getText().toString().contains(StationTestSupport.SONG));
    }
}
