/*
 * Gives every screen one lifecycle. onCreate sets up the network state, the subclass's layout, the
 * toolbar's visibility and up arrow, and on Lollipop and later the status bar colour. onPostCreate
 * reports the theme colours and schedules a delayed banner hook, which onDestroy cancels.
 * Subclasses answer the abstract questions that steer these steps. The up arrow either finishes
 * the screen or returns to the first parent class that resolves to an activity.
 */
package com.mivorio.dev241078.app226431;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import unnamed.NetworkState;
import unnamed.ThemeAttributes;

/**
 * Base class of the app's screens: sets the screen's layout, its toolbar (the support action bar)
 * with title and colours, the up arrow to the screen's parent, and the delayed banner load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay between the screen's creation and {@link #onDelayedAdLoad()}, in ms. */
    static final long AD_LOAD_DELAY = 1000;

    /**
     * Posted on the decor view after onPostCreate. The isFinishing check keeps a closing screen
     * from starting a banner load if the callback runs before onDestroy removes it.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether a screen's parent can be reached with the up arrow.
     */
    public static class ParentChecker {
        /** The up arrow of the material design: the toolbar's home-as-up button. */
        public static final String STYLE_MATERIAL = "material";

        /**
         * True when the screen shows the up arrow in the given style (only "material", the
         * toolbar's home-as-up, exists) and one of its parent classes exists.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // A screen with no action bar, or with no parent class that resolves, gets false even
            // in the material style, so this check does not offer an up arrow with nowhere to go.
            return STYLE_MATERIAL.equals(style) && activity.getSupportActionBar() != null
                    && activity.getParentClass() != null;
        }
    }

    /** Sets the screen's layout; called once from {@link #onCreate}. */
    protected abstract void setContentView();

    /** True shows the toolbar, false hides it. */
    protected abstract boolean isToolbarEnabled();

    /** True when the window's status bar takes the theme's dark toolbar colour from this class. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the up arrow returns to the screen that opened this one instead of the parent. */
    protected abstract boolean isDetailActivity();

    /** Class names of the screen's parents, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** True when the up arrow is shown: see {@link ParentChecker}. */
    protected abstract boolean isParentReachable();

    /** The screen's title as analytics names it (no analytics service is set up in this app). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics names it. */
    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        // The subclass's layout is set before the support action bar is read below, so whatever
        // that layout does to the toolbar is in place when the toolbar is shown or hidden.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.show();
                // The up arrow shows when the screen returns to its opener or when a parent can be
                // reached. onOptionsItemSelected handles the tap in both cases.
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resId = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimaryDark);
            // A resolved id of 0 is taken as an absent attribute, and the status bar keeps its
            // theme colour.
            if (resId != 0) {
                getWindow().setStatusBarColor(ThemeAttributes.getColor(this, resId));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image gives a palette here: -1, -1 has the screen take its colours from the theme.
        onToolbarSwatchReady(-1, -1);
        // removeCallbacks in onDestroy needs this same Runnable instance, posted on this same
        // view, to cancel it.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback before super.onDestroy keeps onDelayedAdLoad from running
        // on a destroyed screen that closes within the first second.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The toolbar's colours are known: the background and the text colour, each -1 when none
     * came with the toolbar.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Runs a while after the screen was created, when its banner may load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets both the activity's title and the action bar's own title, so the toolbar shows the new
     * title as well.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu: the inflater is the one its menu came from, and
     * hideMenu true keeps the menu from showing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // When onCreateOptionsMenu returns false, Android does not show the menu, so hideMenu true
        // hides it whatever the base class answers.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            // A detail screen, or one without a resolvable parent, just finishes and falls back to
            // whatever opened it.
            if (isDetailActivity() || parent == null) {
                finish();
            } else {
                // CLEAR_TOP brings an existing parent instance forward and closes the screens
                // above it in the task, instead of stacking a second copy. This screen then
                // finishes as well.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            // Returning true marks the home tap as consumed, so the base class does not handle it
            // again.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the parent classes that exists and is a screen, or null. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // Class.forName needs fully qualified names. An entry that names a
                    // non-Activity class is skipped just like a missing one. For example, with the
                    // names {a missing class, an activity class}, the second is returned.
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
        }
        return null;
    }
}
