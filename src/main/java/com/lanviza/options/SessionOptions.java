package com.lanviza.options;

/**
 * Read-only view of the recording settings the server sent for this session.
 */
public interface SessionOptions {
    int getJpegQuality();

    boolean isLogcatEnabled();

    boolean isMemoryEnabled();

    boolean isVideoEnabled();

    boolean isVideoOnlyWifiEnabled();

    boolean isDataOnlyWifiEnabled();

    boolean isCpuEnabled();

    boolean isMicrophoneEnabled();

    boolean isRecordAudioEnabled();

    boolean isPhoneSignalEnabled();

    boolean isGpsEnabled();

    boolean isWifiEnabled();

    boolean isBatteryEnabled();

    boolean isNetworkEnabled();

    boolean isShakeForFeedback();

    /**
     * When on, the floating front-camera overlay is shown and its frames are handed on about once
     * a second.
     */
    boolean isVideoFrontCamera();

    /**
     * Read by the responsiveness check on every recorder tick, so turning it off stops probing at
     * the next tick.
     */
    boolean isAnrEnabled();

    long getSessionLengthCap();

    boolean isHideUserInput();

    boolean isRecordOnBackground();

    boolean isAnonymousEnabled();

    boolean isTesterEmailVerifyNeeded();

    float getVideoScale();

    long getScreenshotInterval();

    void apply();

    String getFeedbackOptions();

    boolean requiresNetworkCheck();

    boolean isScreenTrackingEnabled();
}
