/*
 * Drives ScrollThrottler on Robolectric's main looper with a 1000 ms interval: the first call runs
 * at once, and later calls inside the interval collapse into their last action, which runs when
 * the interval ends.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ChatFragment sends "seen" for bound messages through ScrollThrottler(1000). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollThrottlerTest {

    @Test
    public void firstCallRunsAtOnceAndLaterOnesMergeIntoOneRunAtTheIntervalsEnd() {
        ScrollThrottler throttler = new ScrollThrottler(1000L);
        List<String> ran = new ArrayList<>();
        throttler.throttle(() -> ran.add("A"));
        // idle(0) lets any task already posted run before the check, without moving the clock.
        idle(0);
        assertEquals(List.of("A"), ran);
        idle(100);
        throttler.throttle(() -> ran.add("B"));
        idle(100);
        // At 200 ms C replaces B as the pending action.
        throttler.throttle(() -> ran.add("C"));
        idle(799);
        // 999 ms after A nothing more has run, because the interval counts from A's run, not from
        // the later calls.
        assertEquals(List.of("A"), ran);
        idle(1);
        // At 1000 ms only C runs; B never does.
        assertEquals(List.of("A", "C"), ran);
        idle(5000);
        // Without a new call, no further run follows.
        assertEquals(List.of("A", "C"), ran);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
