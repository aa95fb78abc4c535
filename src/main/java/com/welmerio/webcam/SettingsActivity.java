package com.welmerio.webcam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zbjt.apk.R;

import preference.PrefsKeys;

/**
 * The settings screen: dim screen, run in background and orientation (MainActivity.onResume reads
 * them), the stream's resolution and frame rate (LocalService.openCamera reads them).
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, or the screen reads and writes the default
        // preferences file instead of this named one.
        getPreferenceManager().setSharedPreferencesName(PrefsKeys.getPrefsName(this));
        addPreferencesFromResource(R.xml.preferences);
    }
}
