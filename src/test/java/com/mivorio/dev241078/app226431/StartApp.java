/*
 * Launches one activity under Robolectric with native graphics, walks its window's view tree for
 * text and draws the window into a bitmap written as PNG. The activity is either the one that
 * resolves for the package's MAIN/LAUNCHER intent or one named by the screen system property.
 * LauncherActivity is built directly from the intent. Any other screen is opened through
 * StationTestSupport, which reaches it from the launcher row and keeps its services and stream
 * host running until close.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, under Robolectric: the MAIN/LAUNCHER activity, or the screen
 * named by -Dscreen (a class name, or a simple name in the app's package). Prints the texts the
 * screen shows and saves it as target/&lt;screen&gt;.png. Run by name only (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An unset property gives the empty string, which picks the launcher path.
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The resolved activity's class name is written back into the intent, so both paths
            // leave a component to read below; if nothing resolves, resolveActivity returns null
            // and this line throws.
            intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        } else {
            // A name without a dot is taken as a simple name in the app's package, so Radio53380
            // becomes com.mivorio.dev241078.app226431.Radio53380.
            intent = new Intent().setClassName(app, screen.contains(".") ? screen : app.getPackageName() + "." + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        StationTestSupport stations = new StationTestSupport();
        // A station opens from the launcher, with its services run and the stream host serving it.
        Activity activity = type == LauncherActivity.class
                ? Robolectric.buildActivity(type, intent).setup().get() : stations.open(type).get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + type.getName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and named after the screen's simple class
        // name, e.g. target/LauncherActivity.png.
        String file = "target/" + type.getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Saved " + file);
        // Destroys the services built by StationTestSupport and stops its stream host.
        stations.close();
    }

    /**
     * Walks the tree depth first and drops a view with its whole subtree when it is not VISIBLE,
     * so text inside a hidden or gone group is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
