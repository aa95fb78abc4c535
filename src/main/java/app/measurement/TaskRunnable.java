/*
 * Carries a task, a time in milliseconds and an action code; when run, it calls the task's timed
 * callback or records the time with the host service's tracker.
 */
package app.measurement;

public final class TaskRunnable implements Runnable {
    public final int action;
    public final BaseTask taskToRun;
    public final long runtimeMsec;

    public TaskRunnable(BaseTask taskLocal, long time, int action) {
        this.action = action;
        taskToRun = taskLocal;
        runtimeMsec = time;
    }

    // Action 0 runs a TimedTask, any other action a DeferredTask.
    @Override
    public final void run() {
        if (action != 0) {
            DeferredTask deferred = (DeferredTask) taskToRun;
            MeasurementService service = (MeasurementService) deferred.host;
            service.getTracker().record(runtimeMsec);
            // Cleared after the time is recorded.
            deferred.pending = null;
            return;
        } else {
            TimedTask timed = (TimedTask) taskToRun;
            timed.onTime(runtimeMsec);
            return;
        }
    }
}
