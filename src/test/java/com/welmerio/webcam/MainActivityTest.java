/*
 * Robolectric tests that drive MainActivity against a real LocalService instance and a fake back
 * camera "0" registered with CameraManager. The service is built by a ServiceController and handed
 * to the shadow application, so the activity's bindService reaches it. Each test first calls
 * start(). It then clicks views, touches the preview or calls callbacks directly, runs idle() so
 * that posted work lands, and asserts on both the activity's views and the service's public
 * fields. Work is posted to two loopers, the main one and the service's camera handler, and idle()
 * drains both in that order.
 */
package com.welmerio.webcam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Range;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;

import billing.BillingOutcomes;
import com.android.billingclient.api.Purchase;
import com.zbjt.apk.R;
import helper.UsbHelpSpan;
import java.util.List;
import java.util.concurrent.TimeUnit;
import localbroadcast.BroadcastRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as a user meets it: each job from MainActivity through the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalServiceTest.InputSurface.class, LocalServiceTest.Sessions.class})
public class MainActivityTest {
    // The tests rely on this order: four entries, and ALL[1] is the permission the mic button asks
    // for when it is missing.
    static final String[] ALL = MainActivity.requiredPermissions;
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<LocalService> services;
    LocalService service;
    ActivityController<MainActivity> controller;
    MainActivity a;
    // When false, start() gives the preview no SurfaceTexture, so no camera session opens; the
    // status test uses this to reach the no-camera layout.
    boolean preview = true;

    @Before
    public void setUp() {
        // A new process: the statics start over
        MainActivity.isPro = MainActivity.isTrial = false;
        // micState is static, and the mic test leaves it at 2 or 3, so it is put back before each
        // test.
        LocalService.micState = 1;
        // The registry is reached through getInstance, so receivers registered by an earlier
        // test's activity could still answer sendBroadcast; clearing both lists keeps the
        // close-broadcast test's true/false results about this test's screen only.
        BroadcastRegistry.getInstance(app).receivers.clear();
        BroadcastRegistry.getInstance(app).actions.clear();
        CameraCharacteristics c = LocalServiceTest.camera(90);
        // Autofocus modes 1 and 3 are AUTO and CONTINUOUS_VIDEO; the long-press check below
        // expects the lock to switch to mode 1.
        shadowOf(c).set(CONTROL_AF_AVAILABLE_MODES, new int[]{1, 3});
        // The 4000x3000 active array is the sensor frame that the touch-to-focus regions are set
        // within.
        shadowOf(c).set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // The ISO and exposure-compensation ranges give the manual controls bounds to work with;
        // without them those keys would be absent from the characteristics.
        shadowOf(c).set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadowOf(c).set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", c);
    }

    // Every test calls start() at least once, so services is set by the time this runs.
    @After
    public void tearDown() {
        services.destroy();
    }

    /** Starts the screen; the system's part: the service and the preview's texture. */
    void start(String... granted) throws Exception {
        shadowOf(app).grantPermissions(granted);
        // A test may call start() again after destroying the activity; the old service is
        // destroyed first, so each screen binds to a fresh instance.
        if (services != null) {
            services.destroy();
        }
        services = Robolectric.buildService(LocalService.class).create();
        service = services.get();
        // Robolectric does not run a real bind, so this maps the service's component name to its
        // binder, and the activity's bindService then connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        if (preview) {
            // The texture has to be set after setup(), because a TextureView in a test has no
            // window surface of its own; this is what the surface texture listener reacts to.
            a.textureView.setSurfaceTexture(new SurfaceTexture(false));
        }
        // Advances the main looper's clock by 2.1 s, so that posts delayed up to that long during
        // startup run, and drains the camera handler.
        idle(2100);
        if (preview && granted.length > 0) {
            // The session opens on the camera thread, so the test waits for sessionState 2. This
            // only happens when there is a preview and at least one permission was granted;
            // otherwise the session would never open and the wait would hang.
            LocalServiceTest.await(() -> service.sessionState == 2);
        }
        idle(0);
    }

    // The main looper runs first, with its clock moved by ms, and the camera handler's looper runs
    // next; camera work that posts back to the main thread is handled by the next call.
    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        if (service.cameraHandler != null) {
            shadowOf(service.cameraHandler.getLooper()).idle();
        }
    }

    // Clicks are followed by idle(0) so that any handler posts the click causes have run before
    // the caller asserts.
    void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    static boolean on(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // Start with nothing granted: the activity asks for all four permissions. A denial (-1 =
    // PERMISSION_DENIED) shows the permission panel, keeps the preview hidden and leaves the
    // service unbound. The OK button asks again while the system would still show a rationale.
    // Once it would not, OK opens the app's details page in Settings instead and shows the extra
    // hint text. A fresh start with everything granted starts and binds the service, and pausing
    // unhooks the texture listener and the service's UI callback.
    @Test
    public void permissionsAskedThenPreviewStartsAndBindsService() throws Exception {
        start();
        assertArrayEquals(ALL, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, ALL, new int[]{-1, -1, -1, -1});
        assertTrue(on(a.permissionLayout) && !on(a.textureView) && !a.serviceBound);
        Object asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ALL[0], true);
        click(R.id.permissionOk);
        // assertNotSame works because the shadow records a new request object for each request, so
        // the same object means no second request was made.
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ALL[0], false);
        click(R.id.permissionOk);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(on(a.findViewById(R.id.permissionTextExt)));

        controller.pause().stop().destroy();
        start(ALL);
        assertTrue(on(a.textureView) && !on(a.permissionLayout) && a.serviceBound);
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.localService == service && service.uiCallback == a && service.previewView == a.textureView);
        assertSame(a.surfaceTextureListener, a.textureView.getSurfaceTextureListener());
        controller.pause();
        assertTrue(a.textureView.getSurfaceTextureListener() == null && service.uiCallback == null);
    }

    // Each event is at view point (100, 80); down and at are the gesture's down time and the event
    // time, so a tap and a long press differ only in the gap between them.
    void touch(int action, long down, long at) {
        a.textureView.dispatchTouchEvent(MotionEvent.obtain(down, at, action, 100, 80, 0));
    }

    // The torch button flips flashOn, and flip mirrors the preview through a negative x-scale in
    // the TextureView transform. A 50 ms tap sets autofocus regions and shows the focus mark. A
    // press held for 1000 ms locks autofocus in mode 1 (AUTO). The next tap unlocks it and shows
    // the unlock mark, which hides again after another second.
    @Test
    public void cameraButtonsAndTouchesReachTheService() throws Exception {
        start(ALL);
        boolean flash = service.flashOn;
        click(R.id.torch);
        assertEquals(!flash, service.flashOn);
        click(R.id.flip);
        float[] values = new float[9];
        a.textureView.getTransform(null).getValues(values);
        assertTrue(service.mirrored && values[Matrix.MSCALE_X] < 0);

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t);
        touch(MotionEvent.ACTION_UP, t, t + 50);
        assertTrue(on(a.focusImage) && service.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS) != null);
        touch(MotionEvent.ACTION_DOWN, t + 100, t + 100);
        // idle(1000) with the finger still down is what makes this a long press; the up event at
        // 167 only ends that gesture.
        idle(1000);
        assertTrue(service.afLocked && on(a.focusLockImage));
        assertEquals(1, (int) service.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        touch(MotionEvent.ACTION_UP, t + 100, t + 1100);
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t);
        touch(MotionEvent.ACTION_UP, t, t + 50);
        assertTrue(!service.afLocked && on(a.focusUnlockImage));
        idle(1000);
        assertFalse(on(a.focusUnlockImage));

        // Robolectric's gesture detector leaves the pinch to the test
        ScaleGestureDetector pinch = a.touchListener.scaleDetector;
        // A scale factor of 1.3 is expected to give zoomPercent 30, i.e. the 30 % over the
        // starting size.
        shadowOf(pinch).setScaleFactor(1.3f);
        a.touchListener.onScaleBegin(pinch);
        a.touchListener.onScale(pinch);
        assertEquals(30, service.zoomPercent);
        click(R.id.camera);
        assertEquals(1, service.cameraIndex);
    }

    // One DPAD_RIGHT key press moves the bar by its key increment and fires its change listener,
    // like a user's nudge; the new progress is returned so the caller can compare it with what the
    // service received.
    int slide(SeekBar bar) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
        return bar.getProgress();
    }

    // The ISO and white-balance buttons open panels that exclude each other, and a second press
    // closes the open one. The checks at 202-204 expect each slider's value to be its progress
    // shifted by the range minimum. For example, progress 10 on an ISO bar whose isoMin is 50 must
    // set manualIso 60. Moving ISO locks auto-exposure and moving white balance makes it manual.
    // Setting an exposure time makes exposure fully manual, shows the time as a fraction, and dims
    // the bias icon to half alpha. Each Auto button undoes its own setting.
    @Test
    public void manualControlsOpenTheirPanelsAndSetTheService() throws Exception {
        start(ALL);
        click(R.id.isoButton);
        assertTrue(on(a.isoLayout));
        click(R.id.wbButton);
        assertTrue(!on(a.isoLayout) && on(a.wbLayout));
        click(R.id.wbButton);
        assertFalse(on(a.wbLayout));

        ExposureState state = LocalService.exposureState;
        assertEquals(slide(a.isoSlider) + state.isoMin, service.manualIso);
        assertEquals(slide(a.wbSlider) + state.wbMin, service.manualWb);
        assertEquals(slide(a.exposureBiasSlider) + state.compensationMin, service.exposureCompensation);
        assertTrue(service.aeLock && service.wbManual);
        assertEquals(service.manualIso + " " + service.manualWb + " " + service.exposureCompensation, text(a.isoText) + " " + text(a.wbText) + " " + text(a.exposureBiasText));
        slide(a.exposureTimeSlider);
        assertTrue(service.aeManual && text(a.exposureTimeText).startsWith("1/"));
        assertEquals(0.5f, a.exposureBiasIcon.getAlpha(), 0f);

        click(R.id.autoIsoButton);
        assertFalse(service.aeLock);
        click(R.id.autoExposureTimeButton);
        assertFalse(service.aeManual);
        assertEquals(1f, a.exposureBiasIcon.getAlpha(), 0f);
        click(R.id.autoWBButton);
        assertTrue(!service.wbManual && text(a.wbText).isEmpty());
    }

    // The shadow records the resource id a drawable was inflated from, which is how the test tells
    // the three mic icons apart.
    int micIcon() {
        return shadowOf(a.micButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void micIsProAndBlockedWithoutItsPermission() throws Exception {
        start(ALL[0], ALL[2], ALL[3]);
        assertEquals(R.drawable.ic_mic_blocked, micIcon());
        click(R.id.mic);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(ALL[1], asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertFalse(on(a.permissionLayout));
        shadowOf(app).grantPermissions(ALL[1]);
        controller.pause().resume();
        assertFalse(on(a.micButton));
        a.prefs.edit().putBoolean("prefPro", true).apply();
        controller.pause().resume();
        assertTrue(on(a.micButton));
        idle(2100);
        click(R.id.mic);
        assertTrue(LocalService.micState == 3 && micIcon() == R.drawable.ic_mic_off);
        click(R.id.mic);
        assertTrue(LocalService.micState == 2 && micIcon() == R.drawable.ic_mic_on);
    }

    // The test treats purchaseState 4 as pending and 0 as completed; token 't' is what the stub's
    // acknowledge matches.
    static Purchase purchase(int state) throws Exception {
        return new Purchase("{productId:'webcam.pro',purchaseState:" + state + ",purchaseToken:'t',acknowledged:false}");
    }

    // This covers the Pro panel: Back closes it without finishing the activity, and buying with
    // billing not ready shows NOT_READY's code (-1) in brackets. The trial sets isPro and isTrial,
    // and the next start restores both even though the statics were cleared. A pending purchase
    // disables the buy button, and an empty query falls back to "free". Once billing is ready
    // (state 2), a completed purchase is acknowledged and unlocks Pro without the trial flag.
    @Test
    public void proFromTrialOrPurchase() throws Exception {
        start(ALL);
        click(R.id.proButton);
        assertTrue(on(a.proLayout));
        a.onBackPressed();
        assertTrue(!on(a.proLayout) && !a.isFinishing());
        click(R.id.proButton);
        click(R.id.laterButton);
        idle(1000);
        assertTrue(!on(a.proLayout) && !MainActivity.isPro);
        click(R.id.purchaseButton);
        assertTrue(text(a.purchaseStatusText).endsWith("(" + BillingOutcomes.NOT_READY.responseCode + ")"));

        click(R.id.proButton);
        click(R.id.trialButton);
        idle(1000);
        assertTrue(MainActivity.isPro && MainActivity.isTrial && !on(a.proLayout) && on(a.micButton));
        controller.pause().stop().destroy();
        MainActivity.isPro = MainActivity.isTrial = false;
        start(ALL);
        assertTrue(MainActivity.isPro && MainActivity.isTrial && !on(a.trialButton));

        a.onPurchasesQueried(BillingOutcomes.OK, List.of(purchase(4)));
        assertEquals(app.getString(R.string.pro_purchase_pending), text(a.purchaseStatusText));
        assertFalse(a.findViewById(R.id.purchaseButton).isEnabled());
        a.onPurchasesQueried(BillingOutcomes.OK, List.of());
        assertTrue(on(a.proButton) && a.prefs.getString("prefLic", "").equals("free"));
        // State 2 is what isReady() checks, and acknowledge does nothing unless it is ready, so
        // the purchase update could not unlock Pro without it.
        a.billingClient.state = 2;
        a.billingClient.purchases.add(purchase(0));
        a.onPurchaseUpdate(BillingOutcomes.OK, a.billingClient.purchases);
        idle(0);
        assertTrue(MainActivity.isPro && !MainActivity.isTrial && !on(a.proButton));
        // A restored purchase; ready billing knows no product to buy here
        MainActivity.isPro = false;
        a.onPurchasesQueried(BillingOutcomes.OK, a.billingClient.purchases);
        assertTrue(MainActivity.isPro && a.prefs.getString("prefLic", "").equals("pro"));
        a.billingClient.productDetailsSupported = true;
        click(R.id.purchaseButton);
        // The executor has a single thread, so waiting on an empty task submitted after the click
        // guarantees the product query queued by the click has finished; idle(0) then delivers its
        // posted result to the screen.
        a.billingClient.executor.submit(() -> { }).get();
        idle(0);
        assertEquals(app.getString(R.string.pro_unavailable) + " (0)", text(a.purchaseStatusText));
    }

    // The screen starts in orientation 11 (USER_LANDSCAPE). The test expects settings changed in
    // SettingsActivity to take effect only from the next resume. So the first pause still runs
    // with the old values and asks for no service stop. After resume the orientation is 12
    // (USER_PORTRAIT), and 10 s later the screen is dimmed to an explicit brightness (not the
    // default -1). The next pause, now with running in the background turned off, stops the
    // service.
    @Test
    public void settingsAreWhatTheScreenReads() throws Exception {
        start(ALL);
        assertEquals(11, a.getRequestedOrientation());
        click(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("prefDimScreen")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("prefRunOnBG")).setChecked(false);
        ((ListPreference) settings.findPreference("prefOrientation")).setValue("1");
        controller.pause();
        assertNull(shadowOf(app).getNextStoppedService());
        controller.resume();
        assertEquals(12, a.getRequestedOrientation());
        idle(10000);
        assertTrue(a.getWindow().getAttributes().screenBrightness >= 0f);
        controller.pause();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    // Exactly one of the two network statuses shows at a time, and a lost network brings one back
    // after both were hidden by hand. The clickable span in the USB hint opens the developer
    // settings. Once adb_enabled is 1, the next resume switches the hint to the connect-USB text.
    // After 5 s with a working preview, the no-camera panel stays hidden. Without a preview
    // texture it shows.
    @Test
    public void statusOfNetworkUsbAndCamera() throws Exception {
        start(ALL);
        View server = a.findViewById(R.id.textStatusNoServer), noWifi = a.findViewById(R.id.textStatusNoWiFi);
        assertNotEquals(on(server), on(noWifi));
        server.setVisibility(View.GONE);
        noWifi.setVisibility(View.GONE);
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(a.networkCallback));
        a.networkCallback.onLost(null);
        idle(0);
        assertNotEquals(on(server), on(noWifi));

        TextView usb = a.findViewById(R.id.textEnableUSB);
        ((Spanned) usb.getText()).getSpans(33, 34, UsbHelpSpan.class)[0].onClick(usb);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Settings.Secure.putInt(app.getContentResolver(), "adb_enabled", 1);
        controller.pause().resume();
        assertEquals(app.getString(R.string.status_connect_usb), text(usb));

        idle(5000);
        assertFalse(on(a.noCameraLayout));
        controller.pause().stop().destroy();
        preview = false;
        start(ALL);
        idle(5000);
        assertTrue(on(a.noCameraLayout));
    }

    // sendBroadcast returning true means some registered receiver took the intent. A close
    // finishes the live screen, a destroyed screen is unregistered so the next close returns
    // false, and a screen destroyed before its close is handled is not marked finishing.
    @Test
    public void closeBroadcastFinishesTheScreenUntilItIsDestroyed() throws Exception {
        start(ALL);
        Intent close = new Intent("com.welmerio.webcam.close");
        BroadcastRegistry registry = BroadcastRegistry.getInstance(app);
        assertTrue(registry.sendBroadcast(close));
        idle(0);
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(registry.sendBroadcast(close));
        start(ALL);
        assertTrue(registry.sendBroadcast(close));
        controller.pause().stop().destroy();
        idle(0);
        assertFalse(a.isFinishing());
    }
}
