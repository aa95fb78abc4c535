package helper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

import com.welmerio.webcam.AutoFitTextureView;
import com.welmerio.webcam.MainActivity;

/**
 * Fits the preview to the camera's frames: aspect ratio, turn and mirror of the texture. rotation is
 * the display's rotation in degrees (0, 90, 180, 270); previewSize is landscape.
 */
public final class UpdateRotation implements Runnable {
    /**
     * rotation is compared only against 90 and 270; any other value is handled like 0 or 180 and
     * takes the portrait path.
     */
    public final MainActivity activity;
    public final Size previewSize;
    public final boolean mirrored;
    public final int rotation;

    public UpdateRotation(MainActivity activity, Size previewSize, boolean mirrored, int rotation) {
        this.activity = activity;
        this.previewSize = previewSize;
        this.mirrored = mirrored;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        AutoFitTextureView view = activity.textureView;
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        boolean landscape = rotation == 90 || rotation == 270;
        // Portrait turns take the frame's sides swapped, e.g. 1920x1080 at rotation 0 gives a
        // 1080:1920 view.
        view.setAspectRatio(landscape ? width : height, landscape ? height : width);
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        Matrix matrix = new Matrix();
        if (landscape) {
            // The frames come upright for the natural (portrait) orientation: fit them turned
            RectF viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());
            // The frame's width and height swap so it matches the view turned by 90 degrees; it is
            // centred on the view.
            RectF bufferRect = new RectF(0, 0, height, width);
            bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the frame cover the whole view, cropping the overflow rather
            // than leaving bars.
            float scale = Math.max(view.getHeight() / (float) height, view.getWidth() / (float) width);
            matrix.postScale(scale, scale, cx, cy);
        }
        // Applied after the fit so the turn happens about the centre of the already scaled frame.
        matrix.postRotate(-rotation, cx, cy);
        if (mirrored) {
            // Mirrored last, about the centre, so the flip is horizontal on screen whatever the
            // turn.
            matrix.postScale(-1f, 1f, cx, cy);
        }
        view.setTransform(matrix);
    }
}
