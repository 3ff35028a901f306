/*
 * Acts as the process-wide hub of an in-app session recorder, reached through a lazily created
 * singleton and through static entry points that host code calls at activity, view, surface, GL,
 * intent and analytics events. initialize loads a bundled session asset into the static options
 * and gathers system services. startSession then registers metric collectors, a shared Timer, a
 * screenshot handler thread, an optional log monitor and a device-info upload. Callbacks turn
 * touches, keys, screen changes, intents, network changes and lifecycle moves into Event objects
 * on the one EventQueue. Frame capture shares the pixel buffer, frame size and the
 * capturing/screenshotBusy flags, which throttle reads to one at a time and one per screenshot
 * interval.
 */
package com.lanviza.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanviza.BatteryCallback;
import com.lanviza.BatteryReceiver;
import com.lanviza.Constants;
import com.lanviza.DeviceInfo;
import com.lanviza.Event;
import com.lanviza.ScreenshotSurfaceHolder;
import com.lanviza.KeyValuePair;
import com.lanviza.SessionConfig;
import com.lanviza.ShakeListener;
import com.lanviza.ShakeSensorListener;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.capture.CanvasSink;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.capture.CrashReport;
import com.lanviza.capture.ViewAlphaRestorer;
import com.lanviza.capture.ViewHelper;
import com.lanviza.core.EventQueue;
import com.lanviza.notice.ExpireAction;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ResponseCallback;
import com.lanviza.util.BitmapChecker;
import com.lanviza.util.ViewNode;
import com.lanviza.util.FrameComparator;
import com.lanviza.integrations.AnalyticsModule;
import com.lanviza.integrations.MixpanelModule;
import com.lanviza.integrations.NewrelicModule;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogListener;
import com.lanviza.logs.LogMonitor;
import com.lanviza.logs.LogcatReader;
import com.lanviza.metrics.CollectorScheduler;
import com.lanviza.metrics.DataTracker;
import com.lanviza.metrics.LocationCollector;
import com.lanviza.metrics.MemoryCollector;
import com.lanviza.metrics.MemoryTracker;
import com.lanviza.metrics.PackageTracker;
import com.lanviza.metrics.PhoneStateCollector;
import com.lanviza.metrics.ScreenTracker;
import com.lanviza.metrics.TrafficCollector;
import com.lanviza.metrics.WifiCollector;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.SessionOptions;
import com.lanviza.overlay.FrontCameraOverlay;
import com.lanviza.stats.FrameStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap {
    /**
     * Static, so the static hooks read it without the instance. It is null until
     * reloadSessionAsset parses the asset, which is why several paths test it first.
     */
    static SessionOptions options;
    private static final long FLUSH_INTERVAL_MS = 2000L;
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    private static final String PREFERENCES_NAME = "lanviza.preferences";
    private static final String KEY_TAG = "tag";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_TEXT = "text";
    private static final long SCREENSHOT_INTERVAL_MS = 2000L;
    private static final long TIMEOUT_MS = 3500L;
    private static final String LIBC_NAME = "libc";
    private static final String DALVIK_NAME = "dalvikvm";
    private static final String MEMMALLOC_NAME = "memmalloc";
    private static final String NATIVE_CRYPTO_NAME = "NativeCrypto";
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    private static final String CORRELATION_ID_TAG = "lanviza-correlation-id";
    private static final String CORRELATION_TAG = "lanviza-correlation";
    private static final String NETWORK_THREAD_NAME = "lanviza-network-thread";
    /**
     * Set when startSession first runs; openFeedback measures session duration from it.
     */
    static long startTime;
    private static final boolean DEBUG = false;
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile Bootstrap instance = null;
    /**
     * Public, static and created eagerly, so capture hooks can ask whether a session is active
     * before any instance exists.
     */
    public static SessionInfo APP_STATE_PROVIDER = new BootstrapSessionProvider();
    private static Object instanceLock = new Object();
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private long lastEventTime;
    private JSONObject deviceData;
    String installerPackage;
    private long lastTouchTime;
    private long lastFrameTime;
    /**
     * Never assigned in the shown code, so it stays null.
     */
    private PeriodicRefreshTask sessionListener;
    private List pendingEvents;
    private WeakReference contextRef;
    private long lastUploadTime;
    ApiClient restClient;
    private Handler screenshotHandler;
    SessionConfig sessionAsset;
    private boolean recordingPaused;
    CrashReport failedUpload;
    private SharedPreferences prefs;
    ScreenshotTask frameTask;
    private String mainActivityName;
    KeyValuePair session = null;
    EventQueue eventQueue = new EventQueue();
    /**
     * Weak, so holding the resumed activity does not keep it alive once it is destroyed. Pause
     * sets it to null, and the stop handlers read that null to mean no activity is in front.
     */
    WeakReference currentActivity = null;
    FrameComparator frameComparator = null;
    LogMonitor logMonitor = null;
    String filesDir = null;
    int testerId = 0;
    int appId = 0;
    int buildId = 0;
    String appToken = null;
    String serverEndpoint = null;
    private boolean initialized = false;
    private ActivityManager activityManager = null;
    AccountManager accountManager = null;
    private PackageManager packageManager = null;
    private TelephonyManager telephonyManager = null;
    private ShakeSensorListener shakeSensorListener = new ShakeSensorListener();
    String currentScreenName = "";
    private String lastScreenName = "";
    /**
     * Incremented after each front-camera upload, giving the server a per-process sequence that
     * starts at 0.
     */
    int cameraCaptureSeq = 0;
    int eventSeq = 0;
    long lastScreenshotTime = 0L;
    /**
     * Blocks a new capture while set; clearScreenshotBusy and resetScreenshotState clear it.
     */
    boolean screenshotBusy = false;
    /**
     * Set for the length of one GL pixel read so that a re-entrant or concurrent frame callback
     * skips capture instead of reading into the same buffer.
     */
    boolean capturing = false;
    int frameCount = 0;
    int frameWidth = 0;
    int frameHeight = 0;
    /**
     * Always wraps the current pixels array, so glReadPixels into this buffer fills pixels
     * directly; the two are replaced together whenever the frame size changes.
     */
    private IntBuffer pixelBuffer = null;
    int[] pixels = null;
    ExpireAction expireAction = null;
    /**
     * Weak keys map each Context to its battery receiver, so a context gets at most one receiver
     * and entries vanish with the context.
     */
    private WeakHashMap batteryReceivers = new WeakHashMap<>();
    /**
     * Maps an original SurfaceHolder to its ScreenshotSurfaceHolder wrapper. Weak keys let entries
     * drop once a holder is no longer referenced.
     */
    private WeakHashMap surfaceHolders = new WeakHashMap<>();
    CollectorScheduler hookManager;
    /**
     * Guard that keeps startSession to one run per process.
     */
    private boolean hooksInstalled;
    /**
     * Starts true, so the first loss of network emits exactly one "unavailable" event.
     */
    boolean dataNetworkAvailable;
    private FrontCameraOverlay frontCameraOverlay;
    AlertDialog feedbackDialog;
    DialogInterface.OnClickListener positiveClickListener;
    DialogInterface.OnClickListener negativeClickListener;
    DialogInterface.OnCancelListener cancelListener;
    private ShakeListener shakeListener;
    /**
     * Starts true, so the first resumed activity counts as a return to the foreground and sends
     * lifecycle event 5.
     */
    boolean appInBackground;
    ResponseCallback uploadCallback;
    MemoryTracker memoryCollector;
    TrafficCollector networkHook;
    private LocationCollector locationHook;
    private SessionLimitTask sessionTimeout;
    /**
     * Keyed weakly by WebView; holds the URL that LDWBU extracted from that view's loaded data.
     */
    WeakHashMap webViewUrls;
    /**
     * Weak reference to the view that oCIV registered; oTE reports touches only inside its root.
     */
    private WeakReference touchRootRef;
    FrameStats performanceStats;
    private WeakHashMap renderers;
    /**
     * Accumulates milliseconds spent reading and converting GL pixels; resetTimings zeroes the
     * counters.
     */
    GlTimings glTimings;
    private Runnable screenshotTask;
    ViewNode pendingScreenshot;
    Bitmap lastScreenshot;
    List viewRegions;
    Runnable screenshotUploadTask;
    Set knownViews;
    String correlationId;
    boolean correlationSent;
    private LogListener logcatCallback;
    private BatteryCallback batteryCallback;
    private AnalyticsModule analyticsModule;
    private MixpanelModule mixpanelModule;
    private NewrelicModule newrelicModule;

    /**
     * Private; getInstance is the only way to create it. Listener objects get this reference so
     * their callbacks reach the singleton's state. The eventQueue field initializer runs before
     * this body, so the three integration modules built at the end receive the non-null queue.
     */
    private Bootstrap() {
        Collections.synchronizedList(new ArrayList<>());
        hookManager = new CollectorScheduler();
        hooksInstalled = false;
        dataNetworkAvailable = true;
        frontCameraOverlay = null;
        feedbackDialog = null;
        positiveClickListener = new FeedbackConfirmListener(this);
        negativeClickListener = new DialogDismissListener(this);
        cancelListener = new DialogCancelListener(this);
        shakeListener = new FeedbackDialogPrompter(this);
        appInBackground = true;
        uploadCallback = new SessionResponseHandler(this);
        memoryCollector = null;
        locationHook = null;
        sessionTimeout = new SessionLimitTask(this);
        webViewUrls = new WeakHashMap<>(2);
        touchRootRef = null;
        performanceStats = new FrameStats();
        renderers = new WeakHashMap<>();
        glTimings = new GlTimings();
        screenshotTask = new ScreenshotCaptureTask(this);
        pendingScreenshot = null;
        lastScreenshot = null;
        viewRegions = null;
        screenshotUploadTask = new com.lanviza.internal.ScreenshotTask(this);
        new PeriodicRefreshTask(this);
        knownViews = new HashSet<>(8);
        correlationId = null;
        correlationSent = false;
        logcatCallback = new com.lanviza.internal.LogListener(this);
        batteryCallback = new EventForwarder(this);
        logVerbose("Constructing SDK instance, version=20160301-1ce8ffa9");
        analyticsModule = new AnalyticsModule(eventQueue);
        mixpanelModule = new MixpanelModule(eventQueue);
        newrelicModule = new NewrelicModule(eventQueue);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /**
     * Picks the reader by whether /dev/log/main exists: a LogFileReader when it does, otherwise a
     * LogcatReader. Both deliver lines to logcatCallback. Only runs when options enable logcat, so
     * options must already be loaded.
     */
    private void startLogMonitor() {
        if (options.isLogcatEnabled()) {
            logVerbose("Session settings requested we'd record logcat");
            if (new File("/dev/log/main").exists()) {
                logVerbose("using LogFileReader");
                logMonitor = new LogFileReader(logcatCallback);
            } else {
                logVerbose("using LogcatReader");
                logMonitor = new LogcatReader(logcatCallback);
            }
            logMonitor.start();
        }
    }

    public JSONObject getDeviceData() {
        return deviceData;
    }

    private void startSession() {
        // hooksInstalled makes startSession run only once per process, even though every activity
        // create and resume calls it. Without options, after a failed initialize, it does nothing.
        if (!hooksInstalled && options != null) {
            hooksInstalled = true;
            // Taken before any timer starts, so the session duration passed to feedback includes
            // the whole collector setup.
            startTime = System.currentTimeMillis();
            logVerbose("Installing hooks");
            // Each optional collector is created only when its option is set, and all go into
            // hookManager, which the timer later runs once a second.
            if (options.isCpuEnabled()) {
                DataTracker cpuCollector = new DataTracker(eventQueue);
                hookManager.register(cpuCollector);
            }
            if (options.isMemoryEnabled()) {
                memoryCollector = new MemoryTracker(eventQueue);
                hookManager.register(memoryCollector);
            }
            if (options.isMemoryEnabled()) {
                MemoryCollector processCollector = new MemoryCollector(eventQueue, activityManager);
                hookManager.register(processCollector);
            }
            PackageTracker packageCollector = new PackageTracker(eventQueue, activityManager, packageManager);
            hookManager.register(packageCollector);
            if (options.isPhoneSignalEnabled()) {
                PhoneStateCollector phoneSignalCollector = new PhoneStateCollector(eventQueue, telephonyManager);
                hookManager.register(phoneSignalCollector);
            }
            // This collector is registered whatever the phone-signal option says. When that option
            // is on, two PhoneStateCollector instances end up in hookManager.
            PhoneStateCollector phoneStateCollector = new PhoneStateCollector(eventQueue, telephonyManager);
            hookManager.register(phoneStateCollector);
            if (options.isGpsEnabled()) {
                locationHook = new LocationCollector(eventQueue, locationManager);
                hookManager.register(locationHook);
            }
            if (options.isWifiEnabled()) {
                WifiCollector wifiCollector = new WifiCollector(eventQueue, NetworkUtils.getWifiManager());
                hookManager.register(wifiCollector);
            }
            if (options.isScreenTrackingEnabled()) {
                ScreenTracker appStateCollector = new ScreenTracker(eventQueue, APP_STATE_PROVIDER);
                hookManager.register(appStateCollector);
            }
            // networkHook keeps a reference to the traffic collector besides its registration.
            hookManager.register(networkHook = new TrafficCollector(eventQueue));
            options.isVideoFrontCamera();
            // All tasks below share this single Timer thread, so a slow task delays the rest.
            // Intervals are 1 s for expiration checks, hooks and frame stats, 250 ms for frame
            // processing and 60 s for the heartbeat, with a single task after 5 s.
            Timer timer = new Timer("lanviza-recorder");
            timer.schedule(new ExpirationDialogTask(this, (byte) 0), 0L, 1000L);
            frameTask = new ScreenshotTask(eventQueue, options, APP_STATE_PROVIDER, new NoOpListener(this));
            timer.schedule(frameTask, 0L, 250L);
            timer.schedule(hookManager, 0L, 1000L);
            timer.schedule(new FrameStatsTask(this), 0L, 1000L);
            timer.schedule(new HeartbeatTask(this), 0L, 60000L);
            timer.schedule(new StartupTimerTask(this), 5000L);
            // A cap of -1 means no limit. Any other value fires sessionTimeout once after that
            // many milliseconds; for example 600000 fires after ten minutes.
            if (options.getSessionLengthCap() != -1L) {
                timer.schedule(sessionTimeout, options.getSessionLengthCap());
            }
            // A dedicated looper, so that GL frame callbacks post pixel processing
            // (screenshotTask) here instead of doing it on the render thread.
            HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", 1);
            thread.start();
            screenshotHandler = new Handler(thread.getLooper());
            if (options.isLogcatEnabled()) {
                logVerbose("Session settings requested we'd record logcat");
                if (new File("/dev/log/main").exists()) {
                    logVerbose("using LogFileReader");
                    logMonitor = new LogFileReader(logcatCallback);
                } else {
                    logVerbose("using LogcatReader");
                    logMonitor = new LogcatReader(logcatCallback);
                }
                logMonitor.start();
            }
            // The device-info upload runs on its own handler thread, so network work stays off
            // both the caller's thread and the Timer thread.
            HandlerThread networkThread = new HandlerThread(NETWORK_THREAD_NAME, 1);
            networkThread.start();
            new Handler(networkThread.getLooper()).post(new DeviceInfoUploadTask(this));
        }
    }

    public SessionConfig getSessionAsset() {
        return sessionAsset;
    }

    public KeyValuePair getSession() {
        return session;
    }

    /**
     * Idempotent: the flag is set before any work, so a failure part-way through still counts as
     * done and is never retried. If the asset is missing or invalid, reloadSessionAsset throws,
     * the outer catch logs it, and options may stay null. startSession then does nothing.
     */
    public void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            try {
                // The application context is used for preferences, so they outlive the activity or
                // service that triggered initialization.
                prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                reloadSessionAsset(context);
                deviceData = collectDeviceData(context);
                packageManager = context.getPackageManager();
                activityManager = (ActivityManager) context.getSystemService("activity");
                accountManager = (AccountManager) context.getSystemService("account");
                telephonyManager = (TelephonyManager) context.getSystemService("phone");
                WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                NetworkUtils.init((ConnectivityManager) context.getSystemService("connectivity"), wifiManager);
                locationManager = (LocationManager) context.getSystemService("location");
                sensorManager = (SensorManager) context.getSystemService("sensor");
                shakeSensorListener.setListener(shakeListener);
                // Relies on reloadSessionAsset having set options above. The listener is attached
                // beforehand so that shakes already reach shakeListener when the sensor starts
                // delivering.
                if (options.isShakeForFeedback()) {
                    sensorManager.registerListener(shakeSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (context.getFilesDir() != null) {
                    filesDir = context.getFilesDir().getAbsolutePath();
                    logVerbose("Crashes and temporary data will be stored at " + filesDir);
                }
                // Without a files directory, nothing is set on the queue for storage.
                if (filesDir != null) {
                    eventQueue.setOfflineDir(new File(filesDir));
                }
                // The installer lookup can throw on some systems; the empty catch leaves
                // installerPackage null instead of aborting initialization.
                try {
                    installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                } catch (Throwable e) {}
            } catch (Exception e) {
                logError("Failed to initialize", e);
            }
            // Lifecycle callbacks are registered only when initialize receives an Activity;
            // onServiceCreate passes the application context, so that path installs none.
            // Build.VERSION.SDK_INT 14 is where Application.registerActivityLifecycleCallbacks
            // first exists.
            if (context instanceof Activity) {
                try {
                    if (Build.VERSION.SDK_INT >= 14) {
                        ((Activity) context).getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
                    }
                } catch (Exception e) {
                    logError("Exception caught and ignored", e);
                }
            }
        }
    }

    /**
     * Only the first line of the asset is read, so the JSON must sit on a single line. The current
     * serverEndpoint is passed to SessionConfig before being overwritten. After parsing, the
     * identifiers, secret and endpoint are copied into fields, and the options string becomes the
     * static options.
     */
    public void reloadSessionAsset(Context context) throws IOException, JSONException {
        String previousEndpoint = serverEndpoint;
        InputStream stream = context.getAssets().open("lanviza_session.json");
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String json = reader.readLine();
        reader.close();
        this.sessionAsset = new SessionConfig(context, json, previousEndpoint);
        appId = this.sessionAsset.getProjectId();
        buildId = this.sessionAsset.getBuildId();
        testerId = SessionConfig.getTesterId();
        appToken = this.sessionAsset.getSecret();
        serverEndpoint = this.sessionAsset.getServerEndpoint();
        loadOptions(this.sessionAsset.getOptions());
        logVerbose("Initializing LanviZa with testerId " + SessionConfig.getTesterId() + " and server endpoint " + this.sessionAsset.getServerEndpoint());
        logVerbose("Loaded with options: " + options.toString());
        if (!options.isVideoEnabled()) {
            logVerbose("As requested by developer, not recording video at all");
        }
    }

    /**
     * Splits the comma-separated option list, so "a,b" yields the two tokens "a" and "b". The
     * parsed options also become the queue's listener, which ties the EventQueue to the current
     * options object.
     */
    protected final void loadOptions(String optionsString) {
        options = new OptionsParser().parseOptions(optionsString.split(","));
        eventQueue.setListener(options);
    }

    public SessionOptions getOptions() {
        return options;
    }

    /**
     * Returns null both when no activity is current and when the referenced activity has been
     * collected.
     */
    final Activity getCurrentActivity() {
        WeakReference activityRef = currentActivity;
        return activityRef != null ? (Activity) activityRef.get() : null;
    }

    public ApiClient getRestClient() {
        return restClient;
    }

    /**
     * containsKey prevents a second receiver on the same context. The BATTERY_CHANGED broadcast is
     * sticky, so registration also delivers the latest state at once.
     */
    private void registerBatteryReceiver(Context context) {
        if (options.isBatteryEnabled() && !batteryReceivers.containsKey(context)) {
            IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            BatteryReceiver receiver = new BatteryReceiver();
            receiver.setCallback(batteryCallback);
            context.registerReceiver(receiver, filter);
            batteryReceivers.put(context, receiver);
            logVerbose("Registered battery receiver " + receiver + " on " + context);
        }
    }

    /**
     * Removes before unregistering, so a second call for the same context finds nothing and does
     * not unregister twice.
     */
    private void unregisterBatteryReceiver(Context context) {
        if (options.isBatteryEnabled()) {
            BroadcastReceiver receiver = (BroadcastReceiver) batteryReceivers.remove(context);
            if (receiver != null) {
                logVerbose("Unregistering battery receiver " + receiver + " from context " + context);
                context.unregisterReceiver(receiver);
            }
        }
    }

    private void registerShakeSensor() {
        sensorManager.registerListener(shakeSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static void handleActivityStarted() {}

    /**
     * SDK-owned activities are skipped by filterLanviZaActivity. initialize and startSession are
     * both idempotent, so calling them on every create is cheap after the first.
     */
    private void handleActivityCreated(Activity activity) {
        if (filterLanviZaActivity(activity) != null) {
            initialize(activity);
            startSession();
        }
    }

    /**
     * Runs initialize and startSession first, because everything after relies on options and the
     * collectors. reportScreenChange sends an event only when the class name differs from the last
     * one reported.
     */
    private void handleActivityResumed(Activity activity) {
        if (filterLanviZaActivity(activity) != null) {
            initialize(activity);
            startSession();
            currentScreenName = activity.getClass().getName();
            reportScreenChange();
            currentActivity = new WeakReference<>(activity);
            // Only a real return from background resumes collectors. appInBackground stays false
            // while the user moves between activities, so those moves send no event 5.
            if (appInBackground && options != null && !options.isRecordOnBackground()) {
                if (eventQueue != null) {
                    sendLifecycleEvent(5);
                }
                hookManager.resume();
                if (logMonitor != null) {
                    logMonitor.resume();
                }
            }
            appInBackground = false;
            logVerbose("onActivityResumed " + currentScreenName);
            if (options.isBatteryEnabled() && !batteryReceivers.containsKey(activity)) {
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                BatteryReceiver receiver = new BatteryReceiver();
                receiver.setCallback(batteryCallback);
                activity.registerReceiver(receiver, filter);
                batteryReceivers.put(activity, receiver);
                logVerbose("Registered battery receiver " + receiver + " on " + activity);
            }
            if (options != null && options.isVideoFrontCamera() && frontCameraOverlay == null) {
                frontCameraOverlay = new FrontCameraOverlay(activity, new FrontCameraListener(this));
                frontCameraOverlay.attach(activity);
            }
        }
    }

    private void detachFrontCameraOverlay(Context context) {
        if (frontCameraOverlay != null) {
            frontCameraOverlay.detach(context);
            frontCameraOverlay = null;
        }
    }

    private void attachFrontCameraOverlay(Context context) {
        if (options != null && options.isVideoFrontCamera() && frontCameraOverlay == null) {
            frontCameraOverlay = new FrontCameraOverlay(context, new FrontCameraListener(this));
            frontCameraOverlay.attach(context);
        }
    }

    /**
     * Clears currentActivity first so a following stop can tell whether another activity has
     * resumed. The dismissed dialog reference is dropped so no dialog is kept across activities.
     */
    private void handleActivityPaused(Activity activity) {
        currentActivity = null;
        KeyValuePair.dismissDialog(feedbackDialog);
        feedbackDialog = null;
        if (options.isBatteryEnabled()) {
            BroadcastReceiver receiver = (BroadcastReceiver) batteryReceivers.remove(activity);
            if (receiver != null) {
                logVerbose("Unregistering battery receiver " + receiver + " from context " + activity);
                activity.unregisterReceiver(receiver);
            }
        }
        if (frontCameraOverlay != null) {
            frontCameraOverlay.detach(activity);
            frontCameraOverlay = null;
        }
    }

    /**
     * Android resumes the next activity before stopping the previous one, so a null
     * currentActivity here means no activity of the app is in front. Collectors run once more
     * before lifecycle event 4 and the flush, so their final samples precede the background
     * marker. They are then paused.
     */
    private void handleActivityStopped() {
        if (currentActivity == null && eventQueue != null) {
            if (!appInBackground && options != null && !options.isRecordOnBackground()) {
                hookManager.run();
                sendLifecycleEvent(4);
                eventQueue.flush();
                hookManager.pause();
                if (logMonitor != null) {
                    logMonitor.pause();
                }
            }
            appInBackground = true;
        }
    }

    /**
     * Same foreground transition as in the resume handlers, without the activity-specific work; it
     * sends event 5 only on a background-to-foreground edge.
     */
    private void onForeground() {
        if (appInBackground && options != null && !options.isRecordOnBackground()) {
            if (eventQueue != null) {
                sendLifecycleEvent(5);
            }
            hookManager.resume();
            if (logMonitor != null) {
                logMonitor.resume();
            }
        }
        appInBackground = false;
    }

    /**
     * Unlike the stop handlers, this does not require currentActivity to be null before going to
     * background.
     */
    private void onBackground() {
        if (eventQueue != null) {
            if (!appInBackground && options != null && !options.isRecordOnBackground()) {
                hookManager.run();
                sendLifecycleEvent(4);
                eventQueue.flush();
                hookManager.pause();
                if (logMonitor != null) {
                    logMonitor.pause();
                }
            }
            appInBackground = true;
        }
    }

    /**
     * Forwards only when GPS collection is enabled and startSession has created the location
     * collector; otherwise the update is dropped.
     */
    public static void onLocationChanged(Location location) {
        Bootstrap bootstrap = getInstance();
        if (options != null && options.isGpsEnabled() && bootstrap.locationHook != null) {
            bootstrap.locationHook.onLocationChanged(location);
        }
    }

    /**
     * Despite its name, it compares the activity's canonical class name with the name given to
     * setMainActivity. A null or unset name is caught and yields false.
     */
    public static boolean isTaskRoot(Activity activity) {
        return getInstance().isMainActivity(activity);
    }

    private static void handlePreviewFrame() {}

    /**
     * "t" 0 marks a touch and 1 a key in these type-3 events. Raw coordinates are screen-absolute
     * and truncated to int, so 120.7 becomes 120.
     */
    public void onViewTouch(View view, MotionEvent event) {
        Map map = new HashMap<>(4);
        map.put("t", 0);
        map.put("act", event.getAction());
        map.put("x", (int) event.getRawX());
        map.put("y", (int) event.getRawY());
        Event touchEvent = new Event(3, map);
        eventQueue.addEvent(touchEvent);
    }

    /**
     * Every value except the Build strings is stored as a String, for example apiLevel "23". An
     * exception stops the filling and returns the fields added so far, not an empty object.
     */
    private static JSONObject collectDeviceData(Context context) {
        JSONObject object = new JSONObject();
        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            int cpuCores = deviceInfo.getCpuCount();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            int densityDpi = displayMetrics.densityDpi;
            object.put("product", Build.PRODUCT);
            object.put("deviceModel", Build.MODEL);
            object.put("brand", Build.BRAND);
            object.put("bootloader", Build.BOOTLOADER);
            object.put("board", Build.BOARD);
            object.put("deviceId", Build.ID);
            object.put("device", Build.DEVICE);
            object.put("display", Build.DISPLAY);
            object.put("manufacturer", Build.MANUFACTURER);
            object.put("osRelease", Build.VERSION.RELEASE);
            object.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            object.put("screenWidth", String.valueOf(widthPixels));
            object.put("screenHeight", String.valueOf(heightPixels));
            object.put("screenDensity", String.valueOf(densityDpi));
            object.put("cpuCores", String.valueOf(cpuCores));
            object.put("abi", Build.CPU_ABI);
            object.put("abi2", Build.CPU_ABI2);
            object.put("memorySize", String.valueOf(deviceInfo.getTotalMemoryKb()));
            object.put("osVersion", System.getProperty("os.version"));
            object.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
            object.put("localeCountry", Locale.getDefault().getCountry());
            object.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {}
        return object;
    }

    /**
     * Event 4 is sent on going to background and 5 on returning to the foreground.
     */
    void sendLifecycleEvent(int type) {
        HashMap map = new HashMap<>(1);
        map.put("type", type);
        Event event = new Event(16, map);
        eventQueue.addEvent(event);
    }

    /**
     * Shows the expiry notice at most once: on success it clears both the action and the session.
     * If show throws, both stay set so a later call can try again.
     */
    void showBuildExpired(Activity activity) {
        if (expireAction != null) {
            try {
                expireAction.show(activity);
                session = null;
                expireAction = null;
            } catch (Throwable e) {
                Log.w("TESTFAIRYSDK", "BuildExpired Throwable", e);
            }
        }
    }

    static void logVerbose(String message) {
        Log.v("TESTFAIRYSDK", message);
    }

    static void logError(String message, Throwable e) {
        Log.e("TESTFAIRYSDK", message, e);
    }

    /**
     * Performs the collector registration and timer setup of startSession. It has no once-only
     * guard and neither starts the log monitor nor posts the device-info upload.
     */
    private void installHooks() {
        logVerbose("Installing hooks");
        if (options.isCpuEnabled()) {
            DataTracker cpuCollector = new DataTracker(eventQueue);
            hookManager.register(cpuCollector);
        }
        if (options.isMemoryEnabled()) {
            memoryCollector = new MemoryTracker(eventQueue);
            hookManager.register(memoryCollector);
        }
        if (options.isMemoryEnabled()) {
            MemoryCollector processCollector = new MemoryCollector(eventQueue, activityManager);
            hookManager.register(processCollector);
        }
        PackageTracker packageCollector = new PackageTracker(eventQueue, activityManager, packageManager);
        hookManager.register(packageCollector);
        if (options.isPhoneSignalEnabled()) {
            PhoneStateCollector phoneSignalCollector = new PhoneStateCollector(eventQueue, telephonyManager);
            hookManager.register(phoneSignalCollector);
        }
        PhoneStateCollector phoneStateCollector = new PhoneStateCollector(eventQueue, telephonyManager);
        hookManager.register(phoneStateCollector);
        if (options.isGpsEnabled()) {
            locationHook = new LocationCollector(eventQueue, locationManager);
            hookManager.register(locationHook);
        }
        if (options.isWifiEnabled()) {
            WifiCollector wifiCollector = new WifiCollector(eventQueue, NetworkUtils.getWifiManager());
            hookManager.register(wifiCollector);
        }
        if (options.isScreenTrackingEnabled()) {
            ScreenTracker appStateCollector = new ScreenTracker(eventQueue, APP_STATE_PROVIDER);
            hookManager.register(appStateCollector);
        }
        hookManager.register(networkHook = new TrafficCollector(eventQueue));
        options.isVideoFrontCamera();
        Timer timer = new Timer("lanviza-recorder");
        timer.schedule(new ExpirationDialogTask(this, (byte) 0), 0L, 1000L);
        frameTask = new ScreenshotTask(eventQueue, options, APP_STATE_PROVIDER, new NoOpListener(this));
        timer.schedule(frameTask, 0L, 250L);
        timer.schedule(hookManager, 0L, 1000L);
        timer.schedule(new FrameStatsTask(this), 0L, 1000L);
        timer.schedule(new HeartbeatTask(this), 0L, 60000L);
        timer.schedule(new StartupTimerTask(this), 5000L);
        if (options.getSessionLengthCap() != -1L) {
            timer.schedule(sessionTimeout, options.getSessionLengthCap());
        }
        HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", 1);
        thread.start();
        screenshotHandler = new Handler(thread.getLooper());
    }

    /**
     * Tries 11025 Hz, then 22050, then 44100. Doubling again gives 88200, which exceeds 44100 and
     * ends the loop with record null. Each attempt sizes the buffer from getMinBufferSize for mono
     * 16-bit input, and the first instance in STATE_INITIALIZED wins.
     */
    void startMicrophoneRecording() {
        try {
            int bufferSize = 0;
            int sampleRate = 11025;
            InstrAudioRecord record;
            // try doubling sample rates up to 44100 hz until one initializes
            while (true) {
                if (sampleRate > 44100) {
                    record = null;
                    break;
                }
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d("TESTFAIRYSDK", "For mic, our buffer will be " + bufferSize + " bytes in size");
                record = new InstrAudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.d("TESTFAIRYSDK", "AudioRecord object allocated");
                    break;
                }
                Log.d("TESTFAIRYSDK", "Could not initialize AudioRecord object at " + sampleRate + " hz");
                sampleRate <<= 1;
            }
            if (record == null) {
                Log.e("TESTFAIRYSDK", "Could not initialize AudioRecord instance at any samplerate");
                return;
            }
            record.startRecording();
            // The period is the time one buffer holds: bytes per second are sampleRate * 2 * 2,
            // and the buffer size divides that. At 11025 Hz and a 1024-byte buffer: 44100 / 1024 =
            // 43.07, truncated to 43; 1000 / 43 = 23 ms between reads.
            new Timer().schedule(new AudioRecordingTask(this, record, bufferSize), 0L, 1000 / (int) ((float) ((sampleRate << 1) * 2) / bufferSize));
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bootstrap getInstance() {
        // Double-checked creation under instanceLock; the field is volatile, so no thread sees a
        // partly built instance.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new Bootstrap();
                }
            }
        }
        return instance;
    }

    /**
     * Edge-triggered by the flag, so repeated calls while the network stays up do nothing. Coming
     * back online flushes the queue at once, which the unavailable path does not do.
     */
    void onDataNetworkAvailable() {
        if (!dataNetworkAvailable) {
            dataNetworkAvailable = true;
            Map map = new HashMap<>(2);
            map.put("data", "true");
            Event event = new Event(15, map);
            eventQueue.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is available again");
            eventQueue.flush();
        }
    }

    final void onDataNetworkUnavailable() {
        if (dataNetworkAvailable) {
            dataNetworkAvailable = false;
            Map map = new HashMap<>(2);
            map.put("data", "false");
            Event event = new Event(15, map);
            eventQueue.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is unavailable");
        }
    }

    /**
     * session.getValue() supplies the ApiClient argument. If the resend fails, the screenshot
     * state is reset so capture is not left blocked by screenshotBusy.
     */
    private void resendScreenshot(CrashReport upload) {
        try {
            logVerbose("Resending previous screenshot");
            new ApiClient(session.getValue()).uploadScreenshot(upload.headers, upload.body, upload.callback);
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_RESEND_FAILED);
            resetScreenshotState();
        }
    }

    /**
     * Only uploads while a session is active. session must be non-null; otherwise the
     * NullPointerException is caught and logged. Type "1" and the increasing seq go with the
     * timestamp as request fields.
     */
    public void sendFrontCameraCapture(long timestamp, Bitmap bitmap) {
        if (APP_STATE_PROVIDER.isSessionActive()) {
            try {
                Map map = new HashMap<>(8);
                map.put("sessionToken", session.getKey());
                map.put("timestamp", String.valueOf(timestamp));
                map.put("type", String.valueOf(1));
                map.put("seq", String.valueOf(cameraCaptureSeq++));
                new ApiClient(session.getValue()).uploadScreenshot(map, BitmapChecker.compress(bitmap, 60), new ResponseCallback());
            } catch (Throwable e) {
                Log.e("TESTFAIRYSDK", "Exception", e);
            }
        }
    }

    void clearScreenshotBusy() {
        screenshotBusy = false;
        System.currentTimeMillis();
    }

    /**
     * Drops the pending and last screenshots along with the busy flag, so the next frame starts a
     * capture from scratch.
     */
    final void resetScreenshotState() {
        lastScreenshot = null;
        pendingScreenshot = null;
        screenshotBusy = false;
        System.currentTimeMillis();
    }

    private String getCurrentScreenName() {
        return currentScreenName;
    }

    final List getViewRegions() {
        return viewRegions;
    }

    private static void handleDialogShow() {}

    private static AlertDialog showDialog(AlertDialog.Builder builder) {
        return builder.show();
    }

    /**
     * Calling getInstance makes sure the singleton exists even though only a log line is written.
     */
    public static void oTFPC(String checkpoint) {
        getInstance();
        if (checkpoint != null) {
            Log.d("lanviza-checkpoint", checkpoint);
        }
    }

    public static void oTFL(String message) {
        getInstance();
        if (message != null) {
            Log.d("testflight", message);
        }
    }

    /**
     * Registers the view whose root window bounds which touches oTE reports.
     */
    public static void oCIV(View view) {
        getInstance().touchRootRef = new WeakReference<>(view);
    }

    /**
     * Returns null for null and for the SDK's own update, feedback and welcome screens, so
     * lifecycle handlers leave those screens out of the session. Any other activity is returned
     * unchanged.
     */
    public static Activity filterLanviZaActivity(Activity activity) {
        return activity != null && (activity instanceof AutoUpdateActivity
                || activity instanceof ProvideFeedbackActivity || activity instanceof WelcomeActivity) ? null : activity;
    }

    /**
     * Per-frame hook: counts every frame but captures only when video is enabled and at least the
     * screenshot interval has passed since the last capture. It reads the current EGL read
     * surface, converts the pixels into a Bitmap and submits it to frameTask.
     */
    public static void oUR() {
        Bootstrap bootstrap = getInstance();
        bootstrap.frameCount++;
        if (options.isVideoEnabled() && System.currentTimeMillis() - bootstrap.lastScreenshotTime >= options.getScreenshotInterval()) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetCurrentDisplay();
            if (display != EGL10.EGL_NO_DISPLAY && !bootstrap.screenshotBusy && !bootstrap.capturing) {
                bootstrap.capturing = true;
                try {
                    EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
                    int width = getSurfaceWidth(egl, display, surface);
                    int height = getSurfaceHeight(egl, display, surface);
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    // Reallocates only on a size change or first use. A 1080x1920 surface needs
                    // 2,073,600 ints, about 8.3 MB, so reusing the array avoids that allocation on
                    // every capture.
                    if (bootstrap.frameWidth != width || bootstrap.frameHeight != height || bootstrap.pixels == null || bootstrap.pixelBuffer == null) {
                        bootstrap.frameWidth = width;
                        bootstrap.frameHeight = height;
                        bootstrap.pixels = new int[bootstrap.frameWidth * bootstrap.frameHeight];
                        bootstrap.pixelBuffer = IntBuffer.wrap(bootstrap.pixels);
                    }
                    gl.glReadPixels(0, 0, bootstrap.frameWidth, bootstrap.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bootstrap.pixelBuffer);
                    // glReadPixels returns RGBA bytes, rows bottom-up, so the pixels are converted
                    // and the rows flipped before the Bitmap is built.
                    BitmapChecker.convertPixels(bootstrap.pixels);
                    BitmapChecker.flipVertically(bootstrap.pixels, bootstrap.frameWidth, bootstrap.frameHeight);
                    Bitmap bitmap = Bitmap.createBitmap(bootstrap.pixels, width, height, Bitmap.Config.ARGB_8888);
                    bootstrap.frameTask.submitFrame(bitmap);
                    bootstrap.lastScreenshotTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    return;
                } finally {
                    bootstrap.capturing = false;
                }
            }
        }
    }

    /**
     * Instance form of oUR with the same throttle, buffer reuse, conversion and submission steps.
     */
    private void captureGlFrame() {
        frameCount++;
        if (options.isVideoEnabled() && System.currentTimeMillis() - lastScreenshotTime >= options.getScreenshotInterval()) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetCurrentDisplay();
            if (display != EGL10.EGL_NO_DISPLAY && !screenshotBusy && !capturing) {
                capturing = true;
                try {
                    EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
                    int width = getSurfaceWidth(egl, display, surface);
                    int height = getSurfaceHeight(egl, display, surface);
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    if (frameWidth != width || frameHeight != height || pixels == null || pixelBuffer == null) {
                        frameWidth = width;
                        frameHeight = height;
                        pixels = new int[frameWidth * frameHeight];
                        pixelBuffer = IntBuffer.wrap(pixels);
                    }
                    gl.glReadPixels(0, 0, frameWidth, frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
                    BitmapChecker.convertPixels(pixels);
                    BitmapChecker.flipVertically(pixels, frameWidth, frameHeight);
                    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    frameTask.submitFrame(bitmap);
                    lastScreenshotTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    return;
                } finally {
                    capturing = false;
                }
            }
        }
    }

    /**
     * Removes exact matches of the session asset name from an asset listing. For example ["a.png",
     * "lanviza_session.json"] gives ["a.png"], while any other name, including one that only
     * contains it, is kept.
     */
    public static String[] aml(String[] names) {
        List list = new LinkedList<>();
        for (String name : names) {
            if (name.equals("lanviza_session.json")) {
                Log.v("TESTFAIRYSDK", "Removing " + name + " from assets list");
            } else {
                list.add(name);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * The pattern must match the whole data string. The text between the single quotes of the
     * matched call is URL-decoded and stored for this WebView, replacing any earlier value. Other
     * arguments are ignored and nothing is loaded here.
     */
    public static void LDWBU(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Bootstrap bootstrap = getInstance();
        Matcher matcher = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$").matcher(data);
        if (matcher.matches()) {
            String url = ViewAlphaRestorer.urlDecode(matcher.group(1));
            bootstrap.webViewUrls.put(view, url);
        }
    }

    public static void onPreviewFrame(byte[] data, Camera camera) {
        getInstance();
    }

    public static void onShow(Object dialog) {
        getInstance();
    }

    public static AlertDialog onShow(AlertDialog.Builder builder) {
        getInstance();
        return builder.show();
    }

    public static void sendAnalyticsEvent(Map map) {
        getInstance().analyticsModule.sendEvent(map);
    }

    public static void setAnalyticsScreenName(String screenName) {
        getInstance();
        AnalyticsModule.setScreenName(screenName);
    }

    public static void sendMixpanelEvent(Object mixpanel, String eventName, Object properties) {
        getInstance().mixpanelModule.track(eventName, properties);
    }

    public static void sendMixpanelMapEvent(Object mixpanel, String eventName, Object properties) {
        // A non-null properties argument is taken to be a Map and wrapped in a JSONObject; a
        // non-Map value throws a ClassCastException here.
        getInstance().mixpanelModule.track(eventName, properties != null ? new JSONObject((Map) properties) : null);
    }

    public static void sendNewrelicEvent(String name) {
        getInstance().newrelicModule.recordEvent(name);
    }

    public static void recordMetricNewrelicEvent(String name, String category, int count, double totalValue, double exclusiveValue, Object countUnit,
            Object valueUnit) {
        getInstance().newrelicModule.recordMetric(name, category, count, totalValue, exclusiveValue, countUnit, valueUnit);
    }

    public static void glSurfaceViewSetRenderer(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
        getInstance().renderers.put(view, renderer);
    }

    public static GL10 onGlSurfaceDraw(GLSurfaceView.Renderer renderer, GL10 gl) {
        // Returns the same GL10 it was given, so the caller's draw continues with an unchanged
        // object.
        return getInstance().captureGlSurface(gl);
    }

    /**
     * Only stores the new size and resizes the pixel buffer; captureGlSurface needs this to have
     * run with a positive size before it captures.
     */
    public static void onGlSurfaceChanged(GL10 gl, int width, int height) {
        getInstance().resizeFrameBuffer(width, height);
    }

    public static void onCoronaSurfaceChanged(GL10 gl, int width, int height) {
        getInstance().resizeFrameBuffer(width, height);
    }

    /**
     * Wraps the holder only while video is on and a session is active; otherwise the original
     * holder comes back unchanged. The wrapper is stored under view.getHolder(), which
     * onSurfaceViewOnDraw looks up later. Requires options to be loaded.
     */
    public static SurfaceHolder onSurfaceViewCreated(SurfaceView view, SurfaceHolder holder) {
        Bootstrap bootstrap = getInstance();
        if (holder == null) {
            holder = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            ScreenshotSurfaceHolder wrapped = new ScreenshotSurfaceHolder(holder);
            bootstrap.surfaceHolders.put(view.getHolder(), wrapped);
            holder = wrapped;
        }
        return holder;
    }

    /**
     * Reuses a wrapper registered under this holder and creates one only when none exists, so
     * repeated change callbacks do not pile up wrappers.
     */
    public static SurfaceHolder onSurfaceViewChanged(SurfaceView view, SurfaceHolder holder, int format, int width, int height) {
        Bootstrap bootstrap = getInstance();
        SurfaceHolder result;
        if (holder == null) {
            result = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            result = (ScreenshotSurfaceHolder) bootstrap.surfaceHolders.get(holder);
            if (result == null) {
                result = new ScreenshotSurfaceHolder(holder);
                bootstrap.surfaceHolders.put(view.getHolder(), result);
            }
        } else {
            result = holder;
        }
        return result;
    }

    public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewCreated(SurfaceHolder holder) {
        Bootstrap bootstrap = getInstance();
        if (holder == null) {
            holder = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            ScreenshotSurfaceHolder wrapped = new ScreenshotSurfaceHolder(holder);
            bootstrap.surfaceHolders.put(holder, wrapped);
            holder = wrapped;
        }
        return holder;
    }

    /**
     * Only views whose holder was wrapped while recording have an entry; for those the wrapper
     * mirrors its content onto the view's canvas.
     */
    public static void onSurfaceViewOnDraw(SurfaceView view, Canvas canvas) {
        ScreenshotSurfaceHolder wrapped = (ScreenshotSurfaceHolder) getInstance().surfaceHolders.get(view.getHolder());
        if (wrapped != null) {
            wrapped.drawMirror(canvas);
        }
    }

    /**
     * Lets a service start initialization without an activity. It passes the application context,
     * so no lifecycle callbacks are registered and no session is started here.
     */
    public static void onServiceCreate(Service service) {
        Log.d("TESTFAIRYSDK", "onServiceCreate " + service.getClass().getName());
        Context applicationContext = service.getApplicationContext();
        getInstance().initialize(applicationContext);
    }

    public static void onActivityCreated(Activity activity) {
        Bootstrap bootstrap = getInstance();
        if (filterLanviZaActivity(activity) != null) {
            bootstrap.initialize(activity);
            bootstrap.startSession();
        }
    }

    public static void onActivityResumed(Activity activity) {
        Bootstrap bootstrap = getInstance();
        if (filterLanviZaActivity(activity) != null) {
            bootstrap.initialize(activity);
            bootstrap.startSession();
            bootstrap.currentScreenName = activity.getClass().getName();
            bootstrap.reportScreenChange();
            bootstrap.currentActivity = new WeakReference<>(activity);
            // A background-to-foreground edge resumes collectors and the log monitor and sends
            // event 5; moving between activities does neither.
            if (bootstrap.appInBackground && options != null && !options.isRecordOnBackground()) {
                if (bootstrap.eventQueue != null) {
                    bootstrap.sendLifecycleEvent(5);
                }
                bootstrap.hookManager.resume();
                if (bootstrap.logMonitor != null) {
                    bootstrap.logMonitor.resume();
                }
            }
            bootstrap.appInBackground = false;
            logVerbose("onActivityResumed " + bootstrap.currentScreenName);
            // At most one battery receiver per activity; onActivityPaused removes it again, so
            // receivers follow the visible activity.
            if (options != null && options.isBatteryEnabled() && !bootstrap.batteryReceivers.containsKey(activity)) {
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                BatteryReceiver receiver = new BatteryReceiver();
                receiver.setCallback(bootstrap.batteryCallback);
                activity.registerReceiver(receiver, filter);
                bootstrap.batteryReceivers.put(activity, receiver);
                logVerbose("Registered battery receiver " + receiver + " on " + activity);
            }
            // Only one overlay exists at a time; it is attached to the resumed activity and
            // detached on pause.
            if (options != null && options.isVideoFrontCamera() && bootstrap.frontCameraOverlay == null) {
                bootstrap.frontCameraOverlay = new FrontCameraOverlay(activity, new FrontCameraListener(bootstrap));
                bootstrap.frontCameraOverlay.attach(activity);
            }
        }
    }

    public static void onActivityPaused(Activity activity) {
        Bootstrap bootstrap = getInstance();
        bootstrap.currentActivity = null;
        KeyValuePair.dismissDialog(bootstrap.feedbackDialog);
        bootstrap.feedbackDialog = null;
        if (options != null && options.isBatteryEnabled()) {
            BroadcastReceiver receiver = (BroadcastReceiver) bootstrap.batteryReceivers.remove(activity);
            if (receiver != null) {
                logVerbose("Unregistering battery receiver " + receiver + " from context " + activity);
                activity.unregisterReceiver(receiver);
            }
        }
        if (bootstrap.frontCameraOverlay != null) {
            bootstrap.frontCameraOverlay.detach(activity);
            bootstrap.frontCameraOverlay = null;
        }
    }

    /**
     * Same background transition as handleActivityStopped: when no activity has resumed since the
     * last pause, collectors run once, lifecycle event 4 is queued, the queue is flushed, and
     * collectors and logging pause.
     */
    public static void onActivityStop(Activity activity) {
        Bootstrap bootstrap = getInstance();
        if (bootstrap.currentActivity == null && bootstrap.eventQueue != null) {
            if (!bootstrap.appInBackground && options != null && !options.isRecordOnBackground()) {
                bootstrap.hookManager.run();
                bootstrap.sendLifecycleEvent(4);
                bootstrap.eventQueue.flush();
                bootstrap.hookManager.pause();
                if (bootstrap.logMonitor != null) {
                    bootstrap.logMonitor.pause();
                }
            }
            bootstrap.appInBackground = true;
        }
    }

    public static void onBackPressed(Activity activity) {
        getInstance();
    }

    /**
     * Climbs from the registered view until a view is its own root, then reports the touch only
     * when the touched view lies inside that root. Nothing happens before oCIV registers a view or
     * after that view is collected.
     */
    public static void oTE(View view, MotionEvent event) {
        Bootstrap bootstrap = getInstance();
        if (bootstrap.touchRootRef != null) {
            View root = (View) bootstrap.touchRootRef.get();
            if (root != null) {
                for (; root.getRootView() != null && root != root.getRootView(); root = root.getRootView()) {}
                if (ViewHelper.containsView(root, view)) {
                    bootstrap.sendTouchEvent(event);
                }
            }
        }
    }

    public static void onDispatchTouchEvent(MotionEvent event) {
        getInstance().sendTouchEvent(event);
    }

    public static void onDispatchKeyEvent(KeyEvent event) {
        Bootstrap bootstrap = getInstance();
        try {
            Map map = new HashMap<>(4);
            map.put("t", 1);
            map.put("act", event.getAction());
            map.put("kc", event.getKeyCode());
            Event keyEvent = new Event(3, map);
            bootstrap.eventQueue.addEvent(keyEvent);
        } catch (Exception e) {}
    }

    public static void startActivity(Activity activity, Intent intent) {
        getInstance();
    }

    /**
     * Records only intents that carry an action. If JSON conversion throws, the fields filled so
     * far are still sent with the type-9 event.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Bootstrap bootstrap = getInstance();
        if (intent != null && intent.getAction() != null) {
            Map map = new HashMap<>();
            map.put(Constants.KEY_ACTIVITY, activity.getClass().getName());
            map.put(Constants.KEY_REQUEST_CODE, requestCode);
            map.put(Constants.KEY_TYPE, intent.getType());
            map.put(Constants.KEY_ACTION, intent.getAction());
            try {
                map.put(Constants.KEY_CATEGORIES, CanvasSink.toJsonArray(intent.getCategories()));
                map.put(Constants.KEY_EXTRAS, CanvasSink.toJsonObject(intent.getExtras()));
                map.put(Constants.KEY_RESOLVED_ACTIVITIES, CanvasSink.toJsonArray(bootstrap.resolveIntentActivities(activity, intent)));
            } catch (JSONException e) {
                Log.e("TESTFAIRYSDK", "Could not serialize", e);
            }
            Event event = new Event(9, map);
            bootstrap.eventQueue.addEvent(event);
        }
    }

    /**
     * Fragments change the screen name as activities do, so switching fragments inside one
     * activity still emits a screen event.
     */
    public static void onFragmentResumed(Object fragment) {
        Bootstrap bootstrap = getInstance();
        bootstrap.currentScreenName = fragment.getClass().getName();
        bootstrap.reportScreenChange();
    }

    private void extractWebViewUrl(WebView view, String data) {
        Matcher matcher = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$").matcher(data);
        if (matcher.matches()) {
            String url = ViewAlphaRestorer.urlDecode(matcher.group(1));
            webViewUrls.put(view, url);
        }
    }

    private boolean isMainActivity(Activity activity) {
        boolean result = false;
        try {
            result = mainActivityName.equals(activity.getClass().getCanonicalName());
        } catch (Exception e) {}
        return result;
    }

    private void setCurrentScreen(Object screen) {
        currentScreenName = screen.getClass().getName();
        reportScreenChange();
    }

    /**
     * Deduplicates against the last reported name. The sequence A, A, B sends events for A and B
     * only. An empty name differing from the last is still sent.
     */
    private void reportScreenChange() {
        if (currentScreenName != null && !currentScreenName.equals(lastScreenName)) {
            lastScreenName = currentScreenName;
            Map map = new HashMap<>(2);
            map.put("name", currentScreenName);
            Event event = new Event(18, map);
            eventQueue.addEvent(event);
        }
    }

    private static void logCheckpoint(String checkpoint) {
        if (checkpoint != null) {
            Log.d("lanviza-checkpoint", checkpoint);
        }
    }

    private static void logTestFlight(String message) {
        if (message != null) {
            Log.d("testflight", message);
        }
    }

    /**
     * Collects the application label of each activity that can handle the intent, so two
     * activities from the same app give that label twice. A null query result gives an empty list.
     */
    public List resolveIntentActivities(Context context, Intent intent) {
        ArrayList list = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, 0);
        if (resolved != null) {
            for (ResolveInfo info : resolved) {
                list.add(info.activityInfo.applicationInfo.loadLabel(packageManager).toString());
            }
        }
        return list;
    }

    private static void handleStartActivity() {}

    private void reportStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (intent != null && intent.getAction() != null) {
            Map map = new HashMap<>();
            map.put(Constants.KEY_ACTIVITY, activity.getClass().getName());
            map.put(Constants.KEY_REQUEST_CODE, requestCode);
            map.put(Constants.KEY_TYPE, intent.getType());
            map.put(Constants.KEY_ACTION, intent.getAction());
            try {
                map.put(Constants.KEY_CATEGORIES, CanvasSink.toJsonArray(intent.getCategories()));
                map.put(Constants.KEY_EXTRAS, CanvasSink.toJsonObject(intent.getExtras()));
                map.put(Constants.KEY_RESOLVED_ACTIVITIES, CanvasSink.toJsonArray(resolveIntentActivities(activity, intent)));
            } catch (JSONException e) {
                Log.e("TESTFAIRYSDK", "Could not serialize", e);
            }
            Event event = new Event(9, map);
            eventQueue.addEvent(event);
        }
    }

    private static void handleBackPressed() {}

    private void setTouchRoot(View view) {
        touchRootRef = new WeakReference<>(view);
    }

    /**
     * True only when a root has been registered, is still reachable and is currently shown.
     */
    private boolean isTouchRootShown() {
        return touchRootRef != null && touchRootRef.get() != null && ((View) touchRootRef.get()).isShown();
    }

    /**
     * Exceptions while building the event are swallowed, so a touch hook never disturbs the app's
     * own dispatch.
     */
    private void sendTouchEvent(MotionEvent event) {
        try {
            Map map = new HashMap<>(4);
            map.put("t", 0);
            map.put("act", event.getAction());
            map.put("x", (int) event.getRawX());
            map.put("y", (int) event.getRawY());
            Event touchEvent = new Event(3, map);
            eventQueue.addEvent(touchEvent);
        } catch (Exception e) {}
    }

    private void sendKeyEvent(KeyEvent event) {
        try {
            Map map = new HashMap<>(4);
            map.put("t", 1);
            map.put("act", event.getAction());
            map.put("kc", event.getKeyCode());
            Event keyEvent = new Event(3, map);
            eventQueue.addEvent(keyEvent);
        } catch (Exception e) {}
    }

    private void handleTouchOnView(View view, MotionEvent event) {
        if (touchRootRef != null) {
            View root = (View) touchRootRef.get();
            if (root != null) {
                for (; root.getRootView() != null && root != root.getRootView(); root = root.getRootView()) {}
                if (ViewHelper.containsView(root, view)) {
                    sendTouchEvent(event);
                }
            }
        }
    }

    private SurfaceHolder wrapChangedHolder(SurfaceHolder holder) {
        SurfaceHolder result;
        if (holder == null) {
            result = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            result = (ScreenshotSurfaceHolder) surfaceHolders.get(holder);
            if (result == null) {
                result = new ScreenshotSurfaceHolder(holder);
                surfaceHolders.put(holder, result);
            }
        } else {
            result = holder;
        }
        return result;
    }

    private SurfaceHolder wrapCreatedHolder(SurfaceHolder holder) {
        if (holder == null) {
            holder = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            ScreenshotSurfaceHolder wrapped = new ScreenshotSurfaceHolder(holder);
            surfaceHolders.put(holder, wrapped);
            holder = wrapped;
        }
        return holder;
    }

    private SurfaceHolder wrapSurfaceViewHolder(SurfaceView view, SurfaceHolder holder) {
        if (holder == null) {
            holder = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            ScreenshotSurfaceHolder wrapped = new ScreenshotSurfaceHolder(holder);
            surfaceHolders.put(view.getHolder(), wrapped);
            holder = wrapped;
        }
        return holder;
    }

    private SurfaceHolder wrapChangedSurfaceViewHolder(SurfaceView view, SurfaceHolder holder) {
        SurfaceHolder result;
        if (holder == null) {
            result = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            result = (ScreenshotSurfaceHolder) surfaceHolders.get(holder);
            if (result == null) {
                result = new ScreenshotSurfaceHolder(holder);
                surfaceHolders.put(view.getHolder(), result);
            }
        } else {
            result = holder;
        }
        return result;
    }

    private void drawSurfaceView(SurfaceView view, Canvas canvas) {
        ScreenshotSurfaceHolder wrapped = (ScreenshotSurfaceHolder) surfaceHolders.get(view.getHolder());
        if (wrapped != null) {
            wrapped.drawMirror(canvas);
        }
    }

    /**
     * Catches Throwable, so that an OutOfMemoryError on a very large surface resets the size to
     * 0x0. captureGlSurface then skips capture instead of reading into a missing buffer.
     */
    private void resizeFrameBuffer(int width, int height) {
        try {
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                pixels = new int[frameWidth * frameHeight];
                pixelBuffer = IntBuffer.wrap(pixels);
            }
        } catch (Throwable e) {
            frameWidth = 0;
            frameHeight = 0;
            pixels = null;
            pixelBuffer = null;
        }
    }

    /**
     * Recursive check that every leaf is a SurfaceView. A group with no children counts as true,
     * as does one holding only empty groups; any other leaf view makes it false.
     */
    private boolean containsOnlySurfaceViews(ViewGroup group) {
        boolean result = false;
        for (int index = 0; index < group.getChildCount(); index++) {
            View childAt = group.getChildAt(index);
            if (childAt instanceof ViewGroup ? !containsOnlySurfaceViews((ViewGroup) childAt) : !(childAt instanceof SurfaceView)) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Without a current activity the answer is false. Otherwise the decor view's root is checked,
     * assumed to be a ViewGroup.
     */
    private boolean isSurfaceOnlyLayout() {
        Activity activity = getCurrentActivity();
        return activity == null ? false : containsOnlySurfaceViews((ViewGroup) activity.getWindow().getDecorView().getRootView());
    }

    /**
     * eglQuerySurface writes the attribute into the one-element array; the same pattern gives the
     * height below.
     */
    private static int getSurfaceWidth(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        int[] values = new int[1];
        egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, values);
        return values[0];
    }

    private static int getSurfaceHeight(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        int[] values = new int[1];
        egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, values);
        return values[0];
    }

    /**
     * Skips capture when video is off, or when video is limited to Wi-Fi and Wi-Fi is down. With a
     * required network check and no connection, it records the network loss instead. Otherwise it
     * reads raw pixels and leaves conversion to screenshotTask on the screenshot handler thread.
     * capturing is set here and not cleared in this method.
     */
    private void captureEglFrame(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        frameCount++;
        try {
            if (options.isVideoEnabled() && (!options.isVideoOnlyWifiEnabled() || NetworkUtils.isWifiConnected())) {
                if (options.requiresNetworkCheck() && !NetworkUtils.isConnected()) {
                    onDataNetworkUnavailable();
                } else if (APP_STATE_PROVIDER.isSessionActive() && System.currentTimeMillis() - lastScreenshotTime >= options.getScreenshotInterval() && !screenshotBusy && !capturing) {
                    capturing = true;
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    int width = getSurfaceWidth(egl, display, surface);
                    int height = getSurfaceHeight(egl, display, surface);
                    if (frameWidth != width || frameHeight != height) {
                        frameWidth = width;
                        frameHeight = height;
                        pixels = new int[frameWidth * frameHeight];
                        pixelBuffer = IntBuffer.wrap(pixels);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    gl.glReadPixels(0, 0, frameWidth, frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
                    // Only the glReadPixels time is counted; processing on the handler thread is
                    // not part of this figure.
                    glTimings.readPixelsTime += System.currentTimeMillis() - currentTimeMillis;
                    screenshotHandler.post(screenshotTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static buffer-swap hook with the same gating, pixel read and hand-off as captureEglFrame,
     * run against the singleton.
     */
    public static void onEglSwapBuffers(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        Bootstrap bootstrap = getInstance();
        bootstrap.frameCount++;
        try {
            if (options.isVideoEnabled() && (!options.isVideoOnlyWifiEnabled() || NetworkUtils.isWifiConnected())) {
                if (options.requiresNetworkCheck() && !NetworkUtils.isConnected()) {
                    bootstrap.onDataNetworkUnavailable();
                } else if (APP_STATE_PROVIDER.isSessionActive() && System.currentTimeMillis() - bootstrap.lastScreenshotTime >= options.getScreenshotInterval() && !bootstrap.screenshotBusy
                        && !bootstrap.capturing) {
                    bootstrap.capturing = true;
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    int width = getSurfaceWidth(egl, display, surface);
                    int height = getSurfaceHeight(egl, display, surface);
                    if (bootstrap.frameWidth != width || bootstrap.frameHeight != height) {
                        bootstrap.frameWidth = width;
                        bootstrap.frameHeight = height;
                        bootstrap.pixels = new int[bootstrap.frameWidth * bootstrap.frameHeight];
                        bootstrap.pixelBuffer = IntBuffer.wrap(bootstrap.pixels);
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    gl.glReadPixels(0, 0, bootstrap.frameWidth, bootstrap.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bootstrap.pixelBuffer);
                    bootstrap.glTimings.readPixelsTime += System.currentTimeMillis() - currentTimeMillis;
                    bootstrap.screenshotHandler.post(bootstrap.screenshotTask);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerRenderer(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
        renderers.put(view, renderer);
    }

    public static GL10 onCoronaSurfaceDraw(Object surface, GL10 gl) {
        getInstance().captureGlSurface(gl);
        return gl;
    }

    private GL10 captureAndReturn(GL10 gl) {
        captureGlSurface(gl);
        return gl;
    }

    /**
     * Captures only after a surface size is known. glFinish makes the frame's rendering complete
     * before the read. The pixels are converted in place but not flipped or turned into a Bitmap
     * here. The same GL10 is always returned, even when capture is skipped or fails.
     */
    private GL10 captureGlSurface(GL10 gl) {
        if (frameWidth > 0 && frameHeight > 0) {
            frameCount++;
            if (options != null && options.isVideoEnabled() && (!options.isVideoOnlyWifiEnabled() || NetworkUtils.isWifiConnected())) {
                if (options.requiresNetworkCheck() && !NetworkUtils.isConnected()) {
                    onDataNetworkUnavailable();
                } else if (APP_STATE_PROVIDER.isSessionActive() && System.currentTimeMillis() - lastScreenshotTime >= options.getScreenshotInterval()) {
                    try {
                        // Skips without touching capturing, so the capture already in progress
                        // keeps its flag.
                        if (screenshotBusy || capturing) {
                            return gl;
                        }
                        capturing = true;
                        gl.glFinish();
                        long readStart = System.currentTimeMillis();
                        gl.glReadPixels(0, 0, frameWidth, frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
                        this.glTimings.readPixelsTime += System.currentTimeMillis() - readStart;
                        long convertStart = System.currentTimeMillis();
                        BitmapChecker.convertPixels(pixels);
                        this.glTimings.convertTime += System.currentTimeMillis() - convertStart;
                        lastScreenshotTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        logError("Exception", e);
                    } finally {
                        capturing = false;
                    }
                }
            }
        }
        return gl;
    }

    public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder, int format, int width, int height) {
        Bootstrap bootstrap = getInstance();
        SurfaceHolder result;
        if (holder == null) {
            result = null;
        } else if (options.isVideoEnabled() && APP_STATE_PROVIDER.isSessionActive()) {
            result = (ScreenshotSurfaceHolder) bootstrap.surfaceHolders.get(holder);
            if (result == null) {
                result = new ScreenshotSurfaceHolder(holder);
                bootstrap.surfaceHolders.put(holder, result);
            }
        } else {
            result = holder;
        }
        return result;
    }

    /**
     * Builds the same type-16 event as sendLifecycleEvent but returns it instead of queuing it.
     */
    static Event createLifecycleEvent(int type) {
        HashMap map = new HashMap<>(1);
        map.put("type", type);
        return new Event(16, map);
    }

    /**
     * Needs a current activity and a non-null session. Duration is in seconds as a float: 90500 ms
     * since startTime becomes 90.5.
     */
    void openFeedback() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            float elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0F;
            Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(Constants.EXTRA_SESSION_TOKEN, session.getKey());
            intent.putExtra(Constants.EXTRA_SESSION_DURATION, elapsedSeconds);
            intent.putExtra(Constants.EXTRA_FEEDBACK_OPTIONS, options.getFeedbackOptions());
            intent.putExtra(Constants.EXTRA_SERVER_ENDPOINT, getSessionAsset().getServerEndpoint());
            activity.startActivity(intent);
        }
    }

    private static void handleFeedbackClosed() {}

    private void resetTimings() {
        this.glTimings.processTime = 0L;
        this.glTimings.readPixelsTime = 0L;
        this.glTimings.convertTime = 0L;
    }

    /**
     * Sends at most once per process: the flag is set before the request, so a failed request is
     * not retried. It waits until both a correlation id and a session exist.
     */
    void sendCorrelationId() {
        if (correlationId != null && !correlationSent && session != null) {
            correlationSent = true;
            try {
                JSONObject object = new JSONObject();
                object.put("correlationId", correlationId);
                ApiClient client = new ApiClient(serverEndpoint);
                RequestParams params = new RequestParams();
                params.put("data", object.toString());
                params.put("sessionToken", session.getKey());
                client.updateSession(params, new ResponseCallback());
            } catch (JSONException e) {}
        }
    }

    /**
     * endTime is the current wall-clock time in milliseconds, sent as a string.
     */
    private void sendSessionEnd(String sessionToken) {
        ApiClient client = new ApiClient(serverEndpoint);
        RequestParams params = new RequestParams();
        params.put("sessionToken", sessionToken);
        params.put("endTime", String.valueOf(System.currentTimeMillis()));
        client.endSession(params, new ResponseCallback());
    }

    /**
     * Reads and deletes the stored token in one step, so it is handed out only once. prefs must
     * already be set by initialize. commit writes synchronously, so the removal is on disk before
     * this returns.
     */
    private static String takePreviousSessionToken() {
        String token = getInstance().getSharedPreferences().getString("previousSessionToken", null);
        SharedPreferences.Editor editor = getInstance().getSharedPreferences().edit();
        editor.remove("previousSessionToken");
        editor.commit();
        return token;
    }

    private static void savePreviousSessionToken(String sessionToken) {
        SharedPreferences.Editor editor = getInstance().getSharedPreferences().edit();
        editor.putString("previousSessionToken", sessionToken);
        editor.commit();
    }

    /**
     * Ends the session a previous run left open, then remembers the new token for the next run.
     */
    final void onSessionToken(String sessionToken) {
        // With "A" stored and "B" arriving, session A is ended and B stored. When the same token
        // arrives again, no end request goes out and it is stored again.
        String previousToken = takePreviousSessionToken();
        if (previousToken != null && !previousToken.equals(sessionToken)) {
            sendSessionEnd(previousToken);
        }
        savePreviousSessionToken(sessionToken);
    }

    private void handleLocationChanged(Location location) {
        if (options != null && options.isGpsEnabled() && locationHook != null) {
            locationHook.onLocationChanged(location);
        }
    }

    public static void nop() {}

    /**
     * Zero until startSession has run.
     */
    protected static long getStartTime() {
        return startTime;
    }

    public void setMainActivity(String mainActivityName) {
        this.mainActivityName = mainActivityName;
    }
}
