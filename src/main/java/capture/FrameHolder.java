package capture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

/**
 * The camera's frames for the encoder: a SurfaceTexture on the renderer's external texture, whose
 * new frames are signalled through frameLock. Needs the worker's EGL context to be current.
 */
public final class FrameHolder implements SurfaceTexture.OnFrameAvailableListener {
    public final TextureRenderer renderer;
    public final SurfaceTexture surfaceTexture;
    public final Object frameLock = new Object();
    public boolean frameAvailable;

    /** still: the offline image drawn instead of the camera, or null. */
    public FrameHolder(Size captureSize, Bitmap watermark, Bitmap still) {
        renderer = new TextureRenderer();
        // Textures are created here, so this constructor must run where the EGL context is
        // current.
        renderer.watermarkTexture = TextureRenderer.loadBitmap(watermark);
        if (still != null) {
            renderer.texture2d = TextureRenderer.loadBitmap(still);
            // Example: a 1280x720 still in a 640x480 capture gives 16/9 * 480/640 = 1.33.
            renderer.watermarkScale = (float) still.getWidth() / still.getHeight() * captureSize.getHeight() / captureSize.getWidth();
        }
        surfaceTexture = new SurfaceTexture(renderer.oesTexture);
        // The camera's frames arrive at captureSize.
        surfaceTexture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (frameLock) {
            // Set under the lock, so a waiter that checks the flag cannot miss the notify.
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Output of targetSize. The camera's frames come upright for the phone's natural orientation;
     * turning them back by the sensor's offset gives the sensor's own landscape frame.
     */
    public void configure(int sensorOffset, Size targetSize, boolean mirrored) {
        // The viewport is GL state, so the EGL context must be current.
        GLES20.glViewport(0, 0, targetSize.getWidth(), targetSize.getHeight());
        Matrix.setIdentityM(renderer.baseMatrix, 0);
        // Composed as scale times rotation, so a vertex is turned first and mirrored after.
        Matrix.scaleM(renderer.baseMatrix, 0, mirrored ? -1f : 1f, 1f, 1f);
        Matrix.rotateM(renderer.baseMatrix, 0, sensorOffset, 0f, 0f, 1f);
    }

    public void release() {
        // The SurfaceTexture is released before its texture is deleted.
        surfaceTexture.release();
        renderer.release();
    }
}
