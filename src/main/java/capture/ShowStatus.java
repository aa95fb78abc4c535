package capture;

import android.app.Activity;
import android.view.View;

import com.welmerio.webcam.ExposureState;
import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

import helper.UpdateRotation;

/**
 * Runs on the UI thread once a worker's camera runs. Kind 0 shows the torch button when the
 * camera has a flash (flag). Kind 1 enables the controls the camera allows and fits the preview.
 */
public final class ShowStatus implements Runnable {
    public final int kind;
    public final Activity activity;
    public final boolean flag;

    public ShowStatus(int kind, Activity activity, boolean flag) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The activity must be a MainActivity.
        MainActivity activity = (MainActivity) this.activity;
        if (kind == 0) {
            activity.torchButton.setVisibility(flag ? View.VISIBLE : View.GONE);
            return;
        }
        // service is null while the activity is not bound, and then the manual controls stay
        // hidden.
        LocalService service = activity.localService;
        // Static ranges that openCamera filled in for the camera now open.
        ExposureState state = LocalService.exposureState;
        activity.cameraSwitchButton.setEnabled(flag);
        activity.noCameraLayout.setVisibility(View.GONE);
        // ISO and exposure time need AE off, which manual sensor control allows
        int manual = service != null && service.aeManualSupported ? View.VISIBLE : View.GONE;
        activity.isoIcon.setVisibility(manual);
        activity.exposureTimeIcon.setVisibility(manual);
        // With a threshold of 1, the icon shows only when AWB off is among at least two modes.
        activity.wbIcon.setVisibility(state.lightCount > state.lightThreshold ? View.VISIBLE : View.GONE);
        // Equal bounds, as the offline entry sets them, hide the compensation icon.
        activity.exposureBiasIcon.setVisibility(state.compensationMax > state.compensationMin ? View.VISIBLE : View.GONE);
        // Sliders start at 0, so each value is an offset from its minimum; ISO 100 to 3200 gives a
        // max of 3100.
        activity.isoSlider.setMax(state.isoMax - state.isoMin);
        activity.wbSlider.setMax(state.wbMax - state.wbMin);
        activity.exposureBiasSlider.setMax(state.compensationMax - state.compensationMin);
        // Exposure time uses a 0 to 100 scale rather than nanoseconds.
        activity.exposureTimeSlider.setMax(100);
        // previewSize is null until openCamera has run.
        if (service != null && service.previewSize != null) {
            new UpdateRotation(activity, service.previewSize, service.mirrored, service.rotation).run();
        }
    }
}
