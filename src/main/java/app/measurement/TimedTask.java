package app.measurement;

/**
 * A task run at the time it was scheduled for.
 */
public abstract class TimedTask extends BaseTask {
    public abstract void onTime(long time);
}
