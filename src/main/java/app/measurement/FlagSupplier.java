package app.measurement;

/**
 * Reads one flag's current value from the flag registry.
 */
public interface FlagSupplier {
    Object get();
}
