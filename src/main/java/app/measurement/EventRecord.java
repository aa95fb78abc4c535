/*
 * Immutable record pairing an event name with a timestamp and an enabled flag.
 */
package app.measurement;

public final class EventRecord {
    public final long timestamp;
    public final String name;
    public final boolean enabled;

    public EventRecord(long timestamp, String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
