/*
 * Drives LocalService under Robolectric with two fake cameras added in setUp, shadows that give
 * the encoder an input surface and build sessions from output configurations, and loopback sockets
 * acting as the computer. Each test builds and creates the service, opens a camera and starts the
 * preview where needed, then polls with await, which also runs the main looper where the service's
 * restarts are posted. The checks cover camera cycling, the session's target surfaces as a
 * computer connects and leaves, EGL cleanup, error logging, the packet stream, capture controls,
 * frame pacing and the notification's Close action. Sessions.disabled is static and is reset in
 * tearDown.
 */
package com.welmerio.webcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import app.measurement.EglState;
import camera.ServiceCommand;
import capture.EncoderCallback;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import localbroadcast.BroadcastRegistry;
import localbroadcast.ReceiverRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** LocalService with the cameras, codec and sockets Robolectric offers; the phone's GPU is not here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalServiceTest.InputSurface.class, LocalServiceTest.Sessions.class})
public class LocalServiceTest {
    /** The encoder's input surface, which Robolectric's codec leaves null. */
    @Implements(MediaCodec.class)
    public static class InputSurface extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Backed by a detached SurfaceTexture, so the encoder's surface is never null and can
            // be added to a session.
            return new Surface(new SurfaceTexture(false));
        }
    }

    /** Sessions from output configurations (API 28+), which Robolectric's camera lacks. */
    @Implements(CameraDeviceImpl.class)
    public static class Sessions extends ShadowCameraDeviceImpl {
        /**
         * Static so a test can set it before the service builds a session; tearDown clears it so
         * later tests get sessions.
         */
        static boolean disabled;

        @Implementation
        protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws Exception {
            // Fails the way the platform does for a disabled camera, which the service must then
            // report.
            if (disabled) throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
            // The executor handler::post runs the session callbacks on the handler the service
            // passed, and the shadow's SessionConfiguration path builds the session.
            createCaptureSession(new SessionConfiguration(0, outputs, handler::post, callback));
        }
    }

    /** An EGL that makes no window surface, counting the contexts and displays it ends. */
    @Implements(EGL14.class)
    public static class NoWindowEgl extends ShadowEGL14 {
        /**
         * error stays EGL_SUCCESS until a window surface is attempted; ended counts destroyed
         * contexts and terminated displays together.
         */
        static int error = EGL14.EGL_SUCCESS, ended;

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            // Recording the error lets the code under test read why no surface came back.
            error = EGL14.EGL_BAD_NATIVE_WINDOW;
            return EGL14.EGL_NO_SURFACE;
        }

        @Implementation
        protected static int eglGetError() {
            return error;
        }

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            // The pre-increment counts the call and yields a true return in one step.
            return ++ended > 0;
        }

        @Implementation
        protected static boolean eglTerminate(EGLDisplay display) {
            return ++ended > 0;
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<LocalService> controller;
    LocalService s;

    @Before
    public void setUp() {
        // micState 2 makes the service send sound packets, which packetsReachTheComputer reads
        // first.
        LocalService.micState = 2;
        // The sound is a Pro user's
        MainActivity.isPro = true;
        // Camera 0 has sensor orientation 90 and gets flash, capabilities, exposure, white balance
        // and focus ranges; camera 1 at 270 gets only the stream sizes, so it reports no flash and
        // no manual exposure.
        CameraCharacteristics back = camera(90);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, 1});
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 5000000000L));
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(back).set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2});
        shadowOf(back).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        // The 4000x3000 active array and 4x maximum zoom feed the crop checked in
        // controlsChangeTheRequest.
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        CameraManager manager = app.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", back);
        shadowOf(manager).addCamera("1", camera(270));
        // After create() alone the service accepts connections on PORT, since
        // packetsReachTheComputer connects without opening a camera.
        controller = Robolectric.buildService(LocalService.class).create();
        s = controller.get();
        // The preview view gets its texture before any test starts the preview, whose surface is
        // the single target the tests wait for.
        s.previewView = new AutoFitTextureView(app, null);
        s.previewView.setSurfaceTexture(new SurfaceTexture(false));
    }

    @After
    public void tearDown() {
        // Cleared before destroy so the flag cannot carry into the next test.
        Sessions.disabled = false;
        controller.destroy();
    }

    static CameraCharacteristics camera(int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // Three output sizes for each camera; 1920x1080 is the pick asserted after openCamera.
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, new Size(1920, 1080)).addOutputSize(0x22, new Size(1280, 960)).addOutputSize(0x22, new Size(640, 480)).build());
        return c;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The service's restarts run on the main thread
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The repeating request's surfaces once the worker's session runs. */
    int targets() {
        // -1 until a session exists and sessionState is 2, otherwise the count of surfaces the
        // built request targets: 1 for the preview, 2 once the encoder joins.
        return s.captureSession == null || s.sessionState != 2 ? -1 : s.requestBuilder.build().getTargets().size();
    }

    @Test
    public void listsOpensAndCyclesCameras() throws Exception {
        // Both added cameras are listed, followed by -1, the entry that later gives no camera
        // device.
        assertEquals("0 1 -1", String.join(" ", LocalService.cameraList.stream().map(e -> e.id).toArray(String[]::new)));
        s.openCamera();
        // The smallest size holding 1280x720 of its aspect ratio, the ranges in seconds
        assertEquals(new Size(1920, 1080), s.captureSize);
        assertTrue(s.ready && s.flashAvailable && s.aeManualSupported && s.sensorOffset == 90);
        ExposureState e = LocalService.exposureState;
        // Times are given in nanoseconds and reported in seconds: 100000 ns gives 1.0E-4, while
        // the 5000000000 ns top of the sensor range comes out as 1.0.
        assertEquals("50 3200 -12 12 1.0E-4 1.0", e.isoMin + " " + e.isoMax + " " + e.compensationMin + " " + e.compensationMax + " " + e.exposureMin + " " + e.exposureMax);
        assertTrue(e.lightCount > e.lightThreshold && e.wbMin < e.wbMax);
        s.startPreview();
        // startPreview opens the device asynchronously, so the test polls for it.
        await(() -> s.cameraDevice != null && s.cameraDevice.getId().equals("0"));
        // Switching reads the new camera's characteristics: camera 1 has none of the extras set on
        // camera 0, and its light count drops to the threshold or below.
        s.nextCamera();
        await(() -> s.cameraDevice != null && s.cameraDevice.getId().equals("1"));
        assertTrue(!s.flashAvailable && !s.aeManualSupported && s.sensorOffset == 270);
        assertTrue(e.lightCount <= e.lightThreshold);
        // The offline still: no device, ready at once at the target size
        s.nextCamera();
        assertTrue(s.cameraDevice == null && s.ready && s.captureSize.equals(s.targetSize));
        // A further switch wraps back to index 0.
        s.nextCamera();
        assertEquals(0, s.cameraIndex);
    }

    @Test
    public void computerJoinsAndLeavesTheSession() throws Exception {
        s.openCamera();
        s.startPreview();
        // The preview alone, AF mode 3 preferred
        await(() -> targets() == 1);
        // A running session gives state 2, the same value targets() requires.
        assertEquals(2, s.getState());
        assertEquals(3, (int) s.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue(s.encoder != null && s.eglState != null);
        // A computer connecting on PORT makes the service rebuild the session with the encoder's
        // surface, so two targets follow with pendingStart set.
        Socket computer = new Socket("127.0.0.1", LocalService.PORT);
        // The encoder's frame surface joins a new session
        await(() -> s.pendingStart && targets() == 2);
        // Closing the socket returns the session to the preview alone.
        computer.close();
        await(() -> !s.pendingStart && targets() == 1);
        // releaseResources ends the encoder, EGL and the session
        s.closeCamera();
        assertTrue(s.getState() != 2 && s.encoder == null && s.eglState == null && s.captureSession == null && s.cameraDevice == null);
    }

    @Test
    @Config(shadows = NoWindowEgl.class)
    public void failedEglSetupEndsWhatItMade() {
        // Window surface creation fails, so the constructor throws after ending the context and
        // the display it made: two calls counted.
        assertThrows(RuntimeException.class, () -> new EglState(new Surface(new SurfaceTexture(false))));
        assertEquals(2, NoWindowEgl.ended);
    }

    @Test
    public void disabledCameraIsReported() throws Exception {
        // The worker reports why the session failed, and ends
        Sessions.disabled = true;
        // The shadow refuses the session, so the worker logs the failure and the state leaves 2;
        // logs are cleared first so only this run's lines are searched.
        s.openCamera();
        ShadowLog.clear();
        s.startPreview();
        await(() -> s.getState() != 2);
        assertTrue(ShadowLog.getLogsForTag("LocalService").stream().anyMatch(l -> l.msg.equals("S2030-1")));
    }

    @Test
    public void packetsReachTheComputer() throws Exception {
        // Each packet is a type byte, an int length and that many bytes; 1 marks sound, 0 video.
        Socket computer = new Socket("127.0.0.1", LocalService.PORT);
        computer.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(computer.getInputStream());
        // Sound while micState is 2: 16-bit samples
        assertEquals(1, in.readByte());
        int length = in.readInt();
        // Samples are 16-bit, so a sound payload has an even length.
        assertTrue(length > 0 && length % 2 == 0);
        in.readFully(new byte[length]);
        // Turning the mic off moves micState from 2 to 3.
        s.setMicEnabled(false);
        assertEquals(3, LocalService.micState);
        // An encoded buffer, with its offset, as a video packet
        ShadowMediaCodec.addEncoder("video/test", new ShadowMediaCodec.CodecConfig(64, 64, (input, output) -> output.put(input)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/test");
        codec.configure(MediaFormat.createVideoFormat("video/test", 16, 16), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1, 0x67, 9});
        codec.queueInputBuffer(index, 0, 6, 0, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The format change comes first
        while ((index = codec.dequeueOutputBuffer(info, 0)) < 0) {
        }
        // Moving the offset by 2 and cutting the size by 2 makes the six queued bytes 0 0 0 1 0x67
        // 9 arrive as 0 1 0x67 9, showing the service honours the offset.
        info.set(info.offset + 2, info.size - 2, 0, 0);
        new EncoderCallback(s).onOutputBufferAvailable(codec, index, info);
        // Sound packets already sent may come first
        byte type;
        // Sound packets queued earlier are read through until the first non-sound type byte.
        while ((type = in.readByte()) == 1) {
            in.readFully(new byte[in.readInt()]);
        }
        assertEquals(0, type);
        byte[] video = new byte[in.readInt()];
        in.readFully(video);
        assertArrayEquals(new byte[]{0, 1, 0x67, 9}, video);
        computer.close();
    }

    @Test
    public void controlsChangeTheRequest() throws Exception {
        s.openCamera();
        s.startPreview();
        await(() -> targets() == 1);
        CaptureRequest.Builder r = s.requestBuilder;
        s.toggleFlash();
        // toggleFlash writes FLASH_MODE straight into the live request builder.
        assertEquals(2, (int) r.get(CaptureRequest.FLASH_MODE));
        s.setZoom(100);
        // At zoom 100 the crop is a quarter of each side, centred: 4000 / 4 = 1000 wide from x
        // 1500, and 3000 / 4 = 750 tall from y 1125, the 4x maximum set in setUp.
        assertEquals(new Rect(1500, 1125, 2500, 1875), r.get(CaptureRequest.SCALER_CROP_REGION));
        // Exposure time or ISO by hand turns AE off with both values; both automatic turn it on
        s.setManualExposure(10000000);
        // The 10000000 ns time (10 ms) is set with ISO 400, so AE off still has both values.
        assertEquals("0 400 10000000", r.get(CaptureRequest.CONTROL_AE_MODE) + " " + r.get(CaptureRequest.SENSOR_SENSITIVITY) + " " + r.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // This command sets ISO 800 and the AE lock while the hand-set time stays.
        new ServiceCommand(800, 2, s).run();
        assertTrue(s.aeLock);
        assertEquals("0 800 10000000", r.get(CaptureRequest.CONTROL_AE_MODE) + " " + r.get(CaptureRequest.SENSOR_SENSITIVITY) + " " + r.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // Resetting ISO and time to -1 makes both automatic, AE returns to mode 1, and
        // compensation -3 is written.
        new ServiceCommand(-1, 2, s).run();
        s.setManualExposure(-1);
        s.setExposureCompensation(-3);
        assertEquals("1 -3", r.get(CaptureRequest.CONTROL_AE_MODE) + " " + r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Warm light: blue gains more than red; 6600 K is about neutral
        s.setWhiteBalance(3000);
        assertTrue(s.wbManual && r.get(CaptureRequest.CONTROL_AWB_MODE) == 0);
        assertTrue(r.get(CaptureRequest.COLOR_CORRECTION_GAINS).getBlue() > 1.5f * r.get(CaptureRequest.COLOR_CORRECTION_GAINS).getRed());
        // kelvinToRggb is static, so it can be checked without a session: at 6600 K the blue to
        // red ratio is within 0.05 of 1.
        assertEquals(1f, LocalService.kelvinToRggb(6600).getBlue() / LocalService.kelvinToRggb(6600).getRed(), 0.05f);
        s.setWhiteBalance(-1);
        // -1 returns to automatic white balance.
        assertEquals(1, (int) r.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void pacesFramesAndClosesFromTheNotification() throws Exception {
        s.targetFps = 30;
        // At 30 fps a frame slot is 1000 / 30, about 33 ms: the first frame passes, an immediate
        // second is skipped, and after 40 ms the next passes.
        assertFalse(LocalService.skipFrame(s));
        assertTrue(LocalService.skipFrame(s));
        Thread.sleep(40);
        assertFalse(LocalService.skipFrame(s));
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // sendBroadcast looks receivers up only in actions, so a record put there is enough to
        // receive, with no entry in receivers.
        BroadcastRegistry.getInstance(app).actions.put("com.welmerio.webcam.close", new ArrayList<>(List.of(new ReceiverRecord(receiver, new IntentFilter("com.welmerio.webcam.close")))));
        // The notification's Close action starts the service with its intent
        Intent close = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        controller.withIntent(close).startCommand(0, 1);
        // The registry posts delivery to a main-looper handler, so the looper must run before
        // received is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.welmerio.webcam.close"), received);
        // Close also makes the service stop itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
