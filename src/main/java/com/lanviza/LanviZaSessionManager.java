/*
 * Runs one recording session for the host app. The constructor wires system services, an event
 * queue and a stack-trace reporter, which first resends saved traces. sendSessionStart then posts
 * device and build data, and the server reply handled by onSessionResponse supplies the session
 * token, options and event endpoint. That reply moves the event queue onto a client for the
 * endpoint, flushes queued events, and starts one Timer that drives the collectors, heartbeat,
 * crash task, optional screenshots and session cap. Two flags, paused and suspended, gate
 * resumeCollection, and crashes reach reportCrash whether or not a session exists yet.
 */
package com.lanviza;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanviza.capture.CaptureManager;
import com.lanviza.capture.CrashReport;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.core.EventQueue;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.crash.StackTraceReporter;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ResponseCallback;
import com.lanviza.logs.LogcatReader;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogListener;
import com.lanviza.logs.LogMonitor;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.lifecycle.ActivityLifecycleTracker;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.metrics.CollectorScheduler;
import com.lanviza.metrics.DataTracker;
import com.lanviza.metrics.LocationCollector;
import com.lanviza.metrics.MemoryCollector;
import com.lanviza.metrics.MemoryTracker;
import com.lanviza.metrics.OperatorCollector;
import com.lanviza.metrics.PackageTracker;
import com.lanviza.metrics.PhoneStateCollector;
import com.lanviza.metrics.ScreenTracker;
import com.lanviza.metrics.TrafficCollector;
import com.lanviza.metrics.WifiCollector;
import com.lanviza.accounts.AccountFinder;
import com.lanviza.utils.RecordingLock;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.SessionOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashListener so that GlobalCrashHandler, which is handed this instance in the
 * constructor, passes uncaught throwables to reportCrash.
 */
final class LanviZaSessionManager implements CrashListener {

	/**
	 * Read by the constructor for httpClient and by onSessionResponse for SessionConfig, so
	 * changing it affects only managers built, or replies handled, after the change.
	 */
	public static String baseUrl = "https://api.lanviza.com/services/";

	private static final String LIBC_NAME = "libc";
	private static final String DALVIK_NAME = "dalvikvm";
	private static final String MEMMALLOC_NAME = "memmalloc";
	private static final String NATIVE_CRYPTO_NAME = "NativeCrypto";

	private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
	private static final String CHECKPOINT_TAG = "lanviza-checkpoint";
	private static final String CORRELATION_TAG = "lanviza-correlation";
	private static final String CORRELATION_ID_TAG = "lanviza-correlation-id";

	private static final String TAG_KEY = "tag";
	private static final String LEVEL_KEY = "level";
	private static final String TEXT_KEY = "text";

	private static final String DEFAULT_ENDPOINT = "https://api.lanviza.com/services/";

	private final String apiKey;
	final Context appContext;
	/**
	 * Holds the session token as its key and the event endpoint as its value; stays null until a
	 * reply with status "ok" is handled, and getSessionToken, sendCorrelationId and reportCrash
	 * branch on that.
	 */
	KeyValuePair session;
	SessionOptions sessionOptions;
	SessionConfig sessionConfig;
	final long startTime;
	final ApiClient httpClient;
	/**
	 * Null until a successful session reply creates it for the endpoint address; the event queue
	 * then switches from httpClient to this client.
	 */
	ApiClient eventTransport;
	final EventQueue eventQueue;
	private final StackTraceReporter crashReporter;
	final boolean hasTaskPermission;
	final PackageManager packageManager;
	final ActivityManager activityManager;
	final TelephonyManager telephonyManager;
	final SensorManager sensorManager;
	LogMonitor logMonitor;
	ActivityLifecycleTracker activityCallbacks;
	final CollectorScheduler monitorGroup;
	final SessionTimeoutTask sessionTimeoutTask;
	final AccountManager accountManager;
	private final LocationCollector locationTracker;
	final TrafficCollector trafficCollector;
	String sessionUrl;
	/**
	 * Maps each context to the battery receiver registered on it, so a context is registered at
	 * most once and unregistering finds the exact receiver; weak keys let a context that is
	 * otherwise unreachable drop out of the map.
	 */
	WeakHashMap batteryReceivers = new WeakHashMap();
	/**
	 * Set once the correlation update has been sent, so later calls send nothing.
	 */
	private boolean correlationSent = false;
	private String correlationId;
	boolean networkAvailable = true;
	/**
	 * Set by pauseRecording and cleared by resumeRecording; kept apart from suspended so either
	 * one alone keeps collection stopped.
	 */
	boolean paused = false;
	private boolean suspended = false;
	/**
	 * These helpers are built during field initialization with a reference to this manager, before
	 * the constructor body has run.
	 */
	final SessionInfo sessionInfoSource = new SessionInfoImpl(this);
	final LogListener logListener = new LogBridge(this);
	private BatteryCallback batteryListener = new BatteryEventHandler(this);
	ScreenshotTask screenRecorder;

	/**
	 * The event queue first posts through httpClient on baseUrl; onSessionResponse later swaps in
	 * eventTransport, so events added before the reply go through the base client or wait for the
	 * flush.
	 */
	LanviZaSessionManager(Context context, String apiKey) {
		// store context
		this.appContext = context.getApplicationContext();
		this.apiKey = apiKey;
		// current time, for reference
		this.startTime = System.currentTimeMillis();
		this.httpClient = new ApiClient(baseUrl);
		this.eventQueue = new EventQueue();
		this.eventQueue.setClient(this.httpClient);
		// crashes go to crash handler
		GlobalCrashHandler.setListener(this);
		// crash reporter, keeping its data under the files dir
		final File filesDir = appContext.getFilesDir();
		// When the app has no files directory the reporter receives a null path instead of failing
		// here.
		this.crashReporter = new StackTraceReporter(httpClient, filesDir == null ? null : filesDir.getAbsolutePath());
		// make sure we send saved crashes
		this.crashReporter.sendSavedTraces();
		// can we see other applications and get tasks?
		this.hasTaskPermission = context.checkCallingOrSelfPermission("android.permission.GET_TASKS") == PackageManager.PERMISSION_GRANTED;
		this.packageManager = appContext.getPackageManager();
		// activity manager provides memory and running applications
		this.activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// telephony
		this.telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// sensors, for shake events
		this.sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		// location
		LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		// wifi
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		// connectivity service
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// update network status
		NetworkUtils.init(connectivityManager, wifiManager);
		// group multiple probes
		this.monitorGroup = new CollectorScheduler();
		// session terminator
		this.sessionTimeoutTask = new SessionTimeoutTask(this);
		this.accountManager = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
		// location collector
		this.locationTracker = new LocationCollector(this.eventQueue, locationManager);
		// network traffic usage tracker
		this.trafficCollector = new TrafficCollector(this.eventQueue);

		// Offline storage for the queue is only configured when a files directory path is
		// available; otherwise the queue has no directory set.
		if (sessionInfoSource.getFilesDirPath() != null) {
			String filesDirPath = sessionInfoSource.getFilesDirPath();
			eventQueue.setOfflineDir(new File(filesDirPath));
		}
	}

	/**
	 * Delegates to ScreenshotTask, which keeps its own record of views to hide in captured frames.
	 */
	static void markSecureView(View secureView) {
		ScreenshotTask.hideView(secureView);
	}

	/**
	 * Builds the same type-16 event that sendTypedEvent queues, but returns it without adding it
	 * to any queue.
	 */
	static Event createTypedEvent(int type) {
		Map<String, Object> payload = new HashMap<String, Object>(1);
		payload.put("type", type);
		return new Event(16, payload);
	}

	/**
	 * Parameters shared by the session start, checkpoint and no-session crash requests, so a field
	 * added here reaches all three.
	 */
	private RequestParams createBaseParams() {
		RequestParams params = new RequestParams();
		params.put(Constants.API_KEY, this.apiKey);
		params.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");
		params.put(Constants.PROTOCOL_VERSION, String.valueOf(2));
		params.put("platform", "0");
		params.put("bundleVersion", String.valueOf(CaptureManager.getVersionCode(this.appContext)));
		params.put("bundleShortVersion", CaptureManager.getVersionName(this.appContext));
		params.put("bundleDisplayName", CaptureManager.getTopAppLabel(this.activityManager, this.packageManager));
		String pkg = this.appContext.getApplicationContext().getPackageName();

		// A null package name is sent as the string "0" so the field is never missing.
		if (pkg == null) {
			pkg = "0";
		}
		params.put("bundleIdentifier", pkg);
		int testerId = SessionConfig.fetchTesterId(this.appContext);
		// A tester id of zero or less, for example when no tester has been saved, is put as a null
		// value rather than as "0".
		params.put("testerId", testerId > 0 ? String.valueOf(testerId) : null);
		return params;
	}

	/**
	 * Device info is built first; the reply goes to SessionStartHandler, and no session state
	 * changes until a reply is handled.
	 */
	final void sendSessionStart() {
		// generate device info json
		JSONObject deviceInfo = buildDeviceInfo();
		RequestParams params = createBaseParams();
		params.put(Constants.START_TIME, String.valueOf(this.startTime));
		params.put(Constants.DEVICE_DATA, deviceInfo.toString());
		params.put(Constants.INSTALLER_NAME, CaptureManager.getInstallerName(this.appContext));
		params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
		// send start message
		this.httpClient.startSession(params, new SessionStartHandler(this));
	}

	final void sendCheckpoint(String message) {
		// generate timestamp
		float elapsed = (System.currentTimeMillis() - this.startTime) / 1000.0f;
		RequestParams params = createBaseParams();
		// Before a session exists this is a single space rather than a token.
		params.put("sessionToken", this.getSessionToken());
		params.put(TEXT_KEY, message);
		params.put("timestamp", String.valueOf(elapsed));
		this.httpClient.sendFeedback(params, new LogFeedbackHandler(this));
	}

	/**
	 * Locations are dropped until options have been loaded from a session reply and GPS tracking
	 * is enabled in them.
	 */
	final void updateLocation(Location location) {
		if (this.sessionOptions == null || !this.sessionOptions.isGpsEnabled()) {
			return;
		}
		this.locationTracker.onLocationChanged(location);
		locationTracker.collect();
	}

	static void logCheckpoint(String checkpoint) {
		Log.v(CHECKPOINT_TAG, checkpoint);
	}

	/**
	 * A correlation id given before the session exists is kept and sent by a later call once
	 * session is set.
	 */
	final void sendCorrelationId(String identifier) {
		if (this.correlationId == null) {
			this.correlationId = identifier;
		}
		// Only the first identifier is kept and sent. The send happens at most once, and not at all
		// until a session exists.
		if (this.correlationSent || this.session == null) {
			return;
		}
		this.correlationSent = true;
		try {
			JSONObject data = new JSONObject();
			data.put("correlationId", this.correlationId);
			RequestParams params = new RequestParams();
			params.put("data", data.toString());
			params.put("sessionToken", this.getSessionToken());
			// Goes to the event endpoint client, which onSessionResponse creates right after it
			// sets session.
			this.eventTransport.updateSession(params, new ResponseCallback());
		}
		catch (JSONException exception) {
			// ignore exception
		}
	}

	final String getSessionUrl() {
		return this.sessionUrl;
	}

	/**
	 * With the record-on-background option set, collectors keep running while paused, but the
	 * screen recorder is always paused; before options exist collection is not paused at all.
	 */
	void pauseRecording() {
		this.paused = true;
		if (sessionOptions != null) {
			if (!sessionOptions.isRecordOnBackground()) {
				this.pauseCollection();
			}
		}
		this.pauseRecorder();
	}

	/**
	 * Stops collectors and the recorder whatever the options say, and keeps resumeCollection from
	 * restarting them until resume is called.
	 */
	public final void suspend() {
		this.suspended = true;
		this.pauseCollection();
		this.pauseRecorder();
	}

	/**
	 * Clearing paused is not enough on its own: resumeCollection still returns early while
	 * suspended is set.
	 */
	void resumeRecording() {
		this.paused = false;
		this.resumeCollection();
	}

	/**
	 * Symmetric to resumeRecording; e.g. suspend, then go to background and back, and collection
	 * restarts only after both resume and resumeRecording have run.
	 */
	public final void resume() {
		this.suspended = false;
		this.resumeCollection();
	}

	/**
	 * Pauses both collection and the recorder without touching either flag, unlike suspend.
	 */
	private void pauseAll() {
		this.pauseCollection();
		this.pauseRecorder();
	}

	/**
	 * The early return keeps either pause reason in force, and unlike startCollection this also
	 * unpauses the screen recorder.
	 */
	final void resumeCollection() {
		if (this.suspended || this.paused) {
			return;
		}
		if (this.logMonitor != null) {
			this.logMonitor.resume();
		}
		this.monitorGroup.resume();
		RecordingLock.resume();
		if (this.screenRecorder != null) {
			this.screenRecorder.setPaused(false);
		}
	}

	/**
	 * Leaves the screen recorder running; every caller in this class that needs it stopped also
	 * calls pauseRecorder.
	 */
	final void pauseCollection() {
		if (this.logMonitor != null) {
			this.logMonitor.pause();
		}
		this.monitorGroup.pause();
		RecordingLock.pause();
	}

	/**
	 * Resumes the same collectors as resumeCollection, but ignores both flags and leaves the
	 * recorder alone.
	 */
	private void startCollection() {
		if (this.logMonitor != null) {
			this.logMonitor.resume();
		}
		this.monitorGroup.resume();
		RecordingLock.resume();
	}

	/**
	 * No-op until video recording has been set up by a session reply.
	 */
	final void pauseRecorder() {
		if (this.screenRecorder != null) {
			this.screenRecorder.setPaused(true);
		}
	}

	private void resumeRecorder() {
		if (this.screenRecorder != null) {
			this.screenRecorder.setPaused(false);
		}
	}

	/**
	 * Runs one screenshot pass on the calling thread, in addition to the timer's scheduled runs.
	 */
	final void captureFrame() {
		if (this.screenRecorder != null) {
			this.screenRecorder.run();
		}
	}

	/**
	 * Any Throwable, including a missing JSON key, ends in the catch at the bottom and is logged;
	 * steps completed before the failure stay in effect, so the session can be partly set up.
	 */
	void onSessionResponse(String response) {
		// log server reply, with the tester's secret masked
		LanviZaSessionManager.logDebug("Received: " + response.replaceAll("\"secret\"\\s*:\\s*\"[^\"]*\"", "\"secret\":\"***\""));
		try {
			// convert to object
			JSONObject object = new JSONObject(response);

			// was response successful?
			String status = object.getString("status");
			// A status other than "ok" leaves the manager without a session, options or timer.
			if (status != null && status.equals("ok")) {
				// parse response and save in this object
				String sessionToken = object.getString("sessionToken");
				// store config
				sessionConfig = new SessionConfig(appContext, response, baseUrl);
				// set/override options
				if (object.has("options")) {
					String sessionOptionString = object.getString("options");
					// set options
					String[] split = sessionOptionString.split(",");
					OptionsParser parser = new OptionsParser(appContext);
					sessionOptions = parser.parseOptions(split);
					// save config
					eventQueue.setListener(sessionOptions);
					sessionConfig.saveOptions(sessionOptionString);
				} else {
					loadOptions(sessionConfig.getOptions());
				}
				// set upload url
				String endpointAddress = object.getString("endpointAddress");
				// prepend scheme and append path if no scheme is given
				if (!endpointAddress.startsWith("http://") && !endpointAddress.startsWith("https://")) {
					endpointAddress = "https://" + endpointAddress + "/services/";
				}

				logDebug("Using " + endpointAddress + " as our endpoint for events");
				// store credentials
				if (object.has("credentials")) {
					// Because && binds tighter than ||, credentials are saved either when
					// anonymous mode is enabled or when no accounts are found on the device.
					if (sessionOptions != null && sessionOptions.isAnonymousEnabled() || !AccountFinder.hasAccounts(accountManager)) {
						JSONObject credentials = object.getJSONObject("credentials");
						int testerId = credentials.getInt("testerId");
						String secret = credentials.getString("secret");
						sessionConfig.saveTester(testerId, secret);
					}
				}
				// save and store in object
				session = new KeyValuePair(sessionToken, endpointAddress);
				eventQueue.setConfig(session);
				eventQueue.sendEvents();
				eventTransport = new ApiClient(endpointAddress);
				eventQueue.setClient(eventTransport);
				eventQueue.flush();

				// parse session URL
				if (object.has("sessionUrl")) {
					this.sessionUrl = object.getString("sessionUrl");
				}

				logDebug("Installing hooks");
				// Everything from here to the end of the video and cap setup matches installHooks
				// step for step.
				sessionOptions.apply();

				// log collector
				if (sessionOptions.isLogcatEnabled()) {
					// read the log file if present, otherwise fall back to the legacy monitor
					if (hasLogcat()) {
						logMonitor = new LogFileReader(logListener);
					} else {
						logMonitor = new LogcatReader(logListener);
					}
					logMonitor.start();
				}

				if (sessionOptions.isCpuEnabled()) {
					DataTracker dataTracker = new DataTracker(eventQueue);
					monitorGroup.register(dataTracker);
				}

				if (sessionOptions.isNetworkEnabled()) {
					monitorGroup.register(this.trafficCollector);
				}

				// periodically monitor memory usage
				if (sessionOptions.isMemoryEnabled()) {
					MemoryCollector memoryCollector = new MemoryCollector(eventQueue, activityManager);
					monitorGroup.register(memoryCollector);
				}

				// if this application has the permission to get the task list, track it
				if (hasTaskPermission) {
					PackageTracker packageTracker = new PackageTracker(eventQueue, activityManager, packageManager);
					monitorGroup.register(packageTracker);
				}

				if (sessionOptions.isPhoneSignalEnabled()) {
					PhoneStateCollector phoneStateCollector = new PhoneStateCollector(eventQueue, telephonyManager);
					monitorGroup.register(phoneStateCollector);
				}

				// if shake-to-feedback is enabled, install it
				if (sessionOptions.isShakeForFeedback()) {
					FeedbackManager feedbackManager = new FeedbackManager(appContext, sessionInfoSource, sessionOptions);
					sensorManager.registerListener(feedbackManager.shakeDetector, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				}

				// The operator collector and, below, the memory tracker are registered whatever
				// the options say.
				OperatorCollector operatorCollector = new OperatorCollector(eventQueue, telephonyManager);
				monitorGroup.register(operatorCollector);

				// wifi status
				if (sessionOptions.isWifiEnabled()) {
					WifiCollector wifiCollector = new WifiCollector(eventQueue, NetworkUtils.getWifiManager());
					monitorGroup.register(wifiCollector);
				}

				if (sessionOptions.isScreenTrackingEnabled()) {
					ScreenTracker screenTracker = new ScreenTracker(eventQueue, sessionInfoSource);
					monitorGroup.register(screenTracker);
				}

				MemoryTracker memoryTracker = new MemoryTracker(eventQueue);
				monitorGroup.register(memoryTracker);

				// start our recording timer
				Timer timer = new Timer("lanviza-recorder");
				// start events worker (run now, then every second)
				timer.schedule(monitorGroup, 0, 1000);
				// start heartbeat worker (run now, then every 60 secs)
				timer.schedule(new HeartbeatTask(this), 0, 60000);
				// run once after 5 seconds
				timer.schedule(new CrashListenerTask(this), 5000);

				// Registered on the application context; skipped inside the method when battery
				// tracking is off.
				registerBatteryReceiver(appContext);
				// start video recorder
				if (sessionOptions != null) {
					if (sessionOptions.isVideoEnabled()) {
						screenRecorder = new ScreenshotTask(eventQueue, sessionOptions, sessionInfoSource,
								new ScreenshotUploadListener(this));
						// 4 frames per second, no delay
						timer.schedule(screenRecorder, 0, 250);
					}
				}

				// A cap of -1 means no limit; any other value is the delay in milliseconds before
				// the timeout task runs once.
				if (sessionOptions.getSessionLengthCap() != -1) {
					// setup session timeout task
					timer.schedule(sessionTimeoutTask, sessionOptions.getSessionLengthCap());
				}

				// register for all lifecycle callbacks
				activityCallbacks = new ActivityLifecycleTracker(new ActivityLifecycleHandler(this));
				// Lifecycle callbacks exist from API 14; on older devices the tracker is created
				// but never registered.
				if (Build.VERSION.SDK_INT >= 14) {
					Application app = ((Application) appContext.getApplicationContext());
					app.registerActivityLifecycleCallbacks(activityCallbacks);
				}

				// if the server asks for build info, send over the app icon, activity classes and permissions
				if (object.has("requestBuildInfo")) {

					try {
						Drawable drawable = CaptureManager.getAppIcon(appContext);
						byte[] iconAsBytes = null;
						// An icon that is not a BitmapDrawable (vector, adaptive) is drawn into a
						// bitmap of its own size. Any failure is swallowed by the outer catch.
						if (drawable != null) {
							Bitmap icon;
							if (drawable instanceof BitmapDrawable) {
								icon = ((BitmapDrawable) drawable).getBitmap();
							} else {
								icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
								drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
								drawable.draw(new Canvas(icon));
							}
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							icon.compress(Bitmap.CompressFormat.PNG, 80, stream);
							iconAsBytes = stream.toByteArray();
						}

						List<String> activityNames = CaptureManager.getActivityNames(appContext);
						List<String> requestedPermissions = CaptureManager.getRequestedPermissions(appContext);

						RequestParams params = new RequestParams();
						// The token is read through sessionInfoSource, which by this point sees
						// the session set above.
						params.put("sessionToken", sessionInfoSource.getSession().getKey());
						params.put("activities", new JSONArray(activityNames).toString());
						params.put("permissions", new JSONArray(requestedPermissions).toString());

						if (iconAsBytes != null) {
							params.putFile("icon", new ByteArrayInputStream(iconAsBytes), "icon.jpeg", "image/png");
						}

						// Posted to the base client, not the event endpoint; the reply is passed
						// to a plain ResponseCallback.
						httpClient.post(Constants.BUILD_INFO_ENDPOINT, params, new ResponseCallback());
					} catch (Throwable t) {
						// ignore
					}
				}
			}
		}
		catch (Throwable exception) {
			Log.e("TESTFAIRYSDK", "Throwable", exception);
		}
	}

	/**
	 * Sends the same icon, activity and permission data as the build-info branch of
	 * onSessionResponse, but casts the icon straight to BitmapDrawable; any other icon type
	 * throws, the catch swallows it, and nothing is posted.
	 */
	private void sendAppSnapshot() {

		try {
			Drawable drawable = CaptureManager.getAppIcon(appContext);
			byte[] iconAsBytes = null;
			if (drawable != null) {
				Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 80, stream);
				iconAsBytes = stream.toByteArray();
			}

			List<String> activityNames = CaptureManager.getActivityNames(appContext);
			List<String> requestedPermissions = CaptureManager.getRequestedPermissions(appContext);

			RequestParams params = new RequestParams();
			params.put("sessionToken", sessionInfoSource.getSession().getKey());
			params.put("activities", new JSONArray(activityNames).toString());
			params.put("permissions", new JSONArray(requestedPermissions).toString());

			if (iconAsBytes != null) {
				params.putFile("icon", new ByteArrayInputStream(iconAsBytes), "icon.jpeg", "image/png");
			}

			httpClient.post(Constants.BUILD_INFO_ENDPOINT, params, new ResponseCallback());
		} catch (Throwable t) {
			// ignore
		}

	}

	/**
	 * Returns a single space when no session exists, so request parameters always get a non-null
	 * token string.
	 */
	private String getSessionToken() {
		return this.session == null ? " " : this.session.getKey();
	}

	/**
	 * Most values are stored as strings; if any step throws, the fields added so far are returned
	 * and the rest are missing.
	 */
	final JSONObject buildDeviceInfo() {
		JSONObject object = new JSONObject();
		try {
			DeviceInfo info = new DeviceInfo();

			int cpuCores = info.getCpuCount();
			DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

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
			object.put("screenWidth", String.valueOf(metrics.widthPixels));
			object.put("screenHeight", String.valueOf(metrics.heightPixels));
			object.put("screenDensity", String.valueOf(metrics.densityDpi));
			object.put("cpuCores", String.valueOf(cpuCores));
			object.put("abi", Build.CPU_ABI);
			object.put("abi2", Build.CPU_ABI2);
			// Taken from DeviceInfo, which the key treats as the total memory size in kilobytes.
			object.put("memorySize", String.valueOf(info.getTotalMemoryKb()));
			object.put("osVersion", System.getProperty("os.version"));
			object.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
			object.put("localeCountry", Locale.getDefault().getCountry());
			object.put("localeLanguage", Locale.getDefault().getLanguage());
		}
		catch (Exception exception) {
			// ignore, return what was collected so far
		}
		// return this object
		return object;
	}

	/**
	 * Same parsing as the server-options branch, but the options are only parsed and handed to the
	 * queue, not saved again.
	 */
	private void loadOptions(String commaDelimitedOptions) {
		// set options
		String[] split = commaDelimitedOptions.split(",");
		OptionsParser parser = new OptionsParser(appContext);
		sessionOptions = parser.parseOptions(split);
		// save config
		eventQueue.setListener(sessionOptions);
	}

	/**
	 * Queues a type-16 event whose only payload entry is the given type value.
	 */
	void sendTypedEvent(int type) {
		Map<String, Object> payload = new HashMap<String, Object>(1);
		payload.put("type", type);
		Event event = new Event(16, payload);
		this.eventQueue.addEvent(event);
	}

	@Override
	public final void reportCrash(Throwable exception) {
		// With a session, the reporter saves and sends the trace under the token; otherwise a
		// standalone report goes straight to the crash endpoint with no callback.
		if (session != null) {
			crashReporter.saveAndSend(session.getKey(), exception);
		} else {
			// no session yet, send the crash with device data
			RequestParams params = this.createBaseParams();
			params.put("stackTrace", CrashReport.stackTraceToString(exception));
			params.put("message", exception.getMessage());
			// This is the session start time in whole seconds, not the crash time, e.g. a start of
			// 1,700,000,000,123 ms gives 1700000000.
			params.put("timestamp", String.valueOf(this.startTime / 1000L));
			String deviceData = this.buildDeviceInfo().toString();
			params.put("deviceData", deviceData);
			this.httpClient.post(Constants.CRASH_ENDPOINT, params, null);
		}
	}

	/**
	 * Acts only on a change of state, so repeated notifications add no duplicate events; only the
	 * return of the network flushes the queue.
	 */
	void onNetworkAvailable() {
		if (!networkAvailable) {
			networkAvailable = true;
			Map<String, Object> eventData = new HashMap<String, Object>(2);
			eventData.put("data", "true");
			Event event = new Event(15, eventData);
			this.eventQueue.addEvent(event);
			Log.d("TESTFAIRYSDK", "Data network is available again");
			this.eventQueue.flush();
		}
	}

	/**
	 * Queues an event with "data" set to "false" but does not flush, since there is no network to
	 * send through.
	 */
	void onNetworkUnavailable() {
		if (networkAvailable) {
			networkAvailable = false;
			Map<String, Object> eventData = new HashMap<String, Object>(2);
			eventData.put("data", "false");
			Event event = new Event(15, eventData);
			this.eventQueue.addEvent(event);
			Log.d("TESTFAIRYSDK", "Data network is unavailable");
		}
	}

	/**
	 * Repeats the collector, timer, battery, video and cap setup of onSessionResponse, without
	 * lifecycle registration or build info; each call creates a new Timer and registers collectors
	 * again, and sessionOptions must already be set.
	 */
	private void installHooks() {
		logDebug("Installing hooks");
		sessionOptions.apply();

		// log collector
		if (sessionOptions.isLogcatEnabled()) {
			// read the log file if present, otherwise fall back to the legacy monitor
			if (hasLogcat()) {
				logMonitor = new LogFileReader(logListener);
			} else {
				logMonitor = new LogcatReader(logListener);
			}
			logMonitor.start();
		}

		if (sessionOptions.isCpuEnabled()) {
			DataTracker dataTracker = new DataTracker(eventQueue);
			monitorGroup.register(dataTracker);
		}

		if (sessionOptions.isNetworkEnabled()) {
			monitorGroup.register(this.trafficCollector);
		}

		// periodically monitor memory usage
		if (sessionOptions.isMemoryEnabled()) {
			MemoryCollector memoryCollector = new MemoryCollector(eventQueue, activityManager);
			monitorGroup.register(memoryCollector);
		}

		// if this application has the permission to get the task list, track it
		if (hasTaskPermission) {
			PackageTracker packageTracker = new PackageTracker(eventQueue, activityManager, packageManager);
			monitorGroup.register(packageTracker);
		}

		if (sessionOptions.isPhoneSignalEnabled()) {
			PhoneStateCollector phoneStateCollector = new PhoneStateCollector(eventQueue, telephonyManager);
			monitorGroup.register(phoneStateCollector);
		}

		// if shake-to-feedback is enabled, install it
		if (sessionOptions.isShakeForFeedback()) {
			FeedbackManager feedbackManager = new FeedbackManager(appContext, sessionInfoSource, sessionOptions);

			sensorManager.registerListener(
					feedbackManager.shakeDetector,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		OperatorCollector operatorCollector = new OperatorCollector(eventQueue, telephonyManager);
		monitorGroup.register(operatorCollector);

		// wifi status
		if (sessionOptions.isWifiEnabled()) {
			WifiCollector wifiCollector = new WifiCollector(eventQueue, NetworkUtils.getWifiManager());
			monitorGroup.register(wifiCollector);
		}

		if (sessionOptions.isScreenTrackingEnabled()) {
			ScreenTracker screenTracker = new ScreenTracker(eventQueue, sessionInfoSource);
			monitorGroup.register(screenTracker);
		}

		MemoryTracker memoryTracker = new MemoryTracker(eventQueue);
		monitorGroup.register(memoryTracker);

		// start our recording timer
		Timer timer = new Timer("lanviza-recorder");
		// start events worker (run now, then every second)
		timer.schedule(monitorGroup, 0, 1000);
		// start heartbeat worker (run now, then every 60 secs)
		timer.schedule(new HeartbeatTask(this), 0, 60000);
		// run once after 5 seconds
		timer.schedule(new CrashListenerTask(this), 5000);

		registerBatteryReceiver(appContext);
		// start video recorder
		if (sessionOptions != null) {
			if (sessionOptions.isVideoEnabled()) {
				screenRecorder = new ScreenshotTask(eventQueue, sessionOptions, sessionInfoSource,
						new ScreenshotUploadListener(this));
				// 4 frames per second, no delay
				timer.schedule(screenRecorder, 0, 250);
			}
		}

		if (sessionOptions.getSessionLengthCap() != -1) {
			// setup session timeout task
			timer.schedule(sessionTimeoutTask, sessionOptions.getSessionLengthCap());
		}
	}

	/**
	 * Logged at verbose level, so these messages only show when verbose logging is visible.
	 */
	static void logDebug(String message) {
		Log.v("TESTFAIRYSDK", message);
	}

	private static void logError(String message, Throwable exception) {
		Log.e("TESTFAIRYSDK", message, exception);
	}

	/**
	 * Decides between LogFileReader and LogcatReader by whether this device node exists.
	 */
	private static boolean hasLogcat() {
		return new File("/dev/log/main").exists();
	}

	/**
	 * Keeps only views whose context is not an Activity; a null or empty array yields the shared
	 * immutable empty list.
	 */
	private static List filterViews(View[] viewsToFilter) {
		if (viewsToFilter == null || viewsToFilter.length == 0) {
			return Collections.emptyList();
		}
		else {
			List<View> visibleViews = new ArrayList<View>(viewsToFilter.length);
			for (View view : viewsToFilter) {
				if (!(view.getContext() instanceof Activity)) {
					visibleViews.add(view);
				}
			}
			return visibleViews;
		}
	}

	/**
	 * Registers at most one receiver per context, only when battery tracking is enabled; with no
	 * options yet the call throws, the catch swallows it, and nothing is registered.
	 */
	void registerBatteryReceiver(Context context) {
		try {
			if (sessionOptions.isBatteryEnabled()) {
				if (!batteryReceivers.containsKey(context)) {
					IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					BatteryReceiver receiver = new BatteryReceiver();
					receiver.setCallback(batteryListener);
					context.registerReceiver(receiver, intentFilter);
					batteryReceivers.put(context, receiver);
					LanviZaSessionManager.logDebug("Registered battery receiver " + receiver + " on " + context);
				}
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Only receivers recorded in batteryReceivers are unregistered, and each is removed from the
	 * map first so a second call does nothing.
	 */
	void unregisterBatteryReceiver(Context context) {
		try {
			if (sessionOptions.isBatteryEnabled()) {
				BroadcastReceiver removed = (BroadcastReceiver) batteryReceivers.remove(context);
				if (removed != null) {
					LanviZaSessionManager.logDebug("Unregistering battery receiver " + removed + " from context " + context);
					context.unregisterReceiver(removed);
				}
			}
		} catch (Throwable t) {
			// ignore
		}
	}

}
