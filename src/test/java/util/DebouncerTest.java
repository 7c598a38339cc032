/*
 * Drives Debouncer on Robolectric's main looper with a 1000 ms delay and checks that a later call
 * replaces an earlier one, which then never runs, and that the survivor runs once, 1000 ms after
 * the last call.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SmsActivity marks messages read through Debouncer(1000): one run, the last one, once the rows stop for 1 s. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebouncerTest {

    @Test
    public void onlyTheLastActionRunsOnceCallsStopForTheDelay() {
        Debouncer debouncer = new Debouncer(1000L);
        List<String> ran = new ArrayList<>();
        debouncer.debounce(() -> ran.add("first row"));
        // At 600 ms nothing has run; the second call restarts the 1000 ms wait, now due at 1600
        // ms.
        idle(600);
        debouncer.debounce(() -> ran.add("second row"));
        idle(999);
        // 1599 ms have passed and still nothing ran, since the wait counts from the last call, not
        // the first.
        assertEquals(Collections.emptyList(), ran);
        idle(1);
        // At 1600 ms only the second action has run; the first was dropped, not delayed.
        assertEquals(List.of("second row"), ran);
        idle(5000);
        assertEquals(List.of("second row"), ran);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
