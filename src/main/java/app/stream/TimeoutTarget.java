package app.stream;

/**
 * Told by a TimeoutWatchdog when its latch was not counted down in time.
 */
public interface TimeoutTarget {
    void onTimeout();
}
