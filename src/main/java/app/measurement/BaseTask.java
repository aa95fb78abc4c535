/*
 * Base for components whose stop step ensures the host service's scheduler is initialized, then
 * stops it.
 */
package app.measurement;

public abstract class BaseTask extends base.Component {
    @Override
    public final void onStop() {
        Scheduler task = ((MeasurementService) this.host).scheduler;
        MeasurementService.ensureInitialized(task);
        task.onStop();
    }

    protected BaseTask() {
        super((core.ServiceHost) null);
    }
}
