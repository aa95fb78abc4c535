/*
 * Not a test: it runs the real activity and service in Robolectric on wall-clock time for a number
 * of seconds, then prints the visible view tree and the latest toast. It grants every permission,
 * fakes one camera and a silent microphone that delivers bytes at real-time pace, and binds the
 * service the way MainActivityTest does. Robolectric only records startService calls, so the loop
 * hands each recorded intent to the service's onStartCommand itself. It also advances the main
 * looper 100 ms for every 100 ms slept.
 */
package com.welmerio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zbjt.apk.R;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its host does here for -Dseconds, then prints what the screen shows (not a test):
 * mvn -q test -Dtest=StartApp -Dseconds=30 [-Dtrial=true] -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalServiceTest.InputSurface.class, LocalServiceTest.Sessions.class})
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.requiredPermissions);
        // The phone's camera
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", LocalServiceTest.camera(90));
        // The phone's microphone: silence, as fast as 44100 Hz 16-bit mono comes
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 44100 samples/s at 2 bytes each is 88200 bytes/s, so a read of size bytes
                    // sleeps size*1000/88200 ms; for example, 4410 bytes take 50 ms.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                }
                // The caller's buffer is not written, so the source delivers whatever it already
                // held. The full size is reported even if the sleep was interrupted.
                return size;
            }
        });
        // The system's part: the service that startService and bindService reach, the preview's texture
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.get().onBind(null));
        // The activity is built with the package's launcher intent, as a tap on the home-screen
        // icon would start it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        screen.get().textureView.setSurfaceTexture(new SurfaceTexture(false));
        // Boolean.getBoolean reads the system property "trial", set with -Dtrial=true; the two
        // clicks come before any idling, so the trial's posted work runs in the loop below.
        if (Boolean.getBoolean("trial")) {
            // The user opens the Pro panel and starts the 30 hour trial
            screen.get().findViewById(R.id.proButton).performClick();
            screen.get().findViewById(R.id.trialButton).performClick();
        }
        // Integer.getInteger falls back to 30 when -Dseconds is absent or not a number.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Flags 0 and start id 1 are passed the same way for every forwarded intent.
                service.withIntent(started).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        print(screen.get().getWindow().getDecorView(), "");
        System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        service.destroy();
    }

    /** The visible views with their ids and texts. */
    static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() == View.VISIBLE) {
            // Views without an id (View.NO_ID is -1) or with id 0 get no name, since there is no
            // resource entry to look up for them.
            String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
            // The instanceof test in the loop condition makes the loop run zero times for views
            // that are not groups.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
