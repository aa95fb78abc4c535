package capture;

/**
 * One entry of the camera list: a Camera2 id and, for a lens of a logical camera, its physical id
 * ("-1" for none). The id "-1" is the offline entry that streams a still image.
 */
public final class CameraEntry {
    public final String id;
    public final String physicalId;

    /**
     * Both ids are compared with equals against "-1", so neither may be null.
     */
    public CameraEntry(String id, String physicalId) {
        this.id = id;
        this.physicalId = physicalId;
    }
}
