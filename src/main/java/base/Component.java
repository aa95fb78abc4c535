package base;

/**
 * A part of a service; the host may be set after construction.
 */
public abstract class Component {
    /**
     * Not final, so it can be set after construction, and it may be null until then.
     */
    public core.ServiceHost host;

    public Component(core.ServiceHost host) {
        this.host = host;
    }

    // Called when the host stops; a plain component has nothing to release.
    public void onStop() {
    }
}
