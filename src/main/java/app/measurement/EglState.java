/*
 * Used in three separate ways: as an EGL window surface built on an Android Surface, as
 * health-monitor preference keys that persistState resets, and as an hourly batch that
 * addMonitorEvent fills within byte and count limits. persistState works only on instances from
 * the PreferenceStore constructor, and addMonitorEvent only on those from the UploadManager
 * constructor, since each casts the fields to the types that constructor stored. checkEglError
 * turns any pending EGL error into a reported exception.
 */
package app.measurement;

import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.google.android.gms.internal.measurement.i2_2;
import com.welmerio.webcam.LocalService;

import java.util.ArrayList;
import java.util.List;

// Depending on the constructor, the fields hold EGL handles, health monitor preference keys or batched events.
public final class EglState {
    public Object owner;
    public Object context;
    public Object surface;
    public Object display;
    public long eventTimestamp;

    public static void checkEglError() {
        // eglGetError returns and clears the pending error; a code other than EGL_SUCCESS is
        // reported with the code appended and then thrown, which the Surface constructor catches
        // to release its handles.
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS) {
            LocalService.reportError("S1468-" + eglError);
            throw new RuntimeException();
        }
    }

    public EglState(PreferenceStore owner, long interval) {
        this.owner = owner;
        util.Checks.checkNotEmpty("health_monitor");
        // A positive interval is required, and it is kept in eventTimestamp.
        util.Checks.checkArgument(interval > 0);
        this.display = "health_monitor:start";
        this.context = "health_monitor:count";
        this.surface = "health_monitor:value";
        this.eventTimestamp = interval;
    }

    public final void persistState() {
        PreferenceStore owner = (PreferenceStore) this.owner;
        owner.onStop();
        ((MeasurementService) owner.host).clock.getClass();
        // Stores the current time under the start key and removes the count and value keys, so the
        // next reading starts a fresh window; apply updates the in-memory preferences at once and
        // writes to disk later.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = ((PreferenceStore) this.owner).getPreferences().edit();
        edit.remove((String) this.context);
        edit.remove((String) this.surface);
        edit.putLong((String) this.display, now);
        edit.apply();
    }

    public EglState(UploadManager uploader) {
        // In batch mode the event and id lists are created by addMonitorEvent, and eventTimestamp
        // starts at 0 as the running total.
        this.owner = uploader;
    }

    /**
     * Sets up an EGL window surface; any step that fails ends the context and display it had
     * already set up, then throws.
     */
    public EglState(Surface surface) {
        // The fields start as the EGL no-object values so that the cleanup in the catch can tell
        // which handles were created.
        this.display = EGL14.EGL_NO_DISPLAY;
        this.context = EGL14.EGL_NO_CONTEXT;
        this.surface = EGL14.EGL_NO_SURFACE;
        // getClass() throws NullPointerException for a null surface before any EGL call.
        surface.getClass();
        this.owner = surface;
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        this.display = eglDisplay;
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException();
        }
        try {
            int[] version = new int[2];
            // eglInitialize writes the major and minor version into slots 0 and 1 of the same
            // array.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException();
            }
            // An 8-bit RGBA config for OpenGL ES 2 that can record to the encoder.
            int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfig = new int[1];
            // Only the first matching config is requested; checkEglError after each EGL call turns
            // a failure into an exception for the catch below.
            EGL14.eglChooseConfig((EGLDisplay) this.display, configAttribs, 0, configs, 0, 1, numConfig, 0);
            checkEglError();
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            this.context = EGL14.eglCreateContext((EGLDisplay) this.display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            checkEglError();
            int[] attribs = {EGL14.EGL_NONE};
            this.surface = EGL14.eglCreateWindowSurface((EGLDisplay) this.display, configs[0], (Surface) this.owner, attribs, 0);
            checkEglError();
        } catch (RuntimeException e) {
            // No object reaches the caller to release, so the context and display end here.
            if (this.context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, (EGLContext) this.context);
            }
            EGL14.eglTerminate(eglDisplay);
            throw e;
        }
        int[] width = new int[1];
        int[] height = new int[1];
        EGL14.eglQuerySurface((EGLDisplay) this.display, (EGLSurface) this.surface, EGL14.EGL_WIDTH, width, 0);
        EGL14.eglQuerySurface((EGLDisplay) this.display, (EGLSurface) this.surface, EGL14.EGL_HEIGHT, height, 0);
        this.eventTimestamp = 0;
    }

    public final boolean addMonitorEvent(long id, i2_2 event) {
        // Returns false when the event is not added, and when it is added, returns whether the
        // batch still has room for another.
        if ((List<i2_2>) this.surface == null) {
            this.surface = new ArrayList();
        }
        if ((List<Long>) this.context == null) {
            this.context = new ArrayList();
        }
        // Events of a batch must fall into the same hour.
        if (
            !((List<i2_2>) this.surface).isEmpty() &&
            ((i2_2) ((List<i2_2>) this.surface).get(0)).t() / 1000 / 60 / 60 !=
            event.t() / 1000 / 60 / 60
        ) {
            return false;
        }
        // Running sum of d(): with a limit of 1000 and a total of 900, an event with d() of 100
        // reaches 1000, which is not below the limit, so it is rejected and nothing changes.
        long total = this.eventTimestamp + event.d();
        UploadManager uploader = (UploadManager) this.owner;
        uploader.config();
        if (
            total >= Math.max(
                0,
                ((Integer) Flags.maxBatchBytes.get(null)).intValue()
            )
        ) {
            return false;
        } else {
            this.eventTimestamp = total;
            ((List<i2_2>) this.surface).add(event);
            ((List<Long>) this.context).add(id);
            // With a count limit of 3, the third event is stored but the call returns false.
            int size = ((List<i2_2>) this.surface).size();
            UploadManager uploader2 = (UploadManager) this.owner;
            uploader2.config();
            return size < Math.max(
                1,
                ((Integer) Flags.maxBatchCount.get(null)).intValue()
            );
        }
    }
}
