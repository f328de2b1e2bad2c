/*
 * Opens the Radio13800 screen through StationTestSupport. That helper records in app.ran the
 * service actions the screen starts, runs them with runServices(), and exposes the bound
 * AudioService as app.audio. Each test acts on the screen as a user would, through rows, buttons,
 * menu items and context menus. It then checks the playback state, playlist modes, toasts, share
 * intents and dialogs that follow.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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
 * The first station from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13800Test {
    /**
     * Prefix of the station's playlist manager actions, compared against app.ran.
     */
    private static final String PLAYLIST = "com.mivorio.dev241078.app226431.Radio13800.PlaylistManager.action.";
    private static final String START = "com.mivorio.dev241078.app226431.audio.action.START";
    private StationTestSupport app;
    private ActivityController<Radio13800> controller;
    private Radio13800 screen;

    @Before
    public void open() throws Exception {
        app = new StationTestSupport();
        controller = app.open(Radio13800.class);
        screen = controller.get();
    }

    @After
    public void close() {
        // Both fields are checked because open() may throw before either is assigned.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (app != null) {
            app.close();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler_view_main);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Selecting a menu item may queue service intents, so they are run straight away.
     */
    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        app.runServices();
    }

    @Test
    public void playlistIsExpandedOnTheFirstStartAndLoadedOnTheNext() {
        // On a first start, LOAD finds no saved file, so EXPAND follows and writes the file
        // checked below.
        assertEquals(Arrays.asList(PLAYLIST + "LOAD", START, PLAYLIST + "EXPAND"), app.ran);
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Radio13800_playlist.json").exists());
        StationFlow.ownControlsOnly(screen, R.id.shareAction, R.id.next, R.id.menu_settings);

        // The second open finds the saved file, so only LOAD runs.
        controller.pause().stop().destroy();
        controller = app.open(Radio13800.class);
        screen = controller.get();
        assertFalse(app.ran.contains(PLAYLIST + "EXPAND"));
        assertTrue(app.ran.contains(PLAYLIST + "LOAD"));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void expandItemRefreshesThePlaylistWithASpinnerUntilDone() {
        MenuItem expand = shadowOf(screen).getOptionsMenu().findItem(R.id.expandAction);
        screen.onOptionsItemSelected(expand);
        // The spinner shows as the item's action view while the expand runs, and is removed once
        // the manager's answer has been handled.
        assertNotNull(expand.getActionView());
        app.runServices();
        assertNull(expand.getActionView());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysThenPausesBlinkingAndStops() {
        StationTestSupport.row(list(), 1).performClick();
        app.runServices();
        // 2100 ms of clock shows as whole seconds, "0:02".
        StationTestSupport.idle(Duration.ofMillis(2100));
        assertTrue(app.audio.get().isPlaying());
        assertEquals(1, app.audio.get().getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.status).length() > 0);
        assertEquals("0:02", text(R.id.time));

        // With a track playing, this button pauses rather than stops.
        screen.findViewById(R.id.stop).performClick();
        app.runServices();
        assertEquals(AudioService.PlaybackState.Paused, app.audio.get().getState());
        View time = screen.findViewById(R.id.time);
        int shown = time.getVisibility();
        // While paused, the time view flips its visibility over time, so 600 ms later it differs
        // from what it was.
        StationTestSupport.idle(Duration.ofMillis(600));
        assertFalse(shown == time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        app.runServices();
        // From the paused state, this test expects the next button to leave playback Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, app.audio.get().getState());
    }

    @Test
    public void repeatAndPlayOrderButtonsSetTheModeWithAToast() {
        StationTestSupport.row(list(), 0).performClick();
        app.runServices();
        Playlist playing = app.audio.get().getPlaylist();
        // Starting from OFF, one press of loop gives ONE_TRACK. After the menu item sets
        // ALL_TRACKS, another press gives OFF.
        screen.findViewById(R.id.loop).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        assertEquals(screen.getString(R.string.loop_one_toast), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.repeat).performClick();
        assertEquals(screen.getString(R.string.shuffle_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, playing.playOrder);
        // The menu item is selected by its raw id.
        menu(0x7f0900ef);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        screen.findViewById(R.id.loop).performClick();
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        menu(0x7f090116);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, playing.playOrder);
        screen.findViewById(R.id.repeat).performClick();
        // Two presses of the order button bring the order back to SEQUENTIAL.
        screen.findViewById(R.id.repeat).performClick();
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, playing.playOrder);
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() {
        StationTestSupport.row(list(), 0).performClick();
        app.runServices();
        // 200 ms lets the track prepare, so there is something playing to share.
        StationTestSupport.idle(Duration.ofMillis(200));
        menu(R.id.shareAction);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/radio13800/"));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list(), 2).createContextMenu(menu);
        // The last item of a row's context menu shares that row's track, and its link ends with
        // the track's path.
        screen.onContextItemSelected(menu.getItem(menu.size() - 1));
        shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/radio13800/news"));
    }

    @Test
    public void trackInfoDialogShowsTheStreamHostsFigures() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        StationTestSupport.row(list(), 0).createContextMenu(menu);
        // The first context item opens track info. A loading dialog shows first and is replaced
        // once the fetch completes, which await polls for.
        screen.onContextItemSelected(menu.getItem(0));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
        TextView figures = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast);
        // The dialog text is passed as the failure message, so a failing run shows what was
        // actually displayed.
        assertTrue(figures.getText().toString(), figures.getText().toString().contains("128"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()
                .contains(StationTestSupport.SONG));
    }

    @Test
    public void testItemShowsItsToast() {
        // Both the menu item and the expected string are given by raw resource ids.
        menu(0x7f090092);
        assertEquals(screen.getString(0x7f0d016d), ShadowToast.getTextOfLatestToast());
    }
}
