package app.measurement;

import java.time.Clock;

/**
 * Hosts the measurement components; a part that was never created is refused when it is used.
 */
public class MeasurementService implements core.ServiceHost {
    /**
     * Initialized first, so clock and tracker are still null when the Scheduler receives this.
     */
    public Scheduler scheduler = new Scheduler(this);
    public final Clock clock = Clock.systemUTC();
    public Tracker tracker = new Tracker();

    /**
     * Throws for a null part, so misuse fails here and not at a later dereference.
     */
    public static void ensureInitialized(Object part) {
        if (part == null) throw new IllegalStateException("Component not created");
    }

    public Tracker getTracker() {
        return this.tracker;
    }

    /** Keeps the time of the last deferred run. */
    public static class Tracker {
        public long lastTime;

        public void record(long time) {
            this.lastTime = time;
        }
    }
}
