package app.measurement;

/**
 * A task whose run is recorded on its service; pending holds the posted run until it happens.
 */
public class DeferredTask extends BaseTask {
    /**
     * The run still to happen; the task's run is recorded on its service.
     */
    public Runnable pending;
}
