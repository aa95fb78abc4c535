/*
 * Drives the main screen of a camera-streaming app. It shows the live preview, on-screen exposure,
 * white-balance and focus controls, permission prompts, network status and a paid "pro" upgrade.
 * MainActivity does little camera work itself: it forwards taps and slider values to a
 * LocalService instance, which owns the camera. Purchases and the time-limited trial decide what
 * isPro and isTrial hold, and other screens read those static flags. onCreate wires views and
 * starts the billing connection, onResume applies preferences and checks permissions, and
 * onPause/onDestroy undo the registrations and decide whether the service keeps running.
 */
package com.welmerio.webcam;

import preference.PrefsKeys;

import common.ConstructorTag;

import helper.SurfaceTextureListenerImpl;
import helper.MainRunnable;
import helper.NetworkCallbackImpl;
import helper.PermissionRetryListener;
import helper.ServiceConnectionImpl;
import helper.ShowCameraDialog;
import helper.ShowMessageTask;
import helper.SliderListener;
import helper.StreamListener;
import helper.TouchFocusListener;
import helper.UpdateRotation;
import helper.UsbHelpSpan;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.j_2;

import billing.AckListener;
import billing.AckParams;
import billing.BillingConnection;
import billing.BillingOutcome;
import billing.BillingOutcomes;
import billing.BillingTask;
import billing.PlayServiceConnection;
import billing.ProductBuilder;
import billing.ProductEntry;
import billing.ProductQuery;
import billing.PurchaseUpdateListener;
import billing.PurchasesQueryListener;
import billing.SetupListener;

import billinglog.BillingLogs;

import callback.ResultCallback;

import camera.ServiceCommand;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.gms.internal.play_billing.i_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zbjt.apk.R;

import compat.CompatActivity;
import compat.CloseReceiver;

import crash.CrashReporter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import localbroadcast.BroadcastRegistry;
import localbroadcast.ReceiverRecord;

import org.json.JSONObject;

import permission.PermissionCompat;
import permission.RationaleCompat;

import platform.SdkVersions;

import query.ProductQueryBuilder;

/**
 * MainActivity is itself the click listener for most buttons, the stream callback the service
 * reports through, and the listener for billing setup, purchase updates, acknowledgements and
 * purchase queries, so all of those results land in the methods below.
 */
public class MainActivity extends CompatActivity implements View.OnClickListener, StreamListener, SetupListener, PurchaseUpdateListener, AckListener, PurchasesQueryListener
{
    /**
     * Static so that other classes can read the licence state without holding this activity.
     * onResume reloads isPro from the "prefPro" preference, and the billing callbacks and the
     * trial timer overwrite it.
     */
    public static boolean isPro;
    /**
     * True while pro features come only from the trial, which keeps the pro button visible in
     * restartService even though isPro is true.
     */
    public static boolean isTrial;
    /**
     * Set in onResume when the installed versionName contains the letter "b".
     */
    public static boolean isBetaBuild;
    public static boolean isDebugEnabled;

    public AutoFitTextureView textureView;
    public ImageButton torchButton;
    public ImageButton flipButton;
    public LinearLayout statusLayout;
    public LinearLayout videoLayout;
    public LinearLayout noCameraLayout;
    public LinearLayout permissionLayout;
    public ImageView cameraSwitchButton;
    public ImageView micButton;
    /**
     * Stays null until the service connection supplies it, so every handler that uses it checks it
     * for null first.
     */
    public LocalService localService;

    /**
     * Tracks whether unbindService is due in onPause, so unbinding never happens twice.
     */
    public boolean serviceBound;
    /**
     * Loaded from "prefRunOnBG" (default true). When true the service survives onPause and is
     * stopped in onDestroy; when false, onPause stops it.
     */
    public boolean runInBackground;
    /**
     * Loaded from "prefDimScreen"; applyScreenDimming schedules dimRunnable only when this is set.
     */
    public boolean dimScreen;

    /**
     * Non-null only between registering the network callback in onResume and unregistering it in
     * onPause, and it doubles as the "is registered" marker.
     */
    public ConnectivityManager connectivityManager;
    public Intent serviceIntent;

    /**
     * Carries every delayed UI task here. onPause clears all of them at once with
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered for the "com.welmerio.webcam.close" action in onCreate and removed from the same
     * registry in onDestroy.
     */
    public final CloseReceiver closeReceiver = new CloseReceiver(2, this);

    public FirebaseAnalytics firebaseAnalytics;
    public SharedPreferences prefs;

    public TouchFocusListener touchListener;

    public ImageView isoIcon;
    public ImageView wbIcon;
    public ImageView exposureTimeIcon;
    public ImageView exposureBiasIcon;
    public ImageView focusImage;
    public ImageView focusLockImage;
    public ImageView focusUnlockImage;
    public LinearLayout isoLayout;
    public LinearLayout wbLayout;
    public LinearLayout exposureTimeLayout;
    public LinearLayout exposureBiasLayout;
    public Button autoIsoButton;
    public TextView isoText;
    public Button autoWbButton;
    public TextView wbText;
    public Button autoExposureTimeButton;
    public TextView exposureTimeText;
    public TextView exposureBiasText;
    public AppCompatSeekBar isoSlider;
    public AppCompatSeekBar wbSlider;
    public AppCompatSeekBar exposureTimeSlider;
    public AppCompatSeekBar exposureBiasSlider;
    /**
     * selectedMode and toast are only declared here and are not read in this class.
     */
    public int selectedMode;
    public Toast toast;
    public ImageButton proButton;
    public LinearLayout proLayout;
    public Button trialButton;
    /**
     * Created in onCreate, and every purchase query and acknowledgement goes through it. Its state
     * field drives the setup branches in onCreate.
     */
    public BillingConnection billingClient;
    public TextView purchaseStatusText;

    /**
     * Turns all four adjustment panels off together. Each toggle in onClick calls this first, so
     * at most one panel and one highlighted icon are shown at a time. For example, with the ISO
     * panel open, tapping the white-balance icon hides ISO and then opens white balance.
     */
    public final void resetIconHighlights() {
        isoIcon.setColorFilter(null);
        wbIcon.setColorFilter(null);
        exposureTimeIcon.setColorFilter(null);
        exposureBiasIcon.setColorFilter(null);

        isoLayout.setVisibility(View.GONE);
        wbLayout.setVisibility(View.GONE);
        exposureTimeLayout.setVisibility(View.GONE);
        exposureBiasLayout.setVisibility(View.GONE);
    }

    /**
     * This connection, the texture listener, the network callback and both runnables are built
     * once per activity with this as their owner. onPause unregisters or cancels each of them by
     * the same instance.
     */
    public final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl(this);

    public final SurfaceTextureListenerImpl surfaceTextureListener = new SurfaceTextureListenerImpl(this);

    public final NetworkCallbackImpl networkCallback = new NetworkCallbackImpl(this, 1);

    /**
     * Posted by applyScreenDimming ten seconds after the last reset. Mode 0 selects its behaviour
     * inside MainRunnable.
     */
    public final MainRunnable dimRunnable = new MainRunnable(this, 0);

    /**
     * Posted two seconds into each onResume that passes the permission check.
     */
    public final MainRunnable startupRunnable = new MainRunnable(this, 1);

    /**
     * Shared by the permission request, hasMissingPermissions and shouldShowPermissionRationale.
     * Both checkers skip FOREGROUND_SERVICE below API 28, and hasMissingPermissions also skips
     * RECORD_AUDIO in its loop.
     */
    public static final String[] requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_NETWORK_STATE", "android.permission.FOREGROUND_SERVICE"};

    /**
     * Writes the preference before setting the static flags so that the next onResume, which
     * reloads isPro from "prefPro", keeps the unlock. The dialog is posted to the UI thread
     * because the caller may run on another thread.
     */
    public final void unlockPro() {
        prefs.edit().putBoolean("prefPro", true).apply();
        isPro = true;
        isTrial = false;
        runOnUiThread(new ShowCameraDialog(this, 8));
    }

    /**
     * Dispatches every click registered with this activity by view id. Camera actions are
     * forwarded to localService and are silently skipped when the service is not yet connected.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.permissionOk) {
            // A rationale means the system can still show its permission dialog, so it is
            // requested again. Otherwise a request would likely show nothing, so the user is sent
            // to the app's system settings page instead.
            if (this.shouldShowPermissionRationale()) {
                PermissionCompat.requestPermissions(this, MainActivity.requiredPermissions, 1);
                return;
            }
            this.findViewById(R.id.permissionTextExt).setVisibility(View.VISIBLE);
            final Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            try {
                this.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {}
            return;
        }
        LocalService localService;
        boolean mirrored;
        if (id == R.id.torch) {
            localService = this.localService;
            if (localService != null) {
                localService.toggleFlash();
            }
            return;
        }
        if (id == R.id.flip) {
            localService = this.localService;
            if (localService != null) {
                // Flips the mirror flag on the service and keeps the new value for the rotation
                // update.
                mirrored = (localService.mirrored = !localService.mirrored);
                final StreamListener uiCallback = localService.uiCallback;
                if (uiCallback != null) {
                    final Size previewSize = localService.previewSize;
                    if (previewSize != null) {
                        final int rotation = localService.rotation;
                        // Assumes the service's uiCallback is a MainActivity, which holds when
                        // this activity registered itself. The transform is applied on that
                        // activity's UI thread.
                        final MainActivity mainActivity = (MainActivity)uiCallback;
                        mainActivity.runOnUiThread(new UpdateRotation(mainActivity, previewSize, mirrored, rotation));
                    }
                }
            }
            return;
        }
        if (id == R.id.settings) {
            this.startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        if (v.getId() == R.id.isoButton) {
            // Tapping the icon of the open panel only closes it; tapping another icon closes
            // everything and then opens and highlights the chosen one. The three branches below
            // repeat this for white balance, exposure time and exposure bias.
            if (this.isoLayout.getVisibility() != View.GONE) {
                this.resetIconHighlights();
            } else {
                this.resetIconHighlights();
                this.isoIcon.setColorFilter(Color.parseColor("#FFFFEB3B"));
                this.isoLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.wbButton) {
            if (this.wbLayout.getVisibility() != View.GONE) {
                this.resetIconHighlights();
            } else {
                this.resetIconHighlights();
                this.wbIcon.setColorFilter(Color.parseColor("#FFFFEB3B"));
                this.wbLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.exposureTimeButton) {
            if (this.exposureTimeLayout.getVisibility() != View.GONE) {
                this.resetIconHighlights();
            } else {
                this.resetIconHighlights();
                this.exposureTimeIcon.setColorFilter(Color.parseColor("#FFFFEB3B"));
                this.exposureTimeLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.exposureBiasButton) {
            if (this.exposureBiasLayout.getVisibility() != View.GONE) {
                this.resetIconHighlights();
            } else {
                this.resetIconHighlights();
                this.exposureBiasIcon.setColorFilter(Color.parseColor("#FFFFEB3B"));
                this.exposureBiasLayout.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.autoIsoButton) {
            final LocalService localService2 = this.localService;
            if (localService2 == null) {
                return;
            }
            // When auto exposure is locked, the value -1 is posted. Otherwise the slider offset is
            // added to the camera's minimum ISO. For example, with isoMin 100 and progress 300,
            // the value posted is 400. The work runs on the camera handler, not here.
            if (localService2.aeLock) {
                localService2.cameraHandler.post(new ServiceCommand(-1, 2, localService2));
            } else {
                final int iso = this.isoSlider.getProgress() + LocalService.exposureState.isoMin;
                localService2.cameraHandler.post(new ServiceCommand(iso, 2, localService2));
            }
            // The label and colour are read back from aeLock right after posting, so they reflect
            // the service's field at this moment.
            this.autoIsoButton.setText(this.localService.aeLock ? R.string.text_manual : R.string.text_auto);
            this.autoIsoButton.setTextColor(this.localService.aeLock ? Color.WHITE : Color.GREEN);
        } else if (v.getId() == R.id.autoExposureTimeButton) {
            final LocalService localService3 = this.localService;
            if (localService3 == null) {
                return;
            }
            if (localService3.aeManual) {
                localService3.setManualExposure(-1);
            } else {
                // Maps slider progress 0..100 onto a fifth-power curve, which puts most of the
                // slider's travel at the short end of the range. Example: progress 50 gives 0.5^5
                // = 0.03125. With exposureMin 0.0001 and exposureMax 0.1, that is (0.0999 ×
                // 0.03125 + 0.0001) × 1e9 + 0.0001, about 3,221,875 before the int cast.
                final float n = (float)Math.pow(this.exposureTimeSlider.getProgress() / 100.0, 5.0);
                final float exposureMax = LocalService.exposureState.exposureMax;
                final float exposureMin = LocalService.exposureState.exposureMin;
                this.localService.setManualExposure((int)(((exposureMax - exposureMin) * n + exposureMin) * 1.0E9f + exposureMin));
            }
            this.autoExposureTimeButton.setText(this.localService.aeManual ? R.string.text_manual : R.string.text_auto);
            this.autoExposureTimeButton.setTextColor(this.localService.aeManual ? Color.WHITE : Color.GREEN);
            final LocalService localService4 = this.localService;
            // Exposure bias has no effect while ISO or exposure time is manual, so its icon is
            // dimmed to half alpha and made unclickable in that case.
            final boolean manual = localService4.aeLock || localService4.aeManual;
            this.exposureBiasIcon.setAlpha(manual ? 0.5f : 1.0f);
            this.exposureBiasIcon.setClickable(!manual);
        } else if (v.getId() == R.id.autoWBButton) {
            final LocalService localService5 = this.localService;
            if (localService5 == null) {
                return;
            }
            // Manual white balance is switched back with -1. Otherwise the slider offset is added
            // to wbMin. For example, wbMin 2000 and progress 1500 request 3500.
            if (localService5.wbManual) {
                localService5.setWhiteBalance(-1);
            } else {
                localService5.setWhiteBalance(this.wbSlider.getProgress() + LocalService.exposureState.wbMin);
            }
            // The numeric white-balance readout is shown only in manual mode and is empty in auto.
            this.wbText.setText(this.localService.wbManual ? String.valueOf(this.localService.manualWb) : "");
            this.autoWbButton.setText(this.localService.wbManual ? R.string.text_manual : R.string.text_auto);
            this.autoWbButton.setTextColor(this.localService.wbManual ? Color.WHITE : Color.GREEN);
        } else {
            if (id == R.id.mic) {
                final LocalService localService6 = this.localService;
                if (localService6 != null) {
                    // Passes true only when micState is 3. The icon is then chosen from micState
                    // as it stands after the call, and only state 2 shows the "on" drawable.
                    localService6.setMicEnabled(LocalService.micState == 3);
                }
                this.micButton.setImageResource(LocalService.micState == 2 ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
                return;
            }
            if (id == R.id.camera) {
                localService = this.localService;
                if (localService != null) {
                    localService.nextCamera();
                }
                return;
            }
            if (id == R.id.proButton) {
                // The pro panel is only shown here. onBackPressed is what hides it again.
                this.proLayout.setVisibility(View.VISIBLE);
                return;
            }
            if (id == R.id.trialButton) {
                // The trial start time is stored in milliseconds, and onResume measures the trial
                // window against it. Because the button is hidden once "prefTrial" exists, a trial
                // can be started only once per preferences file.
                this.prefs.edit().putLong("prefTrial", Calendar.getInstance().getTimeInMillis()).apply();
                this.trialButton.setEnabled(false);
                MainActivity.isPro = true;
                MainActivity.isTrial = true;
            } else {
                if (id == R.id.purchaseButton) {
                    // Builds a one-item product list for "webcam.pro" and asks the billing
                    // connection for its product details. The answer goes to ResultCallback mode
                    // 14, and every failure path below calls the same callback with an empty list.
                    final ArrayList<ProductEntry> list = new ArrayList<ProductEntry>();
                    final ProductBuilder object = new ProductBuilder(0);
                    object.productId = "webcam.pro";
                    object.productType = "inapp";
                    list.add(new ProductEntry(object));
                    final ProductQueryBuilder queryBuilder = new ProductQueryBuilder((ConstructorTag) null);
                    // Cannot trigger here because one entry was just added; the empty-list and
                    // mixed-type checks apply to any list passed this way.
                    if (list.isEmpty()) {
                        throw new IllegalArgumentException("Product list cannot be empty.");
                    }
                    final HashSet<String> types = new HashSet<String>();
                    final Iterator<ProductEntry> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final ProductEntry entry = iterator.next();
                        // Entries of type "play_pass_subs" are left out of the type set, so they
                        // may mix with one other product type without tripping the single-type
                        // rule.
                        if (!"play_pass_subs".equals(entry.productType)) {
                            types.add(entry.productType);
                        }
                    }
                    if (types.size() > 1) {
                        throw new IllegalArgumentException("All products should be of the same product type.");
                    }
                    queryBuilder.productList = com.google.android.gms.internal.play_billing.e_2.r(list);
                    final ProductQuery productQuery = new ProductQuery(queryBuilder);
                    final BillingConnection billingClient = this.billingClient;
                    final ResultCallback callback = new ResultCallback(14, this);
                    // A connection that is not ready fails right away with NOT_READY instead of
                    // queueing the request.
                    if (!billingClient.isReady()) {
                        final n3_2 logger = billingClient.logger;
                        final BillingOutcome result = BillingOutcomes.NOT_READY;
                        logger.o(BillingLogs.failure(2, 7, result));
                        callback.onResult(result, new ArrayList<>());
                    }
                    else if (billingClient.productDetailsSupported) {
                        // Runs the query off the UI thread with a 30,000 ms (30 s) timeout. A null
                        // return means the task could not be scheduled, and the connection's
                        // current result is reported instead.
                        if (billingClient.runAsync(new BillingTask(billingClient, productQuery, callback, 3), 30000L, new j_2(billingClient, callback, 8), billingClient.getUiHandler()) == null) {
                            final BillingOutcome result = billingClient.connectionResult();
                            billingClient.logger.o(BillingLogs.failure(25, 7, result));
                            callback.onResult(result, new ArrayList<>());
                        }
                    }
                    else {
                        com.google.android.gms.internal.play_billing.p.e("BillingClient", "Querying product details is not supported.");
                        final n3_2 logger = billingClient.logger;
                        final BillingOutcome result = BillingOutcomes.FEATURE_UNSUPPORTED;
                        logger.o(BillingLogs.failure(20, 7, result));
                        callback.onResult(result, new ArrayList<>());
                    }
                    return;
                }
                // Any id not matched above ends here. Only the trial and "later" buttons fall
                // through to restartService.
                if (id != R.id.laterButton) {
                    return;
                }
            }
            // Restarting after a trial start or "later" reopens the camera and re-evaluates the
            // pro button now that the flags may have changed.
            this.restartService();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // Keeps the display on while this activity is in front; applyScreenDimming only changes
        // brightness, not this flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Loading SharedPreferences touches disk on the main thread. StrictMode's write check is
        // relaxed for that one call, and the previous policy is restored immediately after.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        this.prefs = this.getSharedPreferences(PrefsKeys.getPrefsName(this), MODE_PRIVATE);
        StrictMode.setThreadPolicy(threadPolicy);
        this.textureView = this.findViewById(R.id.texture);
        this.torchButton = this.findViewById(R.id.torch);
        // The torch button starts hidden; only the click listener is set here.
        this.torchButton.setVisibility(View.GONE);
        this.torchButton.setOnClickListener(this);
        this.findViewById(R.id.settings).setOnClickListener(this);
        this.statusLayout = this.findViewById(R.id.statusLayout);
        this.videoLayout = this.findViewById(R.id.videoLayout);
        this.permissionLayout = this.findViewById(R.id.permissionLayout);
        this.findViewById(R.id.permissionOk).setOnClickListener(this);
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.noCameraLayout = this.findViewById(R.id.noCameraLayout);
        this.cameraSwitchButton = this.findViewById(R.id.camera);
        // Switching cameras stays disabled here. onResume enables it only in the camera-denied
        // path.
        this.cameraSwitchButton.setEnabled(false);
        this.micButton = this.findViewById(R.id.mic);
        (this.flipButton = this.findViewById(R.id.flip)).setOnClickListener(this);
        // Only asks when something essential is missing. If the system would show a rationale, the
        // in-app explanation layout is shown first and permissionOk makes the actual request.
        if (this.hasMissingPermissions()) {
            if (this.shouldShowPermissionRationale()) {
                this.permissionLayout.setVisibility(View.VISIBLE);
            }
            else {
                PermissionCompat.requestPermissions(this, MainActivity.requiredPermissions, 1);
            }
        }
        this.touchListener = new TouchFocusListener(this, this);
        this.serviceIntent = new Intent(this, LocalService.class);
        this.isoIcon = this.findViewById(R.id.isoButton);
        this.wbIcon = this.findViewById(R.id.wbButton);
        this.exposureTimeIcon = this.findViewById(R.id.exposureTimeButton);
        this.exposureBiasIcon = this.findViewById(R.id.exposureBiasButton);
        this.focusImage = this.findViewById(R.id.focusImage);
        this.focusLockImage = this.findViewById(R.id.focusLockImage);
        this.focusUnlockImage = this.findViewById(R.id.focusUnlockImage);
        this.isoLayout = this.findViewById(R.id.isoLayout);
        this.wbLayout = this.findViewById(R.id.wbLayout);
        this.exposureTimeLayout = this.findViewById(R.id.exposureTimeLayout);
        this.exposureBiasLayout = this.findViewById(R.id.exposureBiasLayout);
        this.isoText = this.findViewById(R.id.isoText);
        this.wbText = this.findViewById(R.id.wbText);
        this.exposureTimeText = this.findViewById(R.id.exposureTimeText);
        this.exposureBiasText = this.findViewById(R.id.exposureBiasText);
        (this.isoSlider = this.findViewById(R.id.isoSlider)).setOnSeekBarChangeListener(new SliderListener(0, this));
        (this.exposureTimeSlider = this.findViewById(R.id.exposureTimeSlider)).setOnSeekBarChangeListener(new SliderListener(1, this));
        (this.exposureBiasSlider = this.findViewById(R.id.exposureBiasSlider)).setOnSeekBarChangeListener(new SliderListener(2, this));
        (this.wbSlider = this.findViewById(R.id.wbSlider)).setOnSeekBarChangeListener(new SliderListener(3, this));
        (this.autoIsoButton = this.findViewById(R.id.autoIsoButton)).setOnClickListener(this);
        (this.autoWbButton = this.findViewById(R.id.autoWBButton)).setOnClickListener(this);
        (this.autoExposureTimeButton = this.findViewById(R.id.autoExposureTimeButton)).setOnClickListener(this);
        this.isoIcon.setOnClickListener(this);
        this.wbIcon.setOnClickListener(this);
        // Only the ISO icon is visible at first; white balance, exposure time and exposure bias
        // start hidden.
        this.wbIcon.setVisibility(View.GONE);
        this.exposureTimeIcon.setOnClickListener(this);
        this.exposureTimeIcon.setVisibility(View.GONE);
        this.exposureBiasIcon.setOnClickListener(this);
        this.exposureBiasIcon.setVisibility(View.GONE);
        this.proButton = this.findViewById(R.id.proButton);
        this.proButton.setOnClickListener(this);
        this.proLayout = this.findViewById(R.id.proLayout);
        this.trialButton = this.findViewById(R.id.trialButton);
        this.trialButton.setOnClickListener(this);
        this.findViewById(R.id.purchaseButton).setOnClickListener(this);
        this.findViewById(R.id.laterButton).setOnClickListener(this);
        this.purchaseStatusText = this.findViewById(R.id.purchaseStatusText);
        final BillingConnection connection = new BillingConnection(this, this);
        this.billingClient = connection;
        // Mirrors the billing connection's start-up: reuse a ready connection, report CONNECTING
        // while connecting, refuse a closed client (state 3), or otherwise bind the store's
        // billing service. Every branch except a successful bind calls queryPurchases with an
        // outcome right away.
        setup: {
            if (connection.isReady()) {
                com.google.android.gms.internal.play_billing.p.d("BillingClient", "Service connection is valid. No need to re-initialize.");
                connection.logger.q(BillingLogs.success(6));
                this.queryPurchases(BillingOutcomes.ALREADY_CONNECTED);
            }
            else if (connection.state == 1) {
                com.google.android.gms.internal.play_billing.p.e("BillingClient", "Client is already in the process of connecting to billing service.");
                final n3_2 logger = connection.logger;
                final BillingOutcome connecting = BillingOutcomes.CONNECTING;
                logger.o(BillingLogs.failure(37, 6, connecting));
                this.queryPurchases(connecting);
            }
            else if (connection.state != 3) {
                // Marks the connection as connecting before binding, so a second setup attempt
                // during the bind takes the state-1 branch.
                connection.state = 1;
                com.google.android.gms.internal.play_billing.p.d("BillingClient", "Starting in-app billing setup.");
                connection.serviceConnection = new PlayServiceConnection(connection, this);
                final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Resolves the billing intent to a concrete service. The bind happens only when
                // the first match belongs to "com.android.vending" and has a class name, and any
                // other result takes one of the failure reasons.
                final List<ResolveInfo> queryIntentServices = connection.context.getPackageManager().queryIntentServices(intent, 0);
                int reason;
                if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                    final ServiceInfo serviceInfo = queryIntentServices.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        final String packageName = serviceInfo.packageName;
                        final String name = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && name != null) {
                            final ComponentName component = new ComponentName(packageName, name);
                            final Intent intent2 = new Intent(intent);
                            intent2.setComponent(component);
                            intent2.putExtra("playBillingLibraryVersion", connection.libraryVersion);
                            // Flag 1 is Context.BIND_AUTO_CREATE. On success the block is left
                            // without calling queryPurchases, so any purchase check for this path
                            // has to come through the PlayServiceConnection created above.
                            if (connection.context.bindService(intent2, connection.serviceConnection, 1)) {
                                com.google.android.gms.internal.play_billing.p.d("BillingClient", "Service was bonded successfully.");
                                break setup;
                            }
                            com.google.android.gms.internal.play_billing.p.e("BillingClient", "Connection to Billing service is blocked.");
                            reason = 39;
                        }
                        else {
                            com.google.android.gms.internal.play_billing.p.e("BillingClient", "The device doesn't have valid Play Store.");
                            reason = 40;
                        }
                    }
                    else {
                        reason = 1;
                    }
                }
                else {
                    reason = 41;
                }
                // Any failure to bind resets the state to 0 so that a later setup can try again,
                // and it reports UNAVAILABLE with the specific reason code.
                connection.state = 0;
                com.google.android.gms.internal.play_billing.p.d("BillingClient", "Billing service unavailable on device.");
                final n3_2 logger = connection.logger;
                final BillingOutcome unavailable = BillingOutcomes.UNAVAILABLE;
                logger.o(BillingLogs.failure(reason, 6, unavailable));
                this.queryPurchases(unavailable);
            }
            else {
                com.google.android.gms.internal.play_billing.p.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                final n3_2 logger = connection.logger;
                final BillingOutcome notReady = BillingOutcomes.NOT_READY;
                logger.o(BillingLogs.failure(38, 6, notReady));
                this.queryPurchases(notReady);
            }
        }
        final BroadcastRegistry registry = BroadcastRegistry.getInstance(this);
        final CloseReceiver closeReceiver = this.closeReceiver;
        final IntentFilter intentFilter = new IntentFilter("com.welmerio.webcam.close");
        // Registers the close receiver under the registry's lock. One record is stored both in the
        // per-receiver list and in the list for each action in the filter, and onDestroy must
        // remove it from both.
        synchronized (registry.receivers) {
            final ReceiverRecord record = new ReceiverRecord(closeReceiver, intentFilter);
            ArrayList<ReceiverRecord> list2 = registry.receivers.get(closeReceiver);
            if (list2 == null) {
                list2 = new ArrayList<>(1);
                registry.receivers.put(closeReceiver, list2);
            }
            list2.add(record);
            for (int i = 0; i < intentFilter.countActions(); ++i) {
                final String action = intentFilter.getAction(i);
                ArrayList<ReceiverRecord> list3 = registry.actions.get(action);
                if (list3 == null) {
                    list3 = new ArrayList<>(1);
                    registry.actions.put(action, list3);
                }
                list3.add(record);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Undoes the onCreate registration under the same lock. The receiver's records are marked
        // dead and removed from every action list, and action lists left empty are dropped.
        final BroadcastRegistry registry = BroadcastRegistry.getInstance(this);
        final CloseReceiver closeReceiver = this.closeReceiver;
        synchronized (registry.receivers) {
            final ArrayList<ReceiverRecord> list = registry.receivers.remove(closeReceiver);
            if (list != null) {
                // Walks backwards so that removing entries by index does not skip the next
                // element.
                for (int i = list.size() - 1; i >= 0; --i) {
                    final ReceiverRecord record = list.get(i);
                    record.dead = true;
                    for (int j = 0; j < record.filter.countActions(); ++j) {
                        final String action = record.filter.getAction(j);
                        final ArrayList<ReceiverRecord> list2 = registry.actions.get(action);
                        if (list2 != null) {
                            for (int k = list2.size() - 1; k >= 0; --k) {
                                final ReceiverRecord other = list2.get(k);
                                if (other.receiver == closeReceiver) {
                                    other.dead = true;
                                    list2.remove(k);
                                }
                            }
                            if (list2.size() <= 0) {
                                registry.actions.remove(action);
                            }
                        }
                    }
                }
            }
        }
        // When the service was allowed to outlive onPause, it is stopped here. The
        // running-services list is then polled every 200 ms for at most ten rounds, about two
        // seconds, until LocalService no longer appears.
        if (this.runInBackground) {
            this.stopService(this.serviceIntent);
            final ActivityManager activityManager = (ActivityManager)this.getSystemService("activity");
            // Wait up to ten polls for the service to stop running
            int i = 0;
            boolean running = true;
            while (i < 10 && running) {
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex) {}
                running = false;
                for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (LocalService.class.getName().equals(info.service.getClassName())) {
                        running = true;
                        break;
                    }
                }
                ++i;
            }
        }
        super.onDestroy();
    }

    /**
     * Undoes everything onResume set up, in an order that stops callbacks reaching a paused
     * activity. The service reference is detached and unbound, and the service is stopped unless
     * background running is enabled.
     */
    @Override
    public final void onPause() {
        if (this.connectivityManager != null) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            this.connectivityManager = null;
        }
        this.textureView.setSurfaceTextureListener(null);
        this.textureView.setOnTouchListener(null);
        // Cancels all delayed tasks, including the dimming runnable, the startup runnable and the
        // delayed dialogs posted in onResume.
        this.handler.removeCallbacksAndMessages(null);
        final LocalService localService = this.localService;
        if (localService != null) {
            // Clears the service's back-reference so the service stops calling into this activity,
            // which may be destroyed while the service keeps running.
            localService.uiCallback = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
        if (!this.runInBackground) {
            this.stopService(this.serviceIntent);
        }
        super.onPause();
    }

    /**
     * Only continues when the given setup outcome has response code 0; any other outcome makes
     * this a no-op. The list of owned in-app purchases goes to onPurchasesQueried, either from the
     * async task or directly with the failure result and i_2.p.
     */
    public final void queryPurchases(final BillingOutcome outcome) {
        if (outcome.responseCode == 0) {
            final BillingConnection billingClient = this.billingClient;
            if (!billingClient.isReady()) {
                final n3_2 logger = billingClient.logger;
                final BillingOutcome result = BillingOutcomes.NOT_READY;
                logger.o(BillingLogs.failure(2, 9, result));
                final com.google.android.gms.internal.play_billing.c_2 list = com.google.android.gms.internal.play_billing.e_2.m;
                this.onPurchasesQueried(result, i_2.p);
            }
            else if (TextUtils.isEmpty((CharSequence)"inapp")) {
                com.google.android.gms.internal.play_billing.p.e("BillingClient", "Please provide a valid product type.");
                final n3_2 logger = billingClient.logger;
                final BillingOutcome result = BillingOutcomes.INVALID_PRODUCT_TYPE;
                logger.o(BillingLogs.failure(50, 9, result));
                final com.google.android.gms.internal.play_billing.c_2 list2 = com.google.android.gms.internal.play_billing.e_2.m;
                this.onPurchasesQueried(result, i_2.p);
            }
            else if (billingClient.runAsync(new BillingTask(billingClient, "inapp", this, 2), 30000L, new j_2(billingClient, this, 7), billingClient.getUiHandler()) == null) {
                final BillingOutcome result = billingClient.connectionResult();
                billingClient.logger.o(BillingLogs.failure(25, 9, result));
                final com.google.android.gms.internal.play_billing.c_2 list3 = com.google.android.gms.internal.play_billing.e_2.m;
                this.onPurchasesQueried(result, i_2.p);
            }
        }
    }

    /**
     * Handles the result of a purchase flow. On success each "webcam.pro" purchase that is not
     * pending is acknowledged; pro is not granted here directly. Other response codes either
     * unlock, hide the pro button, or are recorded as "M1094-<code>", for example "M1094-5".
     */
    public final void onPurchaseUpdate(final BillingOutcome result, final List list) {
        final int code = result.responseCode;
        if (code == 0 && list != null) {
            for (final Purchase purchase : (List<Purchase>) list) {
                final Iterator iterator2 = purchase.a().iterator();
                while (iterator2.hasNext()) {
                    if (iterator2.next().equals("webcam.pro")) {
                        final JSONObject json = purchase.c;
                        int state;
                        // A "purchaseState" of 4 is mapped to 2, which onPurchasesQueried shows as
                        // pending. Any other value, including a missing one (default 1), counts as
                        // purchased.
                        if (json.optInt("purchaseState", 1) != 4) {
                            state = 1;
                        }
                        else {
                            state = 2;
                        }
                        if (state == 1) {
                            // Reads the "token" field and falls back to "purchaseToken" when it is
                            // absent.
                            final String optString = json.optString("token", json.optString("purchaseToken"));
                            if (optString == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            final BillingConnection billingClient = this.billingClient;
                            final AckParams ack = new AckParams(null);
                            ack.purchaseToken = optString;
                            billingClient.acknowledge(ack, this);
                        }
                    }
                }
            }
        }
        else if (code != 1) {
            if (code == 7) {
                // Code 7 takes the same path as unlockPro, but shows dialog mode 3 instead of 8.
                this.prefs.edit().putBoolean("prefPro", true).apply();
                MainActivity.isPro = true;
                MainActivity.isTrial = false;
                this.runOnUiThread(new ShowCameraDialog(this, 3));
                return;
            }
            if (code != 3 && code != 2 && code != 4) {
                if (code != 6) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("M1094-");
                    sb.append(result.responseCode);
                    CrashReporter.getInstance().recordException(new Exception(sb.toString()));
                    return;
                }
            }
            // Codes 2, 3, 4 and 6 end up here and hide the pro button without recording an error.
            this.proButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the owned-purchases query. Any "webcam.pro" entry either grants pro, acknowledging
     * it if needed, or marks the purchase as pending. The combined result is reduced to one status
     * string, "pro", "free", "missing" or "cancel", which is sent to firebaseAnalytics.a and saved
     * in "prefLic".
     */
    public final void onPurchasesQueried(final BillingOutcome result, final List list) {
        final int code = result.responseCode;
        if (code == 0) {
            boolean noProPurchase = true;
            for (final Purchase purchase : (List<Purchase>) list) {
                for (final String product : (ArrayList<String>) purchase.a()) {
                    if (!product.equals("webcam.pro")) {
                        continue;
                    }
                    final JSONObject json = purchase.c;
                    if ((json.optInt("purchaseState", 1) != 4 ? 1 : 2) == 1) {
                        this.prefs.edit().putBoolean("prefPro", true).apply();
                        MainActivity.isPro = true;
                        MainActivity.isTrial = false;
                        this.runOnUiThread(new ShowCameraDialog(this, 2));
                        // A missing "acknowledged" field defaults to true, so only purchases that
                        // explicitly say false are acknowledged again.
                        if (!json.optBoolean("acknowledged", true)) {
                            final String optString = json.optString("token", json.optString("purchaseToken"));
                            if (optString == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            final AckParams ack = new AckParams(null);
                            ack.purchaseToken = optString;
                            this.billingClient.acknowledge(ack, this);
                        }
                    }
                    else if ((json.optInt("purchaseState", 1) != 4 ? 1 : 2) == 2) {
                        // A pending purchase disables the buy button and shows the pending text
                        // until a later query finds it completed.
                        this.findViewById(R.id.purchaseButton).setEnabled(false);
                        this.purchaseStatusText.setText(R.string.pro_purchase_pending);
                    }
                    else {
                        CrashReporter.getInstance().recordException(new Exception("M1067"));
                    }
                    // Any "webcam.pro" entry, purchased or pending, counts as found, so a pending
                    // purchase yields status "pro" here.
                    noProPurchase = false;
                }
            }
            String status;
            if (noProPurchase) {
                // Pro was recorded locally but the store no longer lists it. Each such query
                // increments "prefCancels", and "prefPro" itself stays set. For example, a stored
                // count of 10 becomes 11 and the status turns from "missing" to "cancel". Queries
                // that find the product, or users who never had pro, reset the counter to 0.
                if (this.prefs.getBoolean("prefPro", false)) {
                    final int cancels = this.prefs.getInt("prefCancels", 0) + 1;
                    this.prefs.edit().putInt("prefCancels", cancels).apply();
                    if (cancels > 10) {
                        status = "cancel";
                    }
                    else {
                        status = "missing";
                    }
                }
                else {
                    this.prefs.edit().putInt("prefCancels", 0).apply();
                    // Only the "free" case makes the pro button visible again.
                    this.proButton.setVisibility(View.VISIBLE);
                    status = "free";
                }
            }
            else {
                this.prefs.edit().putInt("prefCancels", 0).apply();
                status = "pro";
            }
            final Bundle bundle = new Bundle();
            bundle.putString("status", status);
            this.firebaseAnalytics.a(bundle, "lic");
            this.firebaseAnalytics.a(new Bundle(), "ls");
            this.firebaseAnalytics.a(new Bundle(), "ls-".concat(status));
            // "licCh" is sent only when the status differs from the stored "prefLic". The first
            // query ever always differs from the empty default.
            if (!this.prefs.getString("prefLic", "").equals(status)) {
                this.prefs.edit().putString("prefLic", status).apply();
                final Bundle changed = new Bundle();
                changed.putString("status", status);
                this.firebaseAnalytics.a(changed, "licCh");
            }
        }
        else if (code != -1) {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append("M1122-");
            sb2.append(result.responseCode);
            CrashReporter.getInstance().recordException(new Exception(sb2.toString()));
        }
    }

    /**
     * Returns true when both audio and camera are denied, or when any other required permission is
     * denied. RECORD_AUDIO is skipped in the loop, so a denied microphone alone returns false. For
     * example, camera granted and audio denied gives false, and onResume then shows the
     * blocked-mic icon with a retry listener.
     */
    public final boolean hasMissingPermissions() {
        if (PermissionCompat.checkPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED && PermissionCompat.checkPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        for (final String s : MainActivity.requiredPermissions) {
            // FOREGROUND_SERVICE is checked only on API 28 and above.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || !s.equals("android.permission.FOREGROUND_SERVICE")) && !s.equals("android.permission.RECORD_AUDIO") && PermissionCompat.checkPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any applicable permission should show a rationale. Below API 23 it
     * always returns false, and POST_NOTIFICATIONS is skipped on versions that lack it.
     */
    public final boolean shouldShowPermissionRationale() {
        for (final String s : MainActivity.requiredPermissions) {
            final int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.P || !s.equals("android.permission.FOREGROUND_SERVICE")) {
                if (((!SdkVersions.supportsPostNotifications() && TextUtils.equals("android.permission.POST_NOTIFICATIONS", s)) || sdk < Build.VERSION_CODES.M) ? false : RationaleCompat.shouldShowRationale(this, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Safe to call from any thread because the message task is posted to the UI thread.
     */
    public final void showMessage(final String message, final int mode) {
        this.runOnUiThread(new ShowMessageTask(this, message, mode));
    }

    /**
     * Scans the network interfaces for a non-loopback address whose text mentions a Wi-Fi, wired
     * or USB-tethering interface name. For example, an IPv6 address printed as "/fe80::1%wlan0"
     * matches. If one is found the no-server layout is shown and the no-Wi-Fi text hidden; if not,
     * the reverse.
     */
    public final void updateNetworkStatus() {
        final LinearLayout linearLayout = this.findViewById(R.id.textStatusNoServer);
        final TextView textView = this.findViewById(R.id.textStatusNoWiFi);
        boolean found = false;
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            search:
            while (networkInterfaces.hasMoreElements()) {
                final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    // Address strings may carry the interface name as scope id
                    if (!inetAddress.isLoopbackAddress() && (inetAddress.toString().contains("wlan") || inetAddress.toString().contains("en") || inetAddress.toString().contains("rndis"))) {
                        found = true;
                        break search;
                    }
                }
            }
        }
        catch (Exception ex) {}
        if (!found) {
            linearLayout.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
        else {
            linearLayout.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the camera before pointing the service at the current texture view, then reopens it
     * and starts the preview so that the new view receives frames. The pro button is hidden only
     * for a paid, non-trial licence, and MainRunnable mode 2 runs one second later.
     */
    public final void restartService() {
        final LocalService localService = this.localService;
        if (localService != null) {
            final AutoFitTextureView view = this.textureView;
            localService.closeCamera();
            localService.previewView = view;
            localService.openCamera();
            localService.startPreview();
        }
        this.proButton.setVisibility(MainActivity.isPro && !MainActivity.isTrial ? View.GONE : View.VISIBLE);
        this.handler.postDelayed(new MainRunnable(this, 2), 1000L);
    }

    /**
     * Each call restores the window brightness to -1, which follows the system setting, and
     * restarts the 10,000 ms (10 s) countdown after which dimRunnable runs. With dimScreen off,
     * the countdown is only cancelled.
     */
    public final void applyScreenDimming() {
        this.handler.removeCallbacks(this.dimRunnable);
        final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        // Writes the attributes back only when they changed, to avoid an extra window layout pass.
        if (attributes.screenBrightness != -1.0f) {
            attributes.screenBrightness = -1.0f;
            this.getWindow().setAttributes(attributes);
        }
        if (this.dimScreen) {
            this.handler.postDelayed(this.dimRunnable, 10000L);
        }
    }

    @Override
    public final void onBackPressed() {
        final LinearLayout linearLayout = this.findViewById(R.id.proLayout);
        // While the pro panel is open, Back only closes it instead of leaving the activity.
        if (linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1) {
            int i = 0;
            int granted = grantResults.length;
            // Needs one result per required permission, all granted. Fewer results, for example an
            // empty array from a dismissed dialog, or any denial, makes the permission explanation
            // visible.
            if (granted == MainActivity.requiredPermissions.length) {
                while (i < granted) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = 0;
                        break;
                    }
                    ++i;
                }
                if (granted != 0) {
                    return;
                }
            }
            this.permissionLayout.setVisibility(View.VISIBLE);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainActivity.isPro = this.prefs.getBoolean("prefPro", false);
        try {
            isBetaBuild = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.contains("b");
        }
        catch (PackageManager.NameNotFoundException e) {}
        this.dimScreen = this.prefs.getBoolean("prefDimScreen", false);
        this.runInBackground = this.prefs.getBoolean("prefRunOnBG", true);
        // The "prefOrientation" value "2" selects reverse portrait, "1" user portrait, and
        // anything else, including the default "0", user landscape.
        final String string = this.prefs.getString("prefOrientation", "0");
        int requestedOrientation;
        if (string.equals("2")) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        else if (string.equals("1")) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        }
        else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        }
        this.setRequestedOrientation(requestedOrientation);
        if (MainActivity.isPro) {
            this.proButton.setVisibility(View.GONE);
        }
        else {
            // The trial button stays visible until a trial start time has been stored.
            this.trialButton.setVisibility(this.prefs.contains("prefTrial") ? View.GONE : View.VISIBLE);
            // With no stored start time the default 0 makes elapsed the full current epoch time,
            // far beyond the window, so no trial applies. The elapsed > 0 test also rejects a
            // start time in the future. Example: a trial started two hours ago gives 7,200,000,
            // which is inside the window, so pro features are enabled and the camera is restarted.
            final long elapsed = Calendar.getInstance().getTimeInMillis() - this.prefs.getLong("prefTrial", 0L);
            // Trial lasts 30 hours from the moment it was started
            if (elapsed > 0L && elapsed < 108000000L) {
                MainActivity.isPro = true;
                MainActivity.isTrial = true;
                this.restartService();
            }
        }
        // A missing camera or other essential permission hides the preview, video and status areas
        // and shows only the permission layout.
        final boolean hasMissingPermissions = this.hasMissingPermissions();
        if (hasMissingPermissions) {
            this.permissionLayout.setVisibility(View.VISIBLE);
            this.textureView.setVisibility(View.GONE);
            this.videoLayout.setVisibility(View.GONE);
            this.statusLayout.setVisibility(View.GONE);
        }
        else {
            if (PermissionCompat.checkPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                // micState 1 is the value stored when audio was denied. Once audio is granted it
                // becomes 2, which makes the mic button show the "on" icon.
                if (LocalService.micState == 1) {
                    LocalService.micState = 2;
                }
                this.micButton.setImageResource(LocalService.micState == 2 ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
                this.micButton.setOnClickListener(this);
                final ImageView micButton = this.micButton;
                int visibility;
                // The mic toggle is shown only for pro users, trial included.
                if (MainActivity.isPro) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.GONE;
                }
                micButton.setVisibility(visibility);
            }
            else {
                LocalService.micState = 1;
                this.micButton.setImageResource(R.drawable.ic_mic_blocked);
                // While audio is denied, tapping the mic runs the permission retry listener
                // instead of toggling.
                this.micButton.setOnClickListener(new PermissionRetryListener(this, 0));
            }
            if (PermissionCompat.checkPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                this.cameraSwitchButton.setImageResource(R.drawable.ic_switch_camera);
                this.cameraSwitchButton.setOnClickListener(this);
                this.permissionLayout.setVisibility(View.GONE);
                this.textureView.setVisibility(View.VISIBLE);
            }
            else {
                this.cameraSwitchButton.setImageResource(R.drawable.ic_camera_blocked);
                this.cameraSwitchButton.setOnClickListener(new PermissionRetryListener(this, 1));
                this.cameraSwitchButton.setEnabled(true);
                this.permissionLayout.setVisibility(View.VISIBLE);
                this.textureView.setVisibility(View.GONE);
                this.videoLayout.setVisibility(View.GONE);
                this.statusLayout.setVisibility(View.GONE);
            }
            final TextView textView = this.findViewById(R.id.textEnableUSB);
            // With USB debugging on, the plain connect text is shown. Otherwise the part of the
            // enable text after index 33 becomes a clickable help span, and only when the text is
            // longer than 33 characters, so a shorter translation still displays.
            if (Settings.Secure.getInt(this.getContentResolver(), "adb_enabled", 0) == 1) {
                textView.setText(R.string.status_connect_usb);
            }
            else {
                final SpannableString text = new SpannableString(this.getResources().getString(R.string.status_enable_usb));
                final UsbHelpSpan what = new UsbHelpSpan(this);
                if(text.length() > 33){
                    text.setSpan(what, 33, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(text);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            this.videoLayout.setVisibility(View.VISIBLE);
            this.statusLayout.setVisibility(View.VISIBLE);
            // Listens for cellular or Wi-Fi networks. onPause unregisters the same callback
            // instance.
            final NetworkRequest build = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            this.connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
            if (this.connectivityManager != null) {
                this.connectivityManager.registerNetworkCallback(build, this.networkCallback);
            }
            // Both network warnings start hidden; later network callbacks decide which one
            // appears.
            this.findViewById(R.id.textStatusNoServer).setVisibility(View.GONE);
            this.findViewById(R.id.textStatusNoWiFi).setVisibility(View.GONE);
            // The one-time "first_waiting" event is sent only until the flag is stored.
            if (!this.prefs.getBoolean("first_waiting", false)) {
                this.firebaseAnalytics.a(null, "first_waiting");
                this.prefs.edit().putBoolean("first_waiting", true).apply();
            }
            // Schedules dialog mode 5 after 400 ms and mode 4 after 5 s, restarts the dimming
            // countdown, and runs startupRunnable after 2 s. onPause cancels any of these that
            // have not yet run.
            this.handler.postDelayed(new ShowCameraDialog(this, 4), 5000L);
            this.applyScreenDimming();
            this.handler.postDelayed(new ShowCameraDialog(this, 5), 400L);
            this.textureView.setOnTouchListener(this.touchListener);
            this.handler.postDelayed(this.startupRunnable, 2000L);
        }
    }
}
