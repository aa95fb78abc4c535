package com.welmerio.webcam;

// CONTRACT SKELETON written by the lead: member names and types are fixed (callers use them);
// the streaming helper fills in the bodies and may add private helpers/fields the bodies need.

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaCodec;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Size;
import android.util.SparseIntArray;

import app.measurement.EglState;
import capture.CameraEntry;
import helper.StreamListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class LocalService extends Service {
    public static final List<CameraEntry> cameraList = new ArrayList<>();
    public static final ExposureState exposureState = new ExposureState();
    // 1 blocked (no permission), 2 on, 3 off
    public static int micState = 1;
    public static final SparseIntArray rotationByDegrees = new SparseIntArray();

    public StreamListener uiCallback;
    public Handler cameraHandler;
    public final Semaphore cameraLock = new Semaphore(1);
    public MediaCodec encoder;
    public EglState eglState;
    public boolean ready;
    // 1 waiting for the capture session, 2 started
    public volatile int hardwareLevel;
    public volatile boolean pendingStart;
    public int cameraIndex;
    public CameraDevice cameraDevice;
    public CameraCharacteristics characteristics;
    public CaptureRequest.Builder requestBuilder;
    public Size previewSize;
    public Size captureSize;
    public Size targetSize;
    public int targetFps;
    public int sensorOffset;
    public int rotation;
    public boolean mirrored;
    public AutoFitTextureView previewView;
    public Bitmap watermarkBitmap;
    public Bitmap offlineBitmap;
    public boolean flashAvailable;
    public boolean flashOn;
    public int zoomPercent;
    public boolean afLocked;
    public boolean aeLock;
    public boolean aeManual;
    public boolean aeManualSupported;
    public int manualIso;
    public int manualExposure;
    public int exposureCompensation;
    public boolean wbManual;
    public int manualWb;

    /** Hands the running service to the bound activity. */
    public final class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public static RggbChannelVector kelvinToRggb(int kelvin) { throw new UnsupportedOperationException(); }

    public static boolean skipFrame(LocalService service) { throw new UnsupportedOperationException(); }

    public static void releaseResources(LocalService service) { throw new UnsupportedOperationException(); }

    public static void reportError(String code) { throw new UnsupportedOperationException(); }

    // 2 while the camera runs
    public int getState() { throw new UnsupportedOperationException(); }

    public void toggleFlash() { throw new UnsupportedOperationException(); }

    public void setZoom(int percent) { throw new UnsupportedOperationException(); }

    public boolean supportsAfMode(int mode) { throw new UnsupportedOperationException(); }

    public void applyManualExposure(int iso, int exposureNanos) { throw new UnsupportedOperationException(); }

    // -1 = automatic
    public void setManualExposure(int exposureNanos) { throw new UnsupportedOperationException(); }

    // -1 = automatic
    public void setWhiteBalance(int kelvin) { throw new UnsupportedOperationException(); }

    public void setMicEnabled(boolean enabled) { throw new UnsupportedOperationException(); }

    public void openCamera() { throw new UnsupportedOperationException(); }

    public void closeCamera() { throw new UnsupportedOperationException(); }

    public void startPreview() { throw new UnsupportedOperationException(); }

    public void nextCamera() { throw new UnsupportedOperationException(); }
}
