package compat;

import android.app.Activity;

/**
 * Base activity of the app's screens.
 */
public class CompatActivity extends Activity {
}
