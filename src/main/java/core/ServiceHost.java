package core;

/**
 * A service that owns components; components keep it as their host.
 */
public interface ServiceHost {
}
