/*
 * A Robolectric test that runs on a 360 by 740 dp phone and, for each station named in the
 * station_classes array, taps that station's launcher row and walks its screen by touch. It builds
 * the started activity from the recorded intent, plays the first playlist row, then opens the
 * overflow menu, the row's context menu and the track-info dialog. Each window along the way goes
 * through checkAll, which runs check on every visible control. Each station gets its own
 * StationTestSupport in try-with-resources, so no state carries over to the next station.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app on a phone of 360 by 740 dp, walked by touch from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneWalkTest {

    /**
     * Each station's launcher row is tapped; on its screen, its overflow and context menus and its
     * track-info dialog every button, bar and text that shows has a size, lies on the screen and
     * takes a touch at its middle, and a tap on the first playlist row plays.
     */
    @Test
    public void everyScreenFromTheLauncherIsUsableByTouch() throws Exception {
        String[] stations = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.station_classes);
        for (int i = 0; i < stations.length; i++) {
            try (StationTestSupport app = new StationTestSupport()) {
                ActivityController<LauncherActivity> start = Robolectric.buildActivity(LauncherActivity.class).setup();
                LauncherActivity launcher = start.get();
                RecyclerView rows = (RecyclerView) launcher.findViewById(R.id.station_list);
                // A RecyclerView only binds rows near the visible area, so scrolling first makes
                // sure row i has a view holder to tap.
                rows.scrollToPosition(i);
                StationTestSupport.idle(Duration.ZERO);
                View root = launcher.getWindow().getDecorView();
                checkAll(root);
                tap(rows.findViewHolderForAdapterPosition(i).itemView, 50);
                // Under Robolectric the tap only records the intent, so the screen is built by
                // hand from the intent's component class name.
                Intent opened = shadowOf(launcher).getNextStartedActivity();
                assertNotNull(stations[i], opened);
                ActivityController<? extends Activity> shown = Robolectric.buildActivity(
                        Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
                Activity screen = shown.get();
                app.runServices();
                root = screen.getWindow().getDecorView();
                checkAll(root);

                RecyclerView playlist = find(root, RecyclerView.class);
                assertNotNull(stations[i], playlist);
                tap(playlist.findViewHolderForAdapterPosition(0).itemView, 50);
                app.runServices();
                // The clock is advanced 1100 ms before isPlaying is asserted, so playback is
                // checked only after that much time has passed.
                StationTestSupport.idle(Duration.ofMillis(1100));
                assertTrue(stations[i], app.audio.get().isPlaying());
                checkAll(root);

                // The toolbar's last button opens the overflow menu; a long press on the first row pops up its
                // context menu (under the row's title), whose first item is the track info.
                ActionMenuView toolbar = find(root, ActionMenuView.class);
                // The last child of the ActionMenuView is taken as the overflow button; opened
                // fails if the tap shows no new window.
                opened(toolbar.getChildAt(toolbar.getChildCount() - 1), 50);
                // Holding 100 ms past the long-press timeout makes the press a long press, and the
                // window returned is the context menu popup.
                View menu = opened(playlist.findViewHolderForAdapterPosition(0).itemView,
                        ViewConfiguration.getLongPressTimeout() + 100);
                ListView items = find(menu, ListView.class);
                Dialog before = ShadowDialog.getLatestDialog();
                // Header views come first in a ListView's children, so the header count is the
                // index of the first real item.
                tap(items.getChildAt(items.getHeaderViewsCount()), 2 * ViewConfiguration.getTapTimeout());
                // The wait ends only on a dialog that differs from the one seen before and is not
                // a ProgressDialog, so a progress dialog is passed over.
                StationTestSupport.await(() -> ShadowDialog.getLatestDialog() != before
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
                Dialog info = ShadowDialog.getLatestDialog();
                assertTrue(stations[i], info != before && info.isShowing());
                checkAll(info.getWindow().getDecorView());
                // Both activities are torn down, the screen before the launcher, so that none is
                // left alive for the next station.
                shown.pause().stop().destroy();
                start.pause().stop().destroy();
            }
        }
    }

    /** Checks every shown control, seek bar and text under the view. */
    private static void checkAll(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Because && binds tighter than ||, the text-length test applies only to TextViews, and a
        // TextView with empty text is not checked.
        if (view.isClickable() || view instanceof SeekBar
                || view instanceof TextView && ((TextView) view).getText().length() > 0) {
            check(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkAll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Fails on a view of 0 px, off the screen, or that a touch at its middle does not reach. */
    private static void check(View view) {
        // Only a positive id is looked up, because View.NO_ID is -1 and has no resource entry
        // name.
        String name = view.getClass().getSimpleName() + " " + (view.getId() > 0
                ? view.getResources().getResourceEntryName(view.getId()) : "") + " in " + view.getContext();
        assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        Rect shown = new Rect();
        int[] middle = middle(view);
        int x = middle[0];
        int y = middle[1];
        // getGlobalVisibleRect returns false when the view is fully clipped, and the middle must
        // also lie inside the part that shows.
        assertTrue(name + " is off the screen", view.getGlobalVisibleRect(shown) && shown.contains(x, y));
        boolean[] reached = {false};
        // This temporary listener consumes the touch, so the flag is set only if the dispatch from
        // the root actually reaches this view.
        view.setOnTouchListener((touched, event) -> {
            reached[0] = true;
            return true;
        });
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The CANCEL ends the gesture without an UP, so the probe never fires a click.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        view.setOnTouchListener(null);
        assertTrue(name + " is not reached by a touch", reached[0]);
    }

    /** The window that a touch on the view opens, checked. */
    private static View opened(View view, long holdMillis) {
        // The window names are recorded before the tap so that any window the tap adds can be told
        // apart afterwards.
        List<String> before = Arrays.asList(WindowManagerGlobal.getInstance().getViewRootNames());
        tap(view, holdMillis);
        View window = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            // If the tap adds several windows, the last new name in the list is the one kept.
            window = before.contains(name) ? window : WindowManagerGlobal.getInstance().getRootView(name);
        }
        assertNotNull(view.getContext() + " opens no window", window);
        checkAll(window);
        return window;
    }

    /** A touch at the middle of the view held for the given time, through the window. */
    private static void tap(View view, long holdMillis) {
        int[] middle = middle(view);
        int x = middle[0];
        int y = middle[1];
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for the hold time between DOWN and UP lets timed callbacks such as the long press
        // run, and the UP's event time matches that hold.
        StationTestSupport.idle(Duration.ofMillis(holdMillis));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        // The extra 100 ms lets work posted by the click, such as starting an activity or showing
        // a window, run before the caller looks at the result.
        StationTestSupport.idle(Duration.ofMillis(100));
    }

    /** The view's middle in its window. */
    private static int[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Integer division rounds down, so a view at (20, 100) that is 101 by 48 px has its middle
        // at (70, 124).
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** The first shown view of the type under the view; a RecyclerView needs an adapter. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A RecyclerView with no adapter is not matched, but the search still goes on into its
        // children in depth-first order.
        if (type.isInstance(view) && !(view instanceof RecyclerView && ((RecyclerView) view).getAdapter() == null)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
