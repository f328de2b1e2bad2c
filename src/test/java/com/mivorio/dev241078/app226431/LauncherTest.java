/*
 * Checks the app's entry path. The launcher intent must resolve to LauncherActivity, whose list
 * has one row for each entry in the paired title and class arrays. Clicking a row starts the class
 * named for it, and a station screen's up arrow leads to the first parent class that can be found.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** A station screen whose first parent class does not exist and whose second is the launcher. */
    public static class Screen extends MivorioActivity {
        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Names are tried in order. The first cannot be loaded, so the up arrow must fall through
         * to the launcher.
         */
        @Override public String[] getParentClassNamesArray() {
            return new String[] {"com.mivorio.dev241078.app226431.Gone", LauncherActivity.class.getName()};
        }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    }

    @Test
    public void appStartsOnTheLauncherWhichListsTheStationArrays() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Goes through the package manager, so this checks the manifest's launcher entry, not just
        // the class.
        String start = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        assertEquals(LauncherActivity.class.getName(), start);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        String[] titles = launcher.getResources().getStringArray(R.array.station_titles);
        // Titles and classes pair up by index, so the two arrays must have the same length.
        assertEquals(titles.length, launcher.getResources().getStringArray(R.array.station_classes).length);
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.station_list);
        assertEquals(titles.length, list.getAdapter().getItemCount());
    }

    @Test
    public void anEntryOpensTheStationClassItNames() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.station_list);
        // Swaps in a two-row adapter so the click test does not depend on the contents of the
        // station arrays.
        list.setAdapter(launcher.new StationAdapter(new String[] {"First", "Second"},
                new String[] {LauncherActivity.class.getName(), Screen.class.getName()}));
        // Without a measure and layout pass, RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        TextView second = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Second", second.getText().toString());
        second.performClick();
        assertEquals(Screen.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upArrowLeadsToTheFirstParentThatExists() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // isToolbarEnabled returning true is what gives the action bar its up arrow here.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing launcher instead of stacking a new one,
        // and the screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
