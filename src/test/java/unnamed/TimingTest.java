/*
 * Checks TimeFormatter's clock text at its edges and BlinkController's repeating step, advancing
 * Robolectric's main looper clock by whole intervals and counting the steps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

    @Test
    public void timeTextIsMinutesAndPaddedSecondsWithHoursFromOneHourOn() {
        // Milliseconds are cut, not rounded, so 999 ms still shows zero seconds.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        // 3,599,999 ms is 3,599 whole seconds, the largest value shown without hours.
        assertEquals("59:59", TimeFormatter.format(3_599_999));
        // 3,607,000 ms is 1 h 0 min 7 s, so once hours appear the minutes are padded too.
        assertEquals("1:00:07", TimeFormatter.format(3_607_000));
    }

    @Test
    public void blinkStepsAtItsIntervalUntilStoppedAndAStartWhileRunningAddsNone() {
        final int[] steps = {0};
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                steps[0]++;
            }
        });
        blink.start();
        // If this second start began a second chain of steps, three intervals would count six.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL * 3));
        assertEquals(3, steps[0]);

        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL * 3));
        assertEquals(3, steps[0]);

        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL));
        assertEquals(4, steps[0]);
    }
}
