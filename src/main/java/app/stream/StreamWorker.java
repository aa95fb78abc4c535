/*
 * Runs one of two background jobs chosen by the constructor. Mode 0 sends one HTTP GET built from
 * a map of query parameters and logs any non-2xx status or failure. The other mode drives the
 * video pipeline for a LocalService. It configures an AVC encoder with a surface input and makes
 * an EGL context current on that surface. For a live camera it also requests a capture session
 * that feeds frames into a FrameHolder's SurfaceTexture. The loop then draws each frame, or a
 * still image for the camera whose id is "-1", with an optional fading overlay into the encoder
 * until the service state leaves 2, and then releases resources.
 */
package app.stream;

import compat.OutputConfigHelper;
import capture.CameraSessionCallback;
import capture.EncoderCallback;
import capture.FrameHolder;
import capture.ShowStatus;
import capture.TextureRenderer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.welmerio.webcam.LocalService;
import com.welmerio.webcam.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.measurement.EglState;

/**
 * Thread whose run() branches on mode; payload holds whatever that branch casts it to.
 */
public final class StreamWorker extends Thread {
    /**
     * 0 selects the ping job; any other value falls to the default branch, and only the two
     * constructors set it, to 0 or 1.
     */
    public final int mode;
    /**
     * Cast in run() to a Map for mode 0 or to LocalService otherwise, so a mismatched payload
     * fails there with ClassCastException.
     */
    public final Object payload;

    /**
     * Raw map whose keys and values are read as Strings in run(), so non-String entries fail with
     * ClassCastException at that point.
     */
    public StreamWorker(HashMap params) {
        this.mode = 0;
        this.payload = params;
    }

    public StreamWorker(LocalService owner) {
        this.mode = 1;
        this.payload = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Sends the given parameters as query arguments to the ad ping endpoint
                Map<String, String> params = (Map) this.payload;
                // The base URL already carries one query argument; appendQueryParameter adds each
                // map entry after it, percent-encoded, so {"a":"b c"} becomes "&a=b%20c".
                Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
                // Argument order follows the map's iteration order; an empty map sends the base
                // URL unchanged.
                for (String str : params.keySet()) {
                    builder.appendQueryParameter(str, params.get(str));
                }
                String pingUrl = builder.build().toString();
                HttpURLConnection urlConnection = null;
                try {
                    try {
                        // openConnection does not send anything; getResponseCode sends the GET and
                        // blocks this thread until the reply arrives.
                        urlConnection = (HttpURLConnection) new URL(pingUrl).openConnection();
                        int rspCode = urlConnection.getResponseCode();
                        // Only 200 to 299 counts as success; any other code is logged with the
                        // full URL and no retry happens.
                        if (rspCode < 200 || rspCode >= 300) {
                            Log.w("HttpUrlPinger", "Received non-success response code " + rspCode + " from pinging URL: " + pingUrl);
                            return;
                        }
                        return;
                    } catch (IndexOutOfBoundsException e) {
                        Log.w("HttpUrlPinger", "Error while parsing ping URL: " + pingUrl + ". " + e.getMessage(), e);
                        return;
                    } catch (IOException | RuntimeException e) {
                        Log.w("HttpUrlPinger", "Error while pinging URL: " + pingUrl + ". " + e.getMessage(), e);
                        return;
                    }
                } finally {
                    // The null check covers a failure before openConnection returned, such as a
                    // malformed URL; otherwise the connection is closed on every outcome.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            // Every handled path of case 0 returns, so control reaches this branch only for mode
            // 1.
            default:
                LocalService owner = (LocalService) this.payload;
                // Released before any setup that can fail, so every return path below runs after
                // the lock is given up.
                owner.cameraLock.release();
                // A leftover encoder is reported here but still reused below after reset().
                if (owner.encoder != null) {
                    LocalService.reportError("S1107");
                }
                // The camera whose id is "-1" is treated as the offline camera: it opens no
                // capture session and uses offlineBitmap as its image.
                boolean isNullCamera = LocalService.cameraList.get(owner.cameraIndex).id.equals("-1");
                boolean completed;
                // Encoder setup runs only when the service is ready; otherwise completed stays
                // false and the branch goes straight to releaseResources.
                if (owner.ready) {
                    // Default code, kept for IOException from createEncoderByType; any other
                    // exception replaces it with a code that includes the exception text.
                    String report = "S1079";
                    try {
                        if (owner.encoder == null) {
                            owner.encoder = MediaCodec.createEncoderByType("video/avc");
                        }
                        // reset() returns the codec to its uninitialized state, so configure()
                        // below works both for a fresh codec and for a reused one.
                        owner.encoder.reset();
                        MediaCodec encoder = owner.encoder;
                        // The callback has to be set before configure() for MediaCodec to run in
                        // asynchronous mode.
                        encoder.setCallback(new EncoderCallback(owner));
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc", owner.targetSize.getWidth(), owner.targetSize.getHeight());
                        // Surface color format means input arrives through createInputSurface
                        // instead of input buffers.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        // Bitrate is width × height × 1.9 + 1,000,000 bps; for 1280×720 that is
                        // 921,600 × 1.9 + 1,000,000 = 2,751,040.
                        int bitrate = (int) (owner.targetSize.getWidth() * 1.9d * owner.targetSize.getHeight() + 1000000.0d);
                        // Beta builds above 40 fps add width × height × 1.4 more; for 1280×720
                        // that is 1,290,240, giving 4,041,280 in total.
                        format.setInteger(MediaFormat.KEY_BIT_RATE, MainActivity.isBetaBuild && owner.targetFps > 40 ? bitrate + (int) (owner.targetSize.getWidth() * 1.4d * owner.targetSize.getHeight()) : bitrate);
                        // Non-beta builds always declare 30 fps, whatever targetFps is.
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, !MainActivity.isBetaBuild ? 30 : owner.targetFps);
                        // The key-frame interval is given in seconds, so a key frame is requested
                        // every 15 seconds.
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 15);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Priority 0 asks the codec for realtime operation.
                            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                        }
                        owner.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        // createInputSurface has to follow configure() and precede start(); each
                        // buffer swap on this surface becomes one encoder input frame.
                        owner.eglState = new EglState(owner.encoder.createInputSurface());
                        owner.encoder.start();
                        completed = true;
                    } catch (IOException e) {
                        completed = false;
                    } catch (Exception e) {
                        completed = false;
                        report = "S1083-" + e;
                    }
                    if (!completed) {
                        LocalService.reportError(report);
                    }
                } else {
                    completed = false;
                }
                // Without a configured encoder, the branch skips to the final releaseResources and
                // never creates a FrameHolder.
                if (completed) {
                    EglState eglState = owner.eglState;
                    // Binds the context to this thread; every GL call, updateTexImage and swap
                    // below depends on it, so they all have to stay on this thread.
                    EGL14.eglMakeCurrent((EGLDisplay) eglState.display, (EGLSurface) eglState.surface, (EGLSurface) eglState.surface, (EGLContext) eglState.context);
                    EglState.checkEglError();
                    // For the offline camera the session state starts at 2, so the 5 second wait below is
                    // skipped. Live cameras start at 1 and wait for the session callback to change
                    // it.
                    owner.sessionState = isNullCamera ? 2 : 1;
                    // Only the offline camera passes a bitmap as the frame source; live cameras
                    // pass null.
                    FrameHolder holder = new FrameHolder(owner.captureSize, owner.watermarkBitmap, isNullCamera ? owner.offlineBitmap : null);
                    // The offline camera counts as ready at once; a live camera becomes ready only
                    // after its capture session has been requested.
                    boolean ready = isNullCamera;
                    // Session setup is attempted only while the service state is 2, the same value
                    // the render loop needs to keep running.
                    if (owner.getState() == 2) {
                        if (!isNullCamera) {
                            // Same object as owner, cast again from payload.
                            LocalService sessionService = (LocalService) this.payload;
                            SurfaceTexture frameTexture = holder.surfaceTexture;
                            boolean sessionStarted = false;
                            // Needs an open device, a preview size and the ready flag; if any is
                            // missing, sessionStarted stays false and everything is released just
                            // below.
                            if (sessionService.cameraDevice != null && sessionService.previewSize != null && sessionService.ready) {
                                try {
                                    // Keeps the previous request's AE mode only when manual AE is
                                    // supported and the old builder had one set; otherwise AE
                                    // stays on.
                                    int aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
                                    if (sessionService.requestBuilder != null && sessionService.requestBuilder.get(CaptureRequest.CONTROL_AE_MODE) != null && sessionService.aeManualSupported) {
                                        aeMode = sessionService.requestBuilder.get(CaptureRequest.CONTROL_AE_MODE).intValue();
                                    }
                                    sessionService.afLocked = false;
                                    // A fresh TEMPLATE_RECORD builder drops every earlier setting,
                                    // which is why AE, AWB, AF, torch and the FPS range are all
                                    // set again below.
                                    sessionService.requestBuilder = sessionService.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    sessionService.requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                    sessionService.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                                    // With AE off, ISO and exposure time come from the stored
                                    // manual values; otherwise only the stored exposure
                                    // compensation is applied.
                                    if (aeMode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                                        sessionService.applyManualExposure(sessionService.manualIso, sessionService.manualExposure);
                                    } else {
                                        sessionService.requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, sessionService.exposureCompensation);
                                    }
                                    // Manual white balance stays on only if it was already on and
                                    // lightCount is above lightThreshold.
                                    sessionService.wbManual = sessionService.wbManual && LocalService.exposureState.lightCount > LocalService.exposureState.lightThreshold;
                                    if (sessionService.wbManual) {
                                        // The temperature is turned into per-channel gains, which
                                        // take effect only because AWB is switched off and color
                                        // correction uses the transform-matrix mode.
                                        RggbChannelVector gain = LocalService.kelvinToRggb(sessionService.manualWb);
                                        sessionService.requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF);
                                        sessionService.requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
                                        sessionService.requestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, gain);
                                    } else {
                                        sessionService.requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
                                    }
                                    // Continuous video focus is preferred, then auto focus. If
                                    // neither is supported, the AF mode is left unset.
                                    if (sessionService.supportsAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                                        sessionService.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                                    } else if (sessionService.supportsAfMode(CameraMetadata.CONTROL_AF_MODE_AUTO)) {
                                        sessionService.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                                    }
                                    // Without flashOn, FLASH_MODE keeps the template's default.
                                    if (sessionService.flashOn) {
                                        sessionService.requestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                                    }
                                    // Each output surface is added both to the session's output
                                    // list and as a target of the request.
                                    ArrayList<Surface> targets = new ArrayList<>();
                                    if (sessionService.previewView != null && sessionService.previewView.isAvailable()) {
                                        SurfaceTexture texture = sessionService.previewView.getSurfaceTexture();
                                        // The buffer size is set before the texture is wrapped in
                                        // a Surface, so the camera delivers previewSize frames to
                                        // the preview.
                                        texture.setDefaultBufferSize(sessionService.previewSize.getWidth(), sessionService.previewSize.getHeight());
                                        Surface previewSurface = new Surface(texture);
                                        targets.add(previewSurface);
                                        sessionService.requestBuilder.addTarget(previewSurface);
                                    }
                                    // Without pendingStart the holder's texture gets no camera
                                    // frames; the render loop also idles while pendingStart is
                                    // false.
                                    if (sessionService.pendingStart) {
                                        Surface frameSurface = new Surface(frameTexture);
                                        targets.add(frameSurface);
                                        sessionService.requestBuilder.addTarget(frameSurface);
                                    }
                                    // For targetFps above 30 the first listed range whose upper
                                    // bound reaches it wins. With [15,30],[15,60],[60,60] and
                                    // targetFps 60, [15,60] is chosen; if none reaches it, the
                                    // template's range stays.
                                    Range[] fpsRanges = sessionService.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                                    if (fpsRanges != null && sessionService.targetFps > 30) {
                                        for (Range range : fpsRanges) {
                                            if (((Integer) range.getUpper()).intValue() >= sessionService.targetFps) {
                                                sessionService.requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                                                break;
                                            }
                                        }
                                    }
                                    // With no surfaces no session is created, and sessionStarted
                                    // stays false.
                                    if (targets.size() >= 1) {
                                        if (sessionService.cameraHandler != null) {
                                            String physicalId = LocalService.cameraList.get(sessionService.cameraIndex).physicalId;
                                            // From API 28, outputs go through OutputConfiguration
                                            // so a physical camera id can be attached; a
                                            // physicalId of "-1" skips that step.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                ArrayList<OutputConfiguration> configs = new ArrayList<>();
                                                for (Surface target : targets) {
                                                    OutputConfigHelper.prepare();
                                                    OutputConfiguration cfg = OutputConfigHelper.create(target);
                                                    if (!physicalId.equals("-1")) {
                                                        cfg.setPhysicalCameraId(physicalId);
                                                    }
                                                    configs.add(cfg);
                                                }
                                                // Session creation is asynchronous: the outcome
                                                // arrives through CameraSessionCallback on
                                                // cameraHandler, so sessionStarted only records that
                                                // the request was made. The code passes 0 on this
                                                // path and 1 on the older one.
                                                sessionService.cameraDevice.createCaptureSessionByOutputConfigurations(configs, new CameraSessionCallback(sessionService, 0), sessionService.cameraHandler);
                                            } else {
                                                sessionService.cameraDevice.createCaptureSession(targets, new CameraSessionCallback(sessionService, 1), sessionService.cameraHandler);
                                            }
                                            sessionStarted = true;
                                        } else {
                                            LocalService.reportError("S994");
                                        }
                                    }
                                } catch (IllegalStateException e) {
                                    LocalService.reportError("S1024");
                                } catch (CameraAccessException e) {
                                    LocalService.reportError("S2030-" + e.getReason());
                                }
                            }
                            // On failure the service resources and the holder are both released,
                            // and run() returns before the render loop.
                            if (!sessionStarted) {
                                LocalService.releaseResources(owner);
                                holder.release();
                                return;
                            }
                            ready = sessionStarted;
                        }
                    }
                    // Called once before the wait and again on every loop pass, so later changes
                    // to sensorOffset, targetSize or mirrored are picked up while drawing.
                    holder.configure(owner.sensorOffset, owner.targetSize, owner.mirrored);
                    // Give the capture session up to 5 seconds to report that it started
                    for (int i = 0; i < 100 && ready && owner.sessionState == 1; i++) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Session state 2 means the session reported success, or that this is the offline
                    // camera. Only then is the status UI updated and zoom applied.
                    if (owner.sessionState == 2) {
                        if (owner.uiCallback != null) {
                            Activity activity = (MainActivity) owner.uiCallback;
                            // Two status runnables are posted to the UI thread: the first carries
                            // flashAvailable, the second true.
                            activity.runOnUiThread(new ShowStatus(0, activity, owner.flashAvailable));
                            activity.runOnUiThread(new ShowStatus(1, activity, true));
                        }
                        owner.setZoom(owner.zoomPercent);
                    } else {
                        // The error is reported only if the state is still 2; if the state has
                        // already changed, the stop is silent.
                        if (owner.getState() == 2) {
                            LocalService.reportError("S1161");
                        }
                        // Any other state stops streaming before the loop.
                        ready = false;
                    }
                    // The overlay cycle is timed from the start of the loop.
                    long demoStartTime = SystemClock.uptimeMillis();
                    while (true) {
                        // Checked at the top of every pass, so clearing ready or leaving state 2
                        // ends the loop after the current frame.
                        if (!ready || owner.getState() != 2) {
                            break;
                        }
                        if (!isNullCamera) {
                            // Idles in 10 ms steps while pendingStart is false or skipFrame
                            // returns true.
                            if (!owner.pendingStart || LocalService.skipFrame(owner)) {
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                }
                                continue;
                            }
                            boolean drawFrame = false;
                            boolean frameReady = false;
                            // frameAvailable is read and cleared only under frameLock, so each
                            // signalled camera frame is consumed at most once.
                            synchronized (holder.frameLock) {
                                // Waits at most once for 100 ms for a new camera frame
                                boolean available;
                                // If the flag is set after the wait, the loop runs once more to
                                // consume it; a timeout with no flag ends with frameReady false.
                                // An interrupt is rethrown as RuntimeException and ends run().
                                do {
                                    if (holder.frameAvailable) {
                                        holder.frameAvailable = false;
                                        frameReady = true;
                                        break;
                                    }
                                    try {
                                        holder.frameLock.wait(100L);
                                        available = holder.frameAvailable;
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                } while (available);
                            }
                            if (frameReady) {
                                TextureRenderer.checkGlError();
                                try {
                                    // Latches the newest camera image into the external texture;
                                    // if it throws, the frame is skipped and the loop sleeps 10
                                    // ms.
                                    holder.surfaceTexture.updateTexImage();
                                    drawFrame = true;
                                } catch (RuntimeException e) {
                                }
                            }
                            if (!drawFrame) {
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                }
                                continue;
                            }
                        } else if (!owner.pendingStart || LocalService.skipFrame(owner)) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        } else {
                            for (int i2 = 0; i2 < 5 && owner.getState() == 2; i2++) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        // Demo overlay: fades in over 3 s, stays until 14 s, fades out until 17 s, then pauses for 3 minutes
                        long now = SystemClock.uptimeMillis();
                        float showDemo = 0.0f;
                        // The overlay only applies to non-pro or trial users. The elapsed time is
                        // negative during the pause, because demoStartTime was moved into the
                        // future. For example, 1,500 ms gives alpha 0.5, and 15,500 ms gives 1 −
                        // 1,500/3,000 = 0.5.
                        if (now - demoStartTime >= 0 && (!MainActivity.isPro || MainActivity.isTrial)) {
                            long demoElapsed = now - demoStartTime;
                            if (demoElapsed < 3000) {
                                showDemo = (((float) demoElapsed) * 1.0f) / 3000.0f;
                            } else if (demoElapsed < 14000) {
                                showDemo = 1.0f;
                            } else if (demoElapsed < 17000) {
                                showDemo = 1.0f - ((((float) (demoElapsed - 14000)) * 1.0f) / 3000.0f);
                            } else {
                                // Start moves to now + 180,000 ms, so elapsed time is negative for
                                // 3 minutes and the cycle then restarts from 0; on this pass
                                // showDemo stays 0.
                                demoStartTime = SystemClock.uptimeMillis() + 180000;
                            }
                        }
                        holder.configure(owner.sensorOffset, owner.targetSize, owner.mirrored);
                        Size targetSize = owner.targetSize;
                        TextureRenderer renderer = holder.renderer;
                        SurfaceTexture surfaceTexture = holder.surfaceTexture;
                        TextureRenderer.checkGlError();
                        // Copies the transform for the latched frame into texMatrix, which is used
                        // only by the camera draw.
                        surfaceTexture.getTransformMatrix(renderer.texMatrix);
                        // When texture2d is non-zero, only that 2D texture is drawn over black,
                        // scaled by watermarkScale × 0.5 in x and by −0.5 in y, which flips it
                        // vertically. The camera texture and the overlay are skipped.
                        if (renderer.texture2d != 0) {
                            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                            GLES20.glUseProgram(renderer.program2d);
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.texture2d);
                            ((Buffer) renderer.vertexBuffer).position(0);
                            // The stride of 20 bytes is five floats per vertex: three for
                            // position, then two texture coordinates that start at element 3 of
                            // the buffer.
                            GLES20.glVertexAttribPointer(renderer.positionHandle, 3, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                            GLES20.glEnableVertexAttribArray(renderer.positionHandle);
                            ((Buffer) renderer.vertexBuffer).position(3);
                            GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                            GLES20.glEnableVertexAttribArray(renderer.texCoordHandle);
                            Matrix.setIdentityM(renderer.modelMatrix, 0);
                            Matrix.scaleM(renderer.modelMatrix, 0, renderer.watermarkScale * 0.5f, -0.5f, 1.0f);
                            GLES20.glUniformMatrix4fv(renderer.mvpHandle, 1, false, renderer.modelMatrix, 0);
                            Matrix.setIdentityM(renderer.identity, 0);
                            GLES20.glUniformMatrix4fv(renderer.texMatrixHandle, 1, false, renderer.identity, 0);
                            GLES20.glUniform1f(renderer.alphaHandle, 1.0f);
                            GLES20.glEnable(GLES20.GL_BLEND);
                            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                        } else {
                            // Clears to green first, so any area the quad does not cover shows
                            // green.
                            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                            GLES20.glUseProgram(renderer.oesProgram);
                            TextureRenderer.checkGlError();
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                            // The camera image is an external OES texture, bound on texture unit
                            // 1.
                            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.oesTexture);
                            ((Buffer) renderer.vertexBuffer).position(0);
                            GLES20.glVertexAttribPointer(renderer.oesPositionHandle, 3, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                            TextureRenderer.checkGlError();
                            GLES20.glEnableVertexAttribArray(renderer.oesPositionHandle);
                            TextureRenderer.checkGlError();
                            ((Buffer) renderer.vertexBuffer).position(3);
                            GLES20.glVertexAttribPointer(renderer.oesTexCoordHandle, 2, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                            TextureRenderer.checkGlError();
                            GLES20.glEnableVertexAttribArray(renderer.oesTexCoordHandle);
                            TextureRenderer.checkGlError();
                            // baseMatrix positions the quad, and texMatrix from the SurfaceTexture
                            // maps its texture coordinates.
                            GLES20.glUniformMatrix4fv(renderer.oesMvpHandle, 1, false, renderer.baseMatrix, 0);
                            GLES20.glUniformMatrix4fv(renderer.oesTexMatrixHandle, 1, false, renderer.texMatrix, 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                            TextureRenderer.checkGlError();
                            // Unbinds the external texture before the overlay switches to the 2D
                            // program.
                            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                            if (showDemo > 0.0f) {
                                GLES20.glUseProgram(renderer.program2d);
                                TextureRenderer.checkGlError();
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.watermarkTexture);
                                ((Buffer) renderer.vertexBuffer).position(0);
                                GLES20.glVertexAttribPointer(renderer.positionHandle, 3, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                                TextureRenderer.checkGlError();
                                GLES20.glEnableVertexAttribArray(renderer.positionHandle);
                                TextureRenderer.checkGlError();
                                ((Buffer) renderer.vertexBuffer).position(3);
                                GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, renderer.vertexBuffer);
                                TextureRenderer.checkGlError();
                                GLES20.glEnableVertexAttribArray(renderer.texCoordHandle);
                                Matrix.setIdentityM(renderer.modelMatrix, 0);
                                // xScale = 0.14 × height / width gives the overlay the same pixel
                                // size in x and y. For 1280×720, xScale = 0.07875 and the x offset
                                // is −1 + 0.07875 + 0.05625 = −0.865, near the left edge; the y
                                // offset is −0.76.
                                float xScale = targetSize.getHeight() * 0.14f / targetSize.getWidth();
                                Matrix.translateM(renderer.modelMatrix, 0, -1.0f + xScale + targetSize.getHeight() * 0.1f / targetSize.getWidth(), -0.76f, 0.0f);
                                Matrix.scaleM(renderer.modelMatrix, 0, xScale, -0.14f, 1.0f);
                                GLES20.glUniformMatrix4fv(renderer.mvpHandle, 1, false, renderer.modelMatrix, 0);
                                Matrix.setIdentityM(renderer.identity, 0);
                                GLES20.glUniformMatrix4fv(renderer.texMatrixHandle, 1, false, renderer.identity, 0);
                                // showDemo is the overlay's alpha, which produces the fade in and
                                // fade out.
                                GLES20.glUniform1f(renderer.alphaHandle, showDemo);
                                GLES20.glEnable(GLES20.GL_BLEND);
                                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                                TextureRenderer.checkGlError();
                            }
                        }
                        EglState presentState = owner.eglState;
                        // The presentation time has to be set before the swap; it applies to the
                        // frame being submitted, in nanoseconds.
                        EGLExt.eglPresentationTimeANDROID((EGLDisplay) presentState.display, (EGLSurface) presentState.surface, presentState.eventTimestamp);
                        // Advances the presentation time by one frame at 30 fps
                        presentState.eventTimestamp += 33333333;
                        EGL14.eglSwapBuffers((EGLDisplay) presentState.display, (EGLSurface) presentState.surface);
                        try {
                            // An EGL error after the swap is reported, but the loop keeps running.
                            EglState.checkEglError();
                        } catch (Exception e) {
                            LocalService.reportError("S1429");
                        }
                    }
                    // Normal exit after the loop: service resources first, then the holder.
                    LocalService.releaseResources(owner);
                    holder.release();
                    return;
                }
                // Reached only when encoder setup did not complete.
                LocalService.releaseResources(owner);
                return;
        }
    }
}
