/*
 * One instance owns the stream host, a single created AudioService and a single AudioCacheService,
 * and makes every bind to AudioService return that one binder, so all screens opened through it
 * share one player. open builds the launcher, clicks the station's row, builds the activity from
 * the intent the click started, and then drains the started-service queue. runServices drains that
 * queue in order, sending each start to the matching controller or handling it as an
 * IntentService, and records every action in ran. close must be called to destroy both services
 * and stop the host.
 */
package com.mivorio.dev241078.app226431;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivorio.dev241078.app226431.host.StreamHost;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the station screens as Android runs them, for the tests and the start command: a screen is
 * opened from the launcher, the services it starts are run, AudioService is bound to it, and the
 * stream host stand-in serves the stations' streams and status pages.
 */
final class StationTestSupport implements AutoCloseable {
    /**
     * The title the host reports for every stream; StationFlow checks the track info title against
     * it.
     */
    static final String SONG = "Artist - Song";

    final Application app = RuntimeEnvironment.getApplication();
    final StreamHost host;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * Actions of the service starts handled by the latest runServices call, in order; each call
     * clears it first.
     */
    final List<String> ran = new ArrayList<>();

    StationTestSupport() throws Exception {
        // Robolectric's MediaPlayer decodes nothing: every stream is a minute long and prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        host = new StreamHost(StreamHost.PORT);
        host.setSongTitle(SONG);
        host.start();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService to AudioService gets this binder, so screens reach the one service built
        // here instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /** Taps the screen's row in the launcher and starts the activity the tap asks for. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.station_list);
        // A fixed 480 by 4000 layout binds enough rows for findViewHolderForAdapterPosition to
        // return the station's row; without layout it returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // The row is the index of the screen's class name in station_classes, so the launcher list
        // is expected to follow that array's order; a class not in the array gives -1.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(screen.getName());
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Runs each service start the app asked for, in order, until none is left; ran lists them. */
    void runServices() {
        ran.clear();
        // Runs main-thread work posted so far, so services it starts are queued before the loop
        // reads the queue.
        idle(Duration.ZERO);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ran.add(intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                // The same controller handles every start, so all starts go to one service
                // instance.
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other service is taken to be an IntentService and handled synchronously on
                // this thread.
                handle(name, intent);
            }
            // Idling after each start lets that service's posted work queue further starts, which
            // this loop then also runs.
            idle(Duration.ZERO);
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(String name, Intent intent) {
        try {
            IntentService service = Robolectric.buildIntentService(
                    (Class<? extends IntentService>) Class.forName(name), intent).create().get();
            // onHandleIntent is protected, so it is called through reflection. Because
            // InvocationTargetException is a ReflectiveOperationException, an exception thrown by
            // the service also becomes an AssertionError naming it.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    /** Lets the main thread's clock run on by the given time. */
    static void idle(Duration duration) {
        // idleFor moves the clock and runs the tasks that fall due; idle then runs anything those
        // tasks posted for the current time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for work on other threads (track info) to reach the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make up the five seconds, and each round runs main-thread work so
        // results posted from other threads are delivered. It returns without failing when time
        // runs out.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(Duration.ZERO);
        }
    }

    /** The row of the given playlist position, laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Override
    public void close() {
        // Destroys both services before stopping the host they stream from.
        audio.destroy();
        cache.destroy();
        host.stop();
    }
}
