/*
 * Checks two custom views. ColumnGridLayoutManager keeps the span count it was given until the
 * list has a width, then replaces it. ScrimInsetsFrameLayout paints its insetForeground color only
 * over the insets passed to fitSystemWindows.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void columnGridPicksTheSpanCountClosestToTheThemeColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Attached before its first layout: the given count stands until the width is known.
        assertEquals(2, manager.getSpanCount());
        // Running the main looper performs the first layout, when the width becomes known.
        shadowOf(Looper.getMainLooper()).idle();
        // The theme's 600dp column over 2 spans aims at 300px: 1080 / 4 = 270 comes closest.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutDrawsOverTheInsetsItWasGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The view needs bounds before draw, or there is nothing to paint.
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        layout.draw(new Canvas(bitmap));
        // Before any insets are set, nothing is drawn, so the pixel stays transparent (0).
        assertEquals(0, bitmap.getPixel(50, 5));

        // A top inset of 10 and a bottom inset of 20 should paint rows 0–9 and 80–99 red and leave
        // the middle untouched. The checks at y 5, 90 and 50 test each band.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(0, bitmap.getPixel(50, 50));
    }
}
