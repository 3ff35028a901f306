package com.lanviza;

/**
 * Request parameter names, server paths, intent extras and log/dialog texts shared by the SDK.
 * Paths are relative to a server base url ending in "/services/".
 */
public final class Constants {

    // startSession request parameters
    public static final String API_KEY = "apiKey";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String PROTOCOL_VERSION = "protocolVersion";
    public static final String START_TIME = "startTime";
    public static final String DEVICE_DATA = "deviceData";
    /**
     * An alias, not a separate parameter: SESSION_INFO sends under the same "deviceData" name as
     * DEVICE_DATA.
     */
    public static final String SESSION_INFO = DEVICE_DATA;
    public static final String INSTALLER_NAME = "installer";
    public static final String APP_INSTANCE_ID = "identity";
    /**
     * The PARAM_ names are aliases of the names above. Changing one value changes what both send.
     */
    public static final String PARAM_IDENTITY = APP_INSTANCE_ID;
    public static final String PARAM_START_TIME = START_TIME;
    public static final String PARAM_DEVICE_DATA = DEVICE_DATA;
    public static final String PARAM_INSTALLER = INSTALLER_NAME;
    public static final String PARAM_SDK_VERSION = SDK_VERSION;
    public static final String PARAM_PROTOCOL_VERSION = PROTOCOL_VERSION;

    // server paths and methods
    public static final String BUILD_INFO_ENDPOINT = "sendBuildInfo";
    public static final String CRASH_ENDPOINT = "sendEarlyCrash";
    public static final String AUDIO_UPLOAD_PATH = "sendAudio";
    public static final String CREATE_TESTER_METHOD = "createTester";
    public static final String VERIFY_TESTER_METHOD = "verifyTester";

    // feedback screen intent extras
    public static final String EXTRA_SESSION_TOKEN = "sessionToken";
    public static final String EXTRA_SESSION_DURATION = "sessionDuration";
    /**
     * EXTRA_TIMESTAMP is the same key as EXTRA_SESSION_DURATION, so an intent holds only one value
     * for both.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_SESSION_DURATION;
    public static final String EXTRA_SERVER_ENDPOINT = "serverEndpoint";
    public static final String EXTRA_ENDPOINT = EXTRA_SERVER_ENDPOINT;
    /**
     * EXTRA_SERVER_ENDPOINT, EXTRA_ENDPOINT and EXTRA_SESSION_IDENTIFIER all resolve to
     * "serverEndpoint". Putting one overwrites the others.
     */
    public static final String EXTRA_SESSION_IDENTIFIER = EXTRA_ENDPOINT;
    public static final String EXTRA_FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String EXTRA_METRICS = "metrics";

    // feedback texts
    public static final String SHAKE_LOG_MESSAGE = "Shake detected, asking for feedback";
    public static final String FEEDBACK_PROMPT_LOG = SHAKE_LOG_MESSAGE;
    public static final String FEEDBACK_DIALOG_TITLE = "Would you like to send feedback?";
    public static final String FEEDBACK_CLOSED_MESSAGE = "Feedback screen closed";
    public static final String FEEDBACK_SENT_MESSAGE = "Feedback sent";
    public static final String FEEDBACK_FAILED_MESSAGE = "Failed to send feedback";

    // welcome screen
    public static final String GENERIC_ERROR_MESSAGE = "Something went wrong, please try again later.";
    public static final String CONNECTION_ERROR_MESSAGE = "Could not connect to the server, please check your internet connection.";
    public static final String TOS_ACCEPTED_KEY = "tosAccepted";
    public static final String LAUNCH_ERROR_MESSAGE = "Could not launch main activity";
    public static final String SINGLE_ACCOUNT_MESSAGE = "One account on device, using it";
    public static final String CHOOSE_ACCOUNT_TITLE = "Choose your account";
    public static final String ADD_ACCOUNT_LABEL = "Add account\u2026";

    // screenshots
    public static final String ACTIVITY_KEY = "activity";
    public static final String SCREENSHOT_SENT = "Screenshot sent for ";
    public static final String SCREENSHOT_SEND_FAILED = "Failed to send screenshot";
    public static final String SCREENSHOT_RESEND_FAILED = "Failed to resend screenshot";
    /**
     * Aliases of the two messages above, not separate texts.
     */
    public static final String SCREENSHOT_LOG_PREFIX = SCREENSHOT_SENT;
    public static final String SCREENSHOT_ERROR_MSG = SCREENSHOT_SEND_FAILED;
    public static final String BLANK_SCREENSHOT_SKIPPED = "Blank screenshot, skipping";
    public static final String BLANK_SCREENSHOT_MSG = BLANK_SCREENSHOT_SKIPPED;
    public static final String BITMAP_OOM_MESSAGE = "Out of memory creating bitmap";
    /**
     * Fully qualified class names kept as strings, so those libraries are not needed to compile
     * this class.
     */
    public static final String OVERLAID_SURFACE_CLASS = "com.google.android.youtube.player.internal.OverlaySurfaceView";
    public static final String RENDERER_SURFACE_CLASS = "org.cocos2dx.lib.Cocos2dxGLSurfaceView";
    public static final String RENDERER_FIELD_NAME = "mSurfaceHolder";
    public static final String UNEXPECTED_RENDERER_MESSAGE = "Unexpected renderer type";
    public static final String RENDERER_CLEARED_MESSAGE = "Cleared renderer ";
    /**
     * A package prefix, not a full class name.
     */
    public static final String REGION_VIEW_CLASS = "com.google.android.gms.ads";

    // startActivity event keys
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ACTION = "action";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_RESOLVED_ACTIVITIES = "resolvedActivities";

    /**
     * Holds constants only and is never instantiated.
     */
    private Constants() {
    }
}
