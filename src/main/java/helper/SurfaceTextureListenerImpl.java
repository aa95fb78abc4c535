/*
 * Ties the preview TextureView to LocalService. A new texture restarts the camera through the
 * activity. A size change reruns UpdateRotation with the service's current preview size, mirror
 * flag and rotation, so the preview fits the new view size.
 */
package helper;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

/**
 * The preview texture's listener: starts the camera when the texture becomes available and
 * fits the preview again when its size changes.
 */
public final class SurfaceTextureListenerImpl implements TextureView.SurfaceTextureListener {
    public final MainActivity activity;

    public SurfaceTextureListenerImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        activity.restartService();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LocalService service = activity.localService;
        // With no service or no preview size yet there is nothing to fit.
        if (service != null && service.previewSize != null) {
            new UpdateRotation(activity, service.previewSize, service.mirrored, service.rotation).run();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
