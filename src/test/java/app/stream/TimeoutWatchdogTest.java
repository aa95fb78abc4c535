/*
 * Checks that TimeoutWatchdog calls its target once and sets timedOut when its latch is not
 * counted down within the delay, and does neither when it is.
 */
package app.stream;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeoutWatchdogTest {
    @Test
    public void firesOnlyWhenTheLatchIsNotCountedDown() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        TimeoutTarget target = calls::incrementAndGet;
        TimeoutWatchdog late = new TimeoutWatchdog(target, 50);
        late.join(5000);
        assertTrue(late.timedOut);
        assertEquals(1, calls.get());

        // Counting the latch down before the 5000 ms delay ends the thread without a call, so
        // calls stays at 1 from the first watchdog.
        TimeoutWatchdog done = new TimeoutWatchdog(target, 5000);
        done.latch.countDown();
        done.join(5000);
        assertFalse(done.isAlive() || done.timedOut);
        assertEquals(1, calls.get());
        // The watchdog holds the target weakly; keep it alive until here.
        Reference.reachabilityFence(target);
    }
}
