package camera;

import com.welmerio.webcam.LocalService;

/**
 * A change of the camera posted on LocalService.cameraHandler. Kind 2 sets the ISO (-1 =
 * automatic). The state changes at once, so the caller's label reads it; the request changes on
 * the camera's thread.
 */
public final class ServiceCommand implements Runnable {
    public final int value;
    public final int kind;
    public final LocalService service;

    public ServiceCommand(int value, int kind, LocalService service) {
        this.value = value;
        this.kind = kind;
        this.service = service;
        // Runs in the constructor on the posting thread, so the caller's label reads the new state
        // before run().
        service.aeLock = value != -1;
        if (service.aeLock) {
            service.manualIso = value;
        }
    }

    @Override
    public void run() {
        // Applies manual or automatic exposure, whichever the state now asks for.
        service.applyExposure();
    }
}
