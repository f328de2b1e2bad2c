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
 * Radio13827 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13827Test {
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13827.PlaylistManager.action.";
    private StationTestSupport app;
    private ActivityController<Radio13827> controller;
    private Radio13827 screen;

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
        controller = app.open(Radio13827.class);
        assertTrue(app.ran.contains(PLAYLIST + "EXPAND"));
        controller.pause().stop().destroy();
        controller = app.open(Radio13827.class);
        screen = controller.get();
        assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
        assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        assertEquals(3, list.getAdapter().getItemCount());

        StationTestSupport.row(list, 0).performClick();
        app.runServices();
        StationTestSupport.idle(Duration.ofMillis(200));
        AudioService audio = app.audio.get();
        assertTrue(audio.isPlaying());
        click(R.id.showQueued);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.showAll);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.toggleRepeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.loop_one_toast), ShadowToast.getTextOfLatestToast());
        click(R.id.toggleOrder);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio13827/"));

        StationTestSupport.idle(Duration.ofMillis(200));
        click(R.id.forward);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        click(R.id.rewind);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list, 0).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        Dialog loading = ShadowDialog.getLatestDialog();
        StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.shoutcastText)).getText().toString().contains("128"));
        assertTrue(((TextView) info.findViewById(R.id.title)).getText().toString().contains(StationTestSupport.SONG));
    }
}
