package com.welmerio.webcam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import app.measurement.EglState;
import app.stream.StreamWorker;
import capture.CameraEntry;
import com.zbjt.apk.R;
import crash.CrashReporter;
import helper.StreamListener;
import localbroadcast.BroadcastRegistry;
import preference.PrefsKeys;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The webcam: runs the chosen camera for the preview and, while a computer is connected on PORT,
 * streams the encoded frames and the microphone's sound to it. Each packet is 1 byte of type
 * (0 H.264 video as MediaCodec gives it, 1 16-bit little-endian mono PCM at 44100 Hz), a 4-byte
 * big-endian length, then the bytes.
 */
public class LocalService extends Service {
    // The computer's program connects here, over Wi-Fi or a port adb forwards to the phone
    public static final int PORT = 28465;
    /**
     * The Close action in the notification; onStartCommand matches it.
     */
    public static final String ACTION_CLOSE = "com.welmerio.webcam.action.CLOSE";

    /**
     * Static and shared with the screen; onCreate rebuilds it, always with the still entry last.
     */
    public static final List<CameraEntry> cameraList = new ArrayList<>();
    /**
     * The ranges of the camera opened last; openCamera overwrites them.
     */
    public static final ExposureState exposureState = new ExposureState();
    // 1 blocked (no permission), 2 on, 3 off
    public static int micState = 1;

    /**
     * Null while no screen listens; show() then drops the message.
     */
    public StreamListener uiCallback;
    public Handler cameraHandler;
    /**
     * One permit. openCamera takes it before opening, onOpened gives it back, startPreview takes
     * it again and the worker releases it.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    public MediaCodec encoder;
    public EglState eglState;
    /**
     * False while the chosen camera's settings are being read.
     */
    public boolean ready;
    // 1 waiting for the capture session, 2 started
    public volatile int sessionState;
    /**
     * True from a connection until it ends.
     */
    public volatile boolean pendingStart;
    /**
     * openCamera wraps it with the list size.
     */
    public int cameraIndex;
    public CameraDevice cameraDevice;
    public CameraCharacteristics characteristics;
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession captureSession;
    public Size previewSize;
    public Size captureSize;
    public Size targetSize;
    public int targetFps;
    /**
     * Degrees from SENSOR_ORIENTATION that the sensor is turned from the phone's natural
     * orientation.
     */
    public int sensorOffset;
    // The display's rotation in degrees
    public int rotation;
    public boolean mirrored;
    public AutoFitTextureView previewView;
    public Bitmap watermarkBitmap;
    public Bitmap offlineBitmap;
    public boolean flashAvailable;
    public boolean flashOn;
    /**
     * 0 to 100; stored even when no request exists yet.
     */
    public int zoomPercent;
    public boolean afLocked;
    // aeLock: ISO set by hand; aeManual: exposure time set by hand. Either turns AE off.
    public boolean aeLock;
    public boolean aeManual;
    public boolean aeManualSupported;
    /**
     * Starts at 400, kept within the camera's ISO range by openCamera.
     */
    public int manualIso;
    /**
     * Nanoseconds in an int, which holds up to about 2.1 s; the ranges stop at 1 s.
     */
    public int manualExposure;
    public int exposureCompensation;
    public boolean wbManual;
    public int manualWb;

    // 0 closed, 1 opened, 2 running
    private volatile int state;
    private StreamWorker worker;
    // Writes to the computer: the encoder's callbacks come on the main thread
    private Handler sendHandler;
    // Restarts run on the main thread, one after another, as the screen's do
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerSocket serverSocket;
    /**
     * Volatile: the server thread sets it and the send and sound threads read it; null while no
     * computer is connected.
     */
    private volatile Socket client;
    private DataOutputStream out;
    /**
     * The System.nanoTime at which the next frame is due.
     */
    private long nextFrameNanos;

    /** Hands the running service to the bound activity. */
    public final class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; each one returns this service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread cameraThread = new HandlerThread("camera");
        cameraThread.start();
        // Camera callbacks and captures run on their own thread, off the main one.
        cameraHandler = new Handler(cameraThread.getLooper());
        HandlerThread sendThread = new HandlerThread("send");
        sendThread.start();
        // Writes run on one thread, in the order they were sent.
        sendHandler = new Handler(sendThread.getLooper());
        // Every camera and lens Camera2 reports, then the offline still image
        cameraList.clear();
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                // "-1" stands for the logical camera itself, not one lens.
                cameraList.add(new CameraEntry(id, "-1"));
                CameraCharacteristics camera = manager.getCameraCharacteristics(id);
                // The lenses of a logical multi-camera
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && contains(camera.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES), CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                    for (String physicalId : camera.getPhysicalCameraIds()) {
                        cameraList.add(new CameraEntry(id, physicalId));
                    }
                }
            }
        } catch (CameraAccessException e) {
            // The list keeps what was found, and the still image is still added.
            reportError("S2001");
        }
        // Always last, so the list is never empty and the modulo by its size never divides by
        // zero.
        cameraList.add(new CameraEntry("-1", "-1"));
        offlineBitmap = textBitmap(1280, 720, getString(R.string.offline_text));
        watermarkBitmap = textBitmap(256, 256, getString(R.string.watermark_text));
        startForeground(1, buildNotification());
        try {
            // All interfaces: USB (adb forwarding to localhost) and Wi-Fi
            serverSocket = new ServerSocket(PORT);
            // accept blocks, so it runs off the main thread.
            new Thread(this::serve, "server").start();
        } catch (IOException e) {
            // Without the socket the preview still runs, but no computer can connect.
            reportError("S2002");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Close: the screen finishes on the broadcast, the service stops
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            BroadcastRegistry.getInstance(this).sendBroadcast(new Intent("com.welmerio.webcam.close"));
            stopSelf();
        }
        // The system does not restart the service once it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (serverSocket != null) {
                // Closing the server makes accept throw, which ends serve(); closing the client
                // ends its read loop.
                serverSocket.close();
            }
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
        }
        // The worker is joined before the threads it uses are quit.
        closeCamera();
        // quitSafely still runs messages that are already due, such as queued writes, and then
        // stops.
        cameraHandler.getLooper().quitSafely();
        sendHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; creating this one again on each start is allowed.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("webcam", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "webcam");
        } else {
            builder = new Notification.Builder(this);
        }
        // From API 31 a PendingIntent must state its mutability.
        PendingIntent close = PendingIntent.getService(this, 0, new Intent(this, LocalService.class).setAction(ACTION_CLOSE), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.notification_title))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_close), close)
                .build();
    }

    /** White text centred on black: the offline image and the demo overlay. */
    private static Bitmap textBitmap(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is a fifth of the shorter side: 144 px for 1280x720 and 51.2 px for 256x256.
        paint.setTextSize(Math.min(width, height) / 5f);
        // y is the baseline, so the text sits just above the centre.
        canvas.drawText(text, width / 2f, height / 2f, paint);
        return bitmap;
    }

    /** One computer at a time; it sends nothing, so the end of its stream means it left. */
    private void serve() {
        while (true) {
            Socket socket;
            try {
                // Blocks until a computer connects; a second computer waits until this one leaves.
                socket = serverSocket.accept();
                // The stream is set before client, so a writer that sees the new client also sees
                // its stream.
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                // Closed by onDestroy
                return;
            }
            client = socket;
            // The session is restarted so that the encoder's frame surface joins it
            pendingStart = true;
            // Posted to the main thread, where restarts run one after another.
            mainHandler.post(this::restartSession);
            show(R.string.client_connected);
            // One sound thread per connection; it stops once client is no longer this socket.
            new Thread(() -> recordSound(socket), "sound").start();
            try {
                InputStream in = socket.getInputStream();
                // read returns -1 when the computer closes; a failed write that closes the socket
                // ends the loop with an exception.
                while (in.read() != -1) {
                }
            } catch (IOException e) {
            }
            // Cleared first, so the sound loop and the writes stop for this socket.
            client = null;
            try {
                socket.close();
            } catch (IOException e) {
            }
            pendingStart = false;
            // onDestroy closed the server: there is no restart, because the service is going away.
            if (serverSocket.isClosed()) {
                return;
            }
            // The preview alone from now on
            mainHandler.post(this::restartSession);
            show(R.string.client_left);
        }
    }

    /**
     * Synchronized like openCamera, closeCamera and startPreview, so a restart and a camera switch
     * never interleave.
     */
    private synchronized void restartSession() {
        closeCamera();
        openCamera();
        startPreview();
    }

    private void show(int message) {
        // Read once, so a listener that goes away between the check and the call is not used.
        StreamListener listener = uiCallback;
        if (listener != null) {
            listener.showMessage(getString(message), Toast.LENGTH_SHORT);
        }
    }

    /** Queues a packet for the connected computer from any thread; without one it is dropped. */
    public void send(int type, byte[] data) {
        // The array is written later on the send thread, so the caller must not change it
        // afterwards.
        sendHandler.post(() -> write(type, data, data.length));
    }

    /** Writes a packet at once; a failed write closes the connection, which serve() then ends. */
    private void write(int type, byte[] data, int length) {
        // Read once, so the whole packet goes to one stream.
        Socket socket = client;
        DataOutputStream stream = out;
        if (socket == null) {
            return;
        }
        // Not on the socket: its close() locks that
        synchronized (stream) {
            // Type, length and bytes are written under one lock, so packets from the send and
            // sound threads never interleave.
            try {
                stream.writeByte(type);
                stream.writeInt(length);
                stream.write(data, 0, length);
                // Flushed after each packet, so it goes out without waiting for the buffer to
                // fill.
                stream.flush();
            } catch (IOException e) {
                try {
                    // Closing ends serve()'s read, and serve() then clears client.
                    socket.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /** The sound loop of one connection: sends while micState is 2 for a Pro user. */
    private void recordSound(Socket socket) {
        AudioRecord record = null;
        // 0.1 s of sound: 4410 samples of 2 bytes at 44100 Hz make 8820 bytes.
        byte[] buffer = new byte[4410 * 2];
        // Ends once serve() clears client or replaces it.
        while (client == socket) {
            // The recorder is released while the microphone is off, which frees it.
            if (micState != 2 || !MainActivity.isPro) {
                if (record != null) {
                    record.stop();
                    record.release();
                    record = null;
                }
                try {
                    // Checks the switch again every 100 ms.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                continue;
            }
            if (record == null) {
                // Microphone, 44100 Hz, mono, 16-bit
                int size = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.length);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                record.startRecording();
            }
            // Written from this thread, so a slow computer holds the recording back
            int read = record.read(buffer, 0, buffer.length);
            // A negative read is an error; only the bytes actually read are sent.
            if (read > 0) {
                write(1, buffer, read);
            }
        }
        // Released when the connection ends while the microphone is on.
        if (record != null) {
            record.stop();
            record.release();
        }
    }

    /** Gains that make light of this colour temperature white (Tanner Helland's fit of the Planck curve). */
    public static RggbChannelVector kelvinToRggb(int kelvin) {
        // t is in hundreds of kelvin: 6500 K gives 65.
        float t = kelvin / 100f;
        float red = t <= 66 ? 255 : (float) (329.698727446 * Math.pow(t - 60, -0.1332047592));
        float green = t <= 66 ? (float) (99.4708025861 * Math.log(t) - 161.1195681661) : (float) (288.1221695283 * Math.pow(t - 60, -0.0755148492));
        // At 1900 K or below there is no blue.
        float blue = t >= 66 ? 255 : t <= 19 ? 0 : (float) (138.5177312231 * Math.log(t - 10) - 305.0447927307);
        // Each value stays at least 1, so the divisions below cannot be by zero.
        red = Math.max(1, Math.min(255, red));
        green = Math.max(1, Math.min(255, green));
        blue = Math.max(1, Math.min(255, blue));
        // Gains relative to green in R, G, G, B order. At 3000 K, red 255, green about 177 and
        // blue about 110 give gains of about 0.69 and 1.61.
        return new RggbChannelVector(green / red, 1, 1, green / blue);
    }

    /** True while the next frame is not yet due at targetFps. */
    public static boolean skipFrame(LocalService service) {
        long now = System.nanoTime();
        // At 30 fps the interval is 33,333,333 ns; targetFps must be above 0.
        long interval = 1000000000L / service.targetFps;
        if (now < service.nextFrameNanos) {
            return true;
        }
        // Keeps the cadence; after a pause it starts over from now rather than catching up
        service.nextFrameNanos = now - service.nextFrameNanos > interval ? now + interval : service.nextFrameNanos + interval;
        return false;
    }

    /** Ends a worker's session: the capture session, the encoder and EGL. */
    public static void releaseResources(LocalService service) {
        // The session closes first, so no capture reaches the encoder's surface after it is
        // released.
        if (service.captureSession != null) {
            service.captureSession.close();
            service.captureSession = null;
        }
        if (service.encoder != null) {
            try {
                service.encoder.stop();
            } catch (IllegalStateException e) {
                // Never started
            }
            // Released whether or not stop succeeded.
            service.encoder.release();
            service.encoder = null;
        }
        EglState egl = service.eglState;
        if (egl != null) {
            EGLDisplay display = (EGLDisplay) egl.display;
            // Unbound first, so the surface and context are destroyed now and not when they are
            // next released.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, (EGLSurface) egl.surface);
            EGL14.eglDestroyContext(display, (EGLContext) egl.context);
            EGL14.eglTerminate(display);
            ((Surface) egl.owner).release();
            service.eglState = null;
        }
    }

    public static void reportError(String code) {
        Log.e("LocalService", code);
        // Also recorded as a non-fatal exception under the same code.
        CrashReporter.getInstance().recordException(new Exception(code));
    }

    // 2 while the camera runs: a worker that gave up ends it
    public int getState() {
        return worker != null && worker.isAlive() ? state : 0;
    }

    private void repeat() {
        // Before a session exists nothing is sent; the builder keeps the change.
        if (captureSession != null) {
            try {
                // No capture callback, so results are not watched.
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                reportError("S2003");
            }
        }
    }

    public void toggleFlash() {
        flashOn = !flashOn;
        // Without a request only the stored state flips.
        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
            repeat();
        }
    }

    /** 0 the whole sensor, 100 the camera's largest digital zoom. Also applies the other settings of the request. */
    public void setZoom(int percent) {
        zoomPercent = percent;
        if (requestBuilder == null || characteristics == null) {
            return;
        }
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (sensor != null && maxZoom != null) {
            // Linear in the zoom factor: a max of 8 at 50% gives 4.5.
            float zoom = 1 + (maxZoom - 1) * percent / 100f;
            // A centred crop of 1/zoom of the sensor: a sensor 4000 wide at 4x loses 1500 on each
            // side, leaving 1000.
            int dx = (int) (sensor.width() * (1 - 1 / zoom) / 2);
            int dy = (int) (sensor.height() * (1 - 1 / zoom) / 2);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(dx, dy, sensor.width() - dx, sensor.height() - dy));
        }
        // Sends the request's other settings even when no crop can be set.
        repeat();
    }

    public boolean supportsAfMode(int mode) {
        // False without a camera, as with the offline entry.
        return characteristics != null && contains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), mode);
    }

    private static boolean contains(int[] values, int value) {
        // A missing array contains nothing.
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /** AE off with this ISO and exposure time. */
    public void applyManualExposure(int iso, int exposureNanos) {
        // Sensitivity and exposure time take effect only with AE off.
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        // Widened to the long that the key expects.
        requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) exposureNanos);
        repeat();
    }

    /** Manual ISO or exposure time turns AE off; with neither, AE is on with the compensation. */
    public void applyExposure() {
        if (requestBuilder == null) {
            return;
        }
        // Either manual value turns AE off and uses both stored values; with only ISO set,
        // exposure stays at 33,333,333 ns.
        if (aeLock || aeManual) {
            applyManualExposure(manualIso, manualExposure);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            // This also sends the request.
            setExposureCompensation(exposureCompensation);
        }
    }

    // -1 = automatic
    public void setManualExposure(int exposureNanos) {
        aeManual = exposureNanos != -1;
        // A -1 keeps the last value, which manual ISO alone still uses.
        if (aeManual) {
            manualExposure = exposureNanos;
        }
        applyExposure();
    }

    /** Steps of the camera's compensation; applies while AE is on. */
    public void setExposureCompensation(int value) {
        exposureCompensation = value;
        if (requestBuilder != null) {
            // Also set while AE is off; it takes effect once AE is on again.
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            repeat();
        }
    }

    // -1 = automatic
    public void setWhiteBalance(int kelvin) {
        wbManual = kelvin != -1;
        if (wbManual) {
            manualWb = kelvin;
        }
        // Without a request the state is kept and nothing is sent.
        if (requestBuilder == null) {
            return;
        }
        if (wbManual) {
            // AWB off together with the transform-matrix mode lets the gains below take effect.
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF);
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, kelvinToRggb(kelvin));
        } else {
            // Back to auto; any gains set earlier stay in the request.
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        }
        repeat();
    }

    public void setMicEnabled(boolean enabled) {
        micState = enabled ? 2 : 3;
    }

    /**
     * Reads the settings and the chosen camera's sizes and ranges, then opens it on cameraHandler;
     * startPreview waits for the open through cameraLock.
     */
    public synchronized void openCamera() {
        SharedPreferences prefs = getSharedPreferences(PrefsKeys.getPrefsName(this), MODE_PRIVATE);
        // The format is WIDTHxHEIGHT, such as 1920x1080; anything else throws.
        String[] size = prefs.getString("prefResolution", "1280x720").split("x");
        targetSize = new Size(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        // Must be above 0, because skipFrame divides by it.
        targetFps = Integer.parseInt(prefs.getString("prefFps", "30"));
        // The rotation constants 0 to 3 times 90 give 0, 90, 180 or 270.
        rotation = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRotation() * 90;
        // Wraps any index into the list: 5 in a list of 4 becomes 1.
        cameraIndex = cameraIndex % cameraList.size();
        CameraEntry entry = cameraList.get(cameraIndex);
        // Stays 1 until startPreview sets 2.
        state = 1;
        if (entry.id.equals("-1")) {
            // The still image needs no camera
            characteristics = null;
            captureSize = previewSize = targetSize;
            flashAvailable = aeManualSupported = false;
            // Nor its controls
            exposureState.lightCount = 0;
            exposureState.compensationMax = exposureState.compensationMin;
            // No permit is taken here, so startPreview finds it free.
            ready = true;
            return;
        }
        ready = false;
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            // Sizes and ranges come from the chosen lens, but the device opened below is still the
            // logical camera.
            characteristics = manager.getCameraCharacteristics(entry.physicalId.equals("-1") ? entry.id : entry.physicalId);
        } catch (CameraAccessException e) {
            reportError("S2006");
            // ready stays false.
            return;
        }
        // The smallest size that holds the target, of its aspect ratio if there is one, else the camera's first
        Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
        int width = targetSize.getWidth();
        int height = targetSize.getHeight();
        Size chosen = null;
        // Pass 0 wants the target's aspect ratio and pass 1 takes any; the second runs only if the
        // first found nothing.
        for (int pass = 0; pass < 2 && chosen == null; pass++) {
            for (Size s : sizes) {
                // Cross-multiplied, so ratios compare without division: 1920x1080 matches
                // 1280x720.
                if (s.getWidth() >= width && s.getHeight() >= height && (pass == 1 || s.getWidth() * height == s.getHeight() * width)
                        && (chosen == null || s.getWidth() * s.getHeight() < chosen.getWidth() * chosen.getHeight())) {
                    chosen = s;
                }
            }
        }
        captureSize = previewSize = chosen != null ? chosen : sizes[0];
        sensorOffset = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        flashAvailable = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        aeManualSupported = contains(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES), CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        ExposureState ranges = exposureState;
        Range<Integer> iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (iso != null) {
            ranges.isoMin = iso.getLower();
            ranges.isoMax = iso.getUpper();
        }
        Range<Long> exposure = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (exposure != null) {
            // Camera2 gives nanoseconds; they are stored as seconds.
            ranges.exposureMin = exposure.getLower() / 1e9f;
            // Nanoseconds travel as int: at most 1 s
            ranges.exposureMax = Math.min(exposure.getUpper(), 1000000000L) / 1e9f;
        }
        Range<Integer> compensation = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (compensation != null) {
            ranges.compensationMin = compensation.getLower();
            ranges.compensationMax = compensation.getUpper();
        }
        // Manual white balance needs AWB off among the camera's modes
        int[] awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        // The number of modes when OFF is one of them, else 0. AUTO plus OFF gives 2, which passes
        // the threshold of 1.
        ranges.lightCount = contains(awbModes, CameraMetadata.CONTROL_AWB_MODE_OFF) ? awbModes.length : 0;
        ranges.lightThreshold = 1;
        // The white balance slider runs from 2000 K to 10000 K whatever the camera.
        ranges.wbMin = 2000;
        ranges.wbMax = 10000;
        // Until set by hand: ISO 400 and one frame at 30 fps
        manualIso = Math.max(ranges.isoMin, Math.min(ranges.isoMax, 400));
        manualExposure = 33333333;
        ready = true;
        try {
            // Waits for the last worker to return the permit; after 2.5 s the camera is not
            // opened.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError("S2004");
                return;
            }
        } catch (InterruptedException e) {
            return;
        }
        try {
            manager.openCamera(entry.id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // Passes the permit on to startPreview.
                    cameraLock.release();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect is handled as error 0.
                    onError(camera, 0);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    // Before onOpened the lock is still openCamera's
                    if (cameraDevice != camera) {
                        cameraLock.release();
                    } else {
                        cameraDevice = null;
                    }
                    reportError("S2005-" + error);
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            // No device will come: startPreview may go on
            cameraLock.release();
            reportError("S2006-" + e);
        }
    }

    /** Ends the worker and closes the camera. */
    public synchronized void closeCamera() {
        // Set to 0 first, then the join waits for the worker to finish.
        state = 0;
        if (worker != null) {
            try {
                // Waits with no time limit; if interrupted, the worker is dropped anyway.
                worker.join();
            } catch (InterruptedException e) {
            }
            worker = null;
        }
        // Closed after the worker, which draws from this device's session.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /** Starts the worker once openCamera's device is open; the worker releases cameraLock. */
    public synchronized void startPreview() {
        try {
            // Takes the permit that onOpened returned; after 2.5 s without it there is no worker.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError("S2007");
                return;
            }
        } catch (InterruptedException e) {
            return;
        }
        // Set before start, so the new worker reads 2.
        state = 2;
        worker = new StreamWorker(this);
        worker.start();
    }

    public void nextCamera() {
        // Wraps back to 0 after the offline entry.
        cameraIndex = (cameraIndex + 1) % cameraList.size();
        restartSession();
    }
}
