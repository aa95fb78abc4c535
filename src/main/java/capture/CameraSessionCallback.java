package capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.welmerio.webcam.LocalService;

/**
 * The capture session of a StreamWorker: once configured it runs the service's request and the
 * worker may go on (sessionState 2). Kind 0 comes from output configurations (API 28+), kind 1
 * from a surface list; both end the same way.
 */
public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final LocalService service;
    public final int kind;

    public CameraSessionCallback(LocalService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        LocalService service = this.service;
        // Stored before the request, so releaseResources closes the session even when the request
        // fails.
        service.captureSession = session;
        try {
            session.setRepeatingRequest(service.requestBuilder.build(), null, service.cameraHandler);
            // Set only once the repeating request is accepted; on failure it stays as it was.
            service.sessionState = 2;
        } catch (CameraAccessException | IllegalStateException e) {
            // The kind tells the two ways of building the session apart in the report.
            LocalService.reportError("S2011-" + kind);
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // sessionState stays 1: the worker gives up after its wait
        LocalService.reportError("S2012-" + kind);
    }
}
