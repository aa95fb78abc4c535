package helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The link of the USB status text: opens the developer settings to enable USB debugging.
 */
public final class UsbHelpSpan extends ClickableSpan {
    public final Activity activity;

    public UsbHelpSpan(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // Without a developer settings screen the intent finds no activity; the click then does
        // nothing.
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException ex) {
        }
    }
}
