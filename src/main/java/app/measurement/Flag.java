package app.measurement;

/**
 * A registered flag whose value is read through its supplier.
 */
public final class Flag {
    public final FlagSupplier supplier;

    public Flag(FlagSupplier supplier) {
        this.supplier = supplier;
        // Constructing a flag registers it, so every Flag created lands in Flags.all.
        Flags.all.add(this);
    }

    // A non-null override is returned as it is; null reads the registry.
    public Object get(Object override) {
        return override != null ? override : this.supplier.get();
    }
}
