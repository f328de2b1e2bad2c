package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The flow every station test runs, from the launcher through StationTestSupport: the screen shows
 * its own controls and options items only, the playlist is expanded on the first start and loaded
 * on the next, the list's own track goes on and back, a track plays, goes on and back, is shared,
 * pauses and stops, the repeat button cycles its modes and the order button turns shuffle on and
 * off, the track info dialog shows the stream host's figures, and a launch's AutoPlayTrack plays
 * once, not again when the screen is recreated. A station test names its screen's ids and texts;
 * the steps it leaves unnamed (a 0 id, a null text) are not run.
 */
final class StationFlow {
    /** A toast id for "the latest toast says something". */
    static final int ANY_TOAST = -1;

    private final Class<? extends Activity> type;
    private final int listId;
    private boolean exactStart;
    private boolean reopenFirst;
    private boolean countAfterReopen;
    private int playButton;
    private long playFor;
    private int timeId;
    private String timeText;
    private boolean blinks;
    private int statusId;
    private String statusText;
    private int next;
    private int previous;
    private int pause;
    private int stop;
    private int repeat;
    private int order;
    private int repeatToast;
    private int orderToast;
    private int repeatAllItem;
    private int testItem;
    private int testToast;
    private int shareItem;
    private boolean shareSends;
    private String shareHas;
    private String shareStart;
    private String rowShareEnd;
    private int rowShareFiles;
    private int infoRow;
    private boolean loadingShown;
    private int figuresId;
    private String figures;
    private int titleId;

    StationFlow(Class<? extends Activity> type, int listId) {
        this.type = type;
        this.listId = listId;
    }

    /** The first start runs exactly LOAD, the audio START and EXPAND, in that order. */
    StationFlow exactStart() {
        exactStart = true;
        return this;
    }

    /** The screen is closed and opened again (LOAD, no EXPAND) before the flow, which then runs on it. */
    StationFlow reopenFirst() {
        reopenFirst = true;
        return this;
    }

    /** The screen opened again at the end shows the three tracks too. */
    StationFlow countAfterReopen() {
        countAfterReopen = true;
        return this;
    }

    /** Playback starts with the button (0: a tap on the first row), then the clock runs for playFor. */
    StationFlow play(int button, long playForMillis) {
        playButton = button;
        playFor = playForMillis;
        return this;
    }

    /** The time view shows text after playFor; with blinks, it blinks when paused. */
    StationFlow time(int id, String text, boolean blinks) {
        timeId = id;
        timeText = text;
        this.blinks = blinks;
        return this;
    }

    /** The status view shows text while playing (null: some text). */
    StationFlow status(int id, String text) {
        statusId = id;
        statusText = text;
        return this;
    }

    /** The buttons that go on to the next track and back to the previous one. */
    StationFlow skip(int next, int previous) {
        this.next = next;
        this.previous = previous;
        return this;
    }

    /** The buttons that pause and then stop playback. */
    StationFlow pause(int pause, int stop) {
        this.pause = pause;
        this.stop = stop;
        return this;
    }

    /** The buttons that set the repeat mode (one track) and the play order (shuffle). */
    StationFlow modes(int repeat, int order) {
        this.repeat = repeat;
        this.order = order;
        return this;
    }

    /** The strings the repeat and order buttons toast (0: not checked, ANY_TOAST: some text). */
    StationFlow toasts(int repeat, int order) {
        repeatToast = repeat;
        orderToast = order;
        return this;
    }

    /** The menu item that repeats all tracks. */
    StationFlow repeatAll(int item) {
        repeatAllItem = item;
        return this;
    }

    /** The menu item that only toasts, and its string. */
    StationFlow testItem(int item, int toast) {
        testItem = item;
        testToast = toast;
        return this;
    }

    /** The share item; sends: an ACTION_SEND; its text contains has and starts with start (null: not checked). */
    StationFlow share(int item, boolean sends, String has, String start) {
        shareItem = item;
        shareSends = sends;
        shareHas = has;
        shareStart = start;
        return this;
    }

    /** The third row's last context item shares a text that ends with end. */
    StationFlow rowShare(String end) {
        rowShareEnd = end;
        return this;
    }

    /** The third row's last context item shares a text that ends with the third of the station's files. */
    StationFlow rowShareFiles(int array) {
        rowShareFiles = array;
        return this;
    }

    /** The row's first context item shows the track info, whose figures contain text and title the song. */
    StationFlow info(int row, int figuresId, String text, int titleId) {
        infoRow = row;
        this.figuresId = figuresId;
        figures = text;
        this.titleId = titleId;
        return this;
    }

    /** The track info dialog shows a loading dialog first. */
    StationFlow loadingShown() {
        loadingShown = true;
        return this;
    }

    /** Runs the flow from the launcher; every screen it opens is closed. */
    void run() throws Exception {
        String playlist = "com.mivorio.dev241078.app226431." + type.getSimpleName() + ".PlaylistManager.action.";
        StationTestSupport app = new StationTestSupport();
        ActivityController<? extends Activity> controller = null;
        try {
            controller = app.open(type);
            if (exactStart) {
                assertEquals(Arrays.asList(playlist + "LOAD", "com.mivorio.dev241078.app226431.audio.action.START",
                        playlist + "EXPAND"), app.ran);
            } else {
                assertTrue(app.ran.contains(playlist + "EXPAND"));
            }
            if (reopenFirst) {
                controller.pause().stop().destroy();
                controller = null;
                controller = reopen(app, playlist);
            }
            Activity screen = controller.get();
            ownControlsOnly(screen, shareItem, repeatAllItem, testItem);
            RecyclerView list = (RecyclerView) screen.findViewById(listId);
            assertEquals(3, list.getAdapter().getItemCount());

            if (next != 0) {
                // While the service holds another station's list, the buttons step the screen's own.
                Playlist held = app.audio.get().getPlaylist();
                app.audio.get().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
                Field field = type.getDeclaredField("playlist");
                field.setAccessible(true);
                Playlist shown = (Playlist) field.get(screen);
                int start = shown.getCurrentIndex();
                click(app, screen, next);
                assertEquals(start + 1, shown.getCurrentIndex());
                click(app, screen, previous);
                assertEquals(start, shown.getCurrentIndex());
                app.audio.get().setPlaylist(held);
            }

            if (playButton == 0) {
                StationTestSupport.row(list, 0).performClick();
                app.runServices();
            } else {
                click(app, screen, playButton);
            }
            StationTestSupport.idle(Duration.ofMillis(playFor));
            AudioService audio = app.audio.get();
            assertTrue(audio.isPlaying());
            if (statusId != 0) {
                String status = text(screen, statusId);
                if (statusText == null) {
                    assertTrue(status.length() > 0);
                } else {
                    assertEquals(statusText, status);
                }
            }
            if (timeText != null) {
                assertEquals(timeText, text(screen, timeId));
            }
            click(app, screen, next);
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            click(app, screen, previous);
            assertEquals(0, audio.getPlaylist().getCurrentIndex());
            StationTestSupport.idle(Duration.ofMillis(200));

            screen.onOptionsItemSelected(new RoboMenuItem(shareItem));
            Intent shared = shadowOf(screen).getNextStartedActivity();
            if (shareSends) {
                assertEquals(Intent.ACTION_SEND, shared.getAction());
            }
            if (shareHas != null) {
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(shareHas));
            }
            if (shareStart != null) {
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(shareStart));
            }
            String rowEnd = rowShareFiles == 0 ? rowShareEnd : screen.getResources().getStringArray(rowShareFiles)[2];
            if (rowEnd != null) {
                ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
                StationTestSupport.row(list, 2).createContextMenu(rowMenu);
                screen.onContextItemSelected(rowMenu.getItem(rowMenu.size() - 1));
                shared = shadowOf(screen).getNextStartedActivity();
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(rowEnd));
            }

            click(app, screen, pause);
            assertEquals(AudioService.PlaybackState.Paused, audio.getState());
            if (blinks) {
                View time = screen.findViewById(timeId);
                int shown = time.getVisibility();
                StationTestSupport.idle(Duration.ofMillis(600));
                assertFalse(shown == time.getVisibility());
            }
            click(app, screen, stop);
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

            click(app, screen, repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
            toast(screen, repeatToast);
            click(app, screen, repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            click(app, screen, repeat);
            assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
            click(app, screen, order);
            assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlaylist().playOrder);
            toast(screen, orderToast);
            click(app, screen, order);
            assertEquals(Playlist.PlayOrder.SEQUENTIAL, audio.getPlaylist().playOrder);
            if (repeatAllItem != 0) {
                screen.onOptionsItemSelected(new RoboMenuItem(repeatAllItem));
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            }
            if (testItem != 0) {
                screen.onOptionsItemSelected(new RoboMenuItem(testItem));
                toast(screen, testToast);
            }

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            StationTestSupport.row(list, infoRow).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0));
            Dialog loading = ShadowDialog.getLatestDialog();
            if (loadingShown) {
                assertTrue(loading.isShowing());
            }
            StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != loading);
            Dialog info = ShadowDialog.getLatestDialog();
            String shown = ((TextView) info.findViewById(figuresId)).getText().toString();
            assertTrue(shown, shown.contains(figures));
            if (titleId != 0) {
                String title = ((TextView) info.findViewById(titleId)).getText().toString();
                assertTrue(title.contains(StationTestSupport.SONG));
            }

            if (!reopenFirst) {
                controller.pause().stop().destroy();
                controller = null;
                controller = reopen(app, playlist);
                if (countAfterReopen) {
                    RecyclerView reopened = (RecyclerView) controller.get().findViewById(listId);
                    assertEquals(3, reopened.getAdapter().getItemCount());
                }
            }

            // Opened with an AutoPlayTrack, the screen plays it; recreated, as on a rotation, it
            // does not start it again.
            controller.pause().stop().destroy();
            controller = null;
            controller = Robolectric.buildActivity(type, new Intent(app.app, type).putExtra("AutoPlayTrack", 0)).setup();
            app.runServices();
            StationTestSupport.idle(Duration.ofMillis(200));
            assertEquals(AudioService.PlaybackState.Playing, audio.getState());
            click(app, controller.get(), stop);
            controller.recreate();
            app.runServices();
            assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            app.close();
        }
    }

    /** Opens the screen again: its playlist is loaded, not expanded. */
    private ActivityController<? extends Activity> reopen(StationTestSupport app, String playlist) {
        ActivityController<? extends Activity> controller = app.open(type);
        assertTrue(app.ran.contains(playlist + "LOAD"));
        assertFalse(app.ran.contains(playlist + "EXPAND"));
        return controller;
    }

    /**
     * The screen shows its own controls and options items only: no two shown buttons of its window say the same,
     * no two visible items have the same title, and the items it names are among them.
     */
    static void ownControlsOnly(Activity screen, int... items) {
        List<CharSequence> buttons = new ArrayList<>();
        shownButtons(screen.getWindow().getDecorView(), buttons);
        assertEquals(buttons.toString(), new HashSet<>(buttons).size(), buttons.size());
        Menu menu = shadowOf(screen).getOptionsMenu();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle());
            }
        }
        assertEquals(titles.toString(), new HashSet<>(titles).size(), titles.size());
        for (int item : items) {
            assertTrue(item == 0 || menu.findItem(item).isVisible());
        }
    }

    private static void shownButtons(View view, List<CharSequence> descriptions) {
        if (view instanceof ImageButton && view.isShown()) {
            descriptions.add(view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownButtons(((ViewGroup) view).getChildAt(i), descriptions);
            }
        }
    }

    private static void click(StationTestSupport app, Activity screen, int id) {
        View button = screen.findViewById(id);
        assertTrue(button.isShown());
        button.performClick();
        app.runServices();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void toast(Activity screen, int id) {
        if (id == ANY_TOAST) {
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        } else if (id != 0) {
            assertEquals(screen.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }
}
