/*
 * Each slider position becomes a camera value by adding that range's minimum from
 * LocalService.exposureState. The value is sent to the service and written into the label. ISO,
 * exposure time and white balance also switch their auto buttons to the manual text.
 */
package helper;

import android.graphics.Color;
import android.widget.SeekBar;

import com.welmerio.webcam.ExposureState;
import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;
import com.zbjt.apk.R;

import camera.ServiceCommand;

/**
 * The manual sliders: kind 0 ISO, 1 exposure time, 2 exposure bias, 3 white balance. A move by
 * the user sets the value in LocalService and shows it.
 */
public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final MainActivity activity;

    public SliderListener(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MainActivity activity = this.activity;
        LocalService service = activity.localService;
        // Moves not made by the user are skipped, so code that sets progress to show current
        // values sends nothing back.
        if (!fromUser || service == null) {
            return;
        }
        ExposureState state = LocalService.exposureState;
        switch (kind) {
            case 0:
                // Progress 0 maps to isoMin; for example, isoMin 100 and progress 250 give ISO
                // 400. The value goes to the camera handler as a ServiceCommand, not through a
                // direct call.
                int iso = progress + state.isoMin;
                service.cameraHandler.post(new ServiceCommand(iso, 2, service));
                activity.isoText.setText(String.valueOf(iso));
                activity.autoIsoButton.setText(R.string.text_manual);
                activity.autoIsoButton.setTextColor(Color.WHITE);
                return;
            case 1:
                // Same curve as the auto button: finer steps for short times
                float n = (float) Math.pow(progress / 100.0, 5.0);
                // Progress 0 gives exposureMin seconds and 100 gives exposureMax. At 50, n is
                // 0.5^5 ≈ 0.031, so with min 0 and max 1 the time is about 1/32 s.
                float seconds = (state.exposureMax - state.exposureMin) * n + state.exposureMin;
                service.setManualExposure((int) (seconds * 1.0E9f + state.exposureMin));
                // Times of a second or more show with one decimal; shorter ones show as 1/N, with
                // N rounded to the nearest whole number.
                activity.exposureTimeText.setText(seconds >= 1f ? String.format("%.1fs", seconds) : "1/" + Math.round(1f / seconds));
                activity.autoExposureTimeButton.setText(R.string.text_manual);
                activity.autoExposureTimeButton.setTextColor(Color.WHITE);
                activity.exposureBiasIcon.setAlpha(0.5f);
                activity.exposureBiasIcon.setClickable(false);
                return;
            case 2:
                // Offset by compensationMin, which is negative when the range spans zero; min -12
                // and progress 12 give bias 0.
                int bias = progress + state.compensationMin;
                service.setExposureCompensation(bias);
                activity.exposureBiasText.setText(String.valueOf(bias));
                return;
            default:
                int kelvin = progress + state.wbMin;
                service.setWhiteBalance(kelvin);
                activity.wbText.setText(String.valueOf(kelvin));
                activity.autoWbButton.setText(R.string.text_manual);
                activity.autoWbButton.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
