/*
 * Every touch goes to a scale detector, and to a gesture detector only while no pinch is under
 * way, so a pinch never also counts as a tap or long press. Taps and long presses change the AF
 * mode and regions on LocalService.requestBuilder. Each change reaches the camera by calling
 * setZoom with the unchanged zoomPercent. A pinch keeps a float zoom across its scale events and
 * sends the rounded value.
 */
package helper;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

/**
 * Touches on the preview. A tap focuses continuously on that spot (focusImage), a long press locks
 * the focus where it is (focusLockImage), a tap while locked unlocks it (focusUnlockImage). A pinch
 * zooms (zoomPercent, 0 to 100).
 */
public final class TouchFocusListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    public final MainActivity activity;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Unrounded zoom during a pinch, seeded from zoomPercent in onScaleBegin so that small scale
     * steps add up instead of being lost to rounding.
     */
    public float zoom;

    public TouchFocusListener(Context context, MainActivity activity) {
        this.activity = activity;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LocalService service = activity.localService;
        // Without a request builder there is no request to change. Without continuous video AF the
        // tap does nothing and returns false.
        if (service == null || service.requestBuilder == null || !service.supportsAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            return false;
        }
        if (service.afLocked) {
            service.afLocked = false;
            // Clearing the regions drops the tapped spot, so the camera picks its own focus area.
            service.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
            showMark(activity.focusUnlockImage, e);
        } else {
            // View position to sensor position: undo the mirror, then turn by the sensor's offset
            // from the display
            View view = activity.textureView;
            float x = e.getX() / view.getWidth();
            float y = e.getY() / view.getHeight();
            if (service.mirrored) {
                x = 1f - x;
            }
            // Each pass turns the point by 90 degrees, so (x, y) becomes (y, 1 - x). For example,
            // sensorOffset 90 and rotation 0 give one pass, and a touch at (0.2, 0.7) becomes
            // (0.7, 0.8). The +360 keeps the modulo non-negative.
            for (int turn = (service.sensorOffset - service.rotation + 360) % 360; turn > 0; turn -= 90) {
                float t = x;
                x = y;
                y = 1f - t;
            }
            Rect sensor = service.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int size = sensor.width() / 10;
            // The square is a tenth of the sensor width, centred on the touch and clamped inside
            // the sensor. With width 4000 the size is 400, and x 0.99 gives a left edge of 3600
            // instead of 3760.
            int left = Math.max(0, Math.min(sensor.width() - size, (int) (x * sensor.width()) - size / 2));
            int top = Math.max(0, Math.min(sensor.height() - size, (int) (y * sensor.height()) - size / 2));
            service.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(left, top, size, size, MeteringRectangle.METERING_WEIGHT_MAX)});
            showMark(activity.focusImage, e);
        }
        // Set in both branches, so a tap during a long-press lock also leaves AUTO mode.
        service.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        // setZoom applies the request builder to the running session
        service.setZoom(service.zoomPercent);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        LocalService service = activity.localService;
        if (service == null || service.requestBuilder == null || !service.supportsAfMode(CameraMetadata.CONTROL_AF_MODE_AUTO)) {
            return;
        }
        // Auto mode without a trigger keeps the lens where it is
        service.afLocked = true;
        service.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        service.setZoom(service.zoomPercent);
        showMark(activity.focusLockImage, e);
    }

    /** Shows one of the focus images at the touch for a second. */
    public void showMark(final ImageView image, MotionEvent e) {
        activity.focusImage.setVisibility(View.GONE);
        activity.focusLockImage.setVisibility(View.GONE);
        activity.focusUnlockImage.setVisibility(View.GONE);
        // Touch coordinates are relative to the texture view, so the view's position is added, and
        // half the image size is subtracted to centre the mark.
        image.setX(activity.textureView.getX() + e.getX() - image.getWidth() / 2f);
        image.setY(activity.textureView.getY() + e.getY() - image.getHeight() / 2f);
        image.setVisibility(View.VISIBLE);
        activity.handler.postDelayed(() -> image.setVisibility(View.GONE), 1000L);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LocalService service = activity.localService;
        if (service == null) {
            // Returning false with no service tells the detector not to go on with this pinch.
            return false;
        }
        zoom = service.zoomPercent;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        LocalService service = activity.localService;
        if (service == null) {
            return false;
        }
        // Each event adds the relative change in scale as percentage points, so a factor of 1.1
        // adds 10. The sum is clamped to 0 through 100.
        zoom = Math.max(0f, Math.min(100f, zoom + (detector.getScaleFactor() - 1f) * 100f));
        service.setZoom(Math.round(zoom));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
