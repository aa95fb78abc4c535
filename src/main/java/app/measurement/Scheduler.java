package app.measurement;

/**
 * Runs the measurement service's tasks; tasks forward their onStop to it.
 */
public class Scheduler extends base.Component {
    public Scheduler(core.ServiceHost host) {
        super(host);
    }
}
