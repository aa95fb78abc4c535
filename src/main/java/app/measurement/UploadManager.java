package app.measurement;

/**
 * Uploads event batches with the app's config.
 */
public class UploadManager {
    public AppConfig config;

    /**
     * Null until the field is assigned; nothing in this class sets it.
     */
    public AppConfig config() {
        return this.config;
    }
}
