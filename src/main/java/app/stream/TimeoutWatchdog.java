/*
 * Starts a thread in its constructor that waits up to timeoutMillis on a latch with a count of
 * one. If the latch is not counted down in time, or the wait is interrupted, it calls onTimeout on
 * the target and sets timedOut. The target is held weakly, so once it has been collected no call
 * happens and timedOut stays false.
 */
package app.stream;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TimeoutWatchdog extends Thread {
    public final CountDownLatch latch;
    public final WeakReference targetRef;
    public final long timeoutMillis;
    public volatile boolean timedOut;

    public TimeoutWatchdog(TimeoutTarget target, long timeoutMillis) {
        this.targetRef = new WeakReference(target);
        this.timeoutMillis = timeoutMillis;
        this.latch = new CountDownLatch(1);
        this.timedOut = false;
        // The fields are assigned before start(), so the new thread sees them set.
        start();
    }

    @Override
    public final void run() {
        WeakReference ref = this.targetRef;
        try {
            if (!this.latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
                TimeoutTarget target = (TimeoutTarget) ref.get();
                if (target != null) {
                    target.onTimeout();
                    this.timedOut = true;
                }
            }
        } catch (InterruptedException e) {
            TimeoutTarget target = (TimeoutTarget) ref.get();
            if (target != null) {
                target.onTimeout();
                this.timedOut = true;
            }
        }
    }
}
