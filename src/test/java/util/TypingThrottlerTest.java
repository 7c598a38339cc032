/*
 * Checks TypingThrottler with a 5000 ms interval, moving only Robolectric's system clock and never
 * idling the looper, so every run counted happens inside throttle itself. A call runs when no run
 * happened in the last 5000 ms and is skipped otherwise, and reset clears the interval so that the
 * next call runs at once.
 */
package util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** ChatFragment sends "typing" through TypingThrottler(5000) and resets it when a message is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypingThrottlerTest {

    @Test
    public void typingIsSentAtMostOnceInFiveSecondsAndAtOnceAfterASend() {
        TypingThrottler throttler = new TypingThrottler(5000L);
        AtomicInteger sent = new AtomicInteger();
        throttler.throttle(sent::incrementAndGet);
        assertEquals("first keystroke", 1, sent.get());
        // Moves the system clock on without running the looper.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4999));
        // At 4999 ms the interval from the first send is not over, so this call is skipped.
        throttler.throttle(sent::incrementAndGet);
        assertEquals("dropped inside the interval", 1, sent.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // At exactly 5000 ms the call goes through, and a new interval starts here.
        throttler.throttle(sent::incrementAndGet);
        assertEquals("interval over", 2, sent.get());
        throttler.reset();
        // Right after reset, with no time passed, the call runs; without reset it would be skipped
        // until 10000 ms.
        throttler.throttle(sent::incrementAndGet);
        assertEquals("after a sent message", 3, sent.get());
    }
}
