/*
 * Mutable holder of session recording settings behind the SessionOptions interface, filled in by
 * OptionsParser and read through its getters. Every boolean starts off and is switched on by its
 * enable method. The numeric settings start at the defaults OptionsParser uses: JPEG quality 80, a
 * 15-minute session cap, a one-second screenshot interval and video scale 1.0. apply only logs the
 * toString summary, which leaves out video scale, front camera, screen tracking and feedback
 * options.
 */
package com.lanviza.options;

import android.util.Log;

import com.lanviza.SdkConstants;

public final class Options implements SessionOptions {
    /**
     * JPEG quality; the parser only ever sets 80, 64 or 32, and the setter takes any int without a
     * check.
     */
    private int jpegQuality = 80;
    /**
     * Size multiplier for video: 1.0 by default, and 0.5 from the parser for any quality other
     * than high when it has a context.
     */
    private float videoScale = 1.0f;
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    /**
     * Switched on by the video=wifi, video-only-wifi and data-only-wifi tokens.
     */
    private boolean videoOnlyWifiEnabled = false;
    /**
     * Switched on only by the data-only-wifi token.
     */
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean videoFrontCamera = false;
    private boolean hideUserInput = false;
    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean testerEmailVerifyNeeded = false;
    private boolean anrEnabled = false;
    /**
     * Read through isScreenTrackingEnabled; it does not appear in toString.
     */
    private boolean screenTrackingEnabled = false;
    /**
     * Comma-separated list handed to the feedback screen, e.g. "email-required".
     */
    private String feedbackOptions = "";

    /**
     * Milliseconds: 15 * 60 * 1000 = 900000. The parser stores -1 here to mean unlimited.
     */
    private long sessionLengthCap = 15 * 60 * 1000;
    /**
     * Milliseconds between screenshots; the parser clamps what it passes to between 500 and 5000.
     */
    private long screenshotInterval = 1 * 1000;

    @Override
    public final int getJpegQuality() {
        return jpegQuality;
    }

    @Override
    public final boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    @Override
    public final boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    @Override
    public final boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public final boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    @Override
    public final boolean isDataOnlyWifiEnabled() {
        return dataOnlyWifiEnabled;
    }

    @Override
    public final boolean isCpuEnabled() {
        return cpuEnabled;
    }

    @Override
    public final boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    @Override
    public final boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    @Override
    public final boolean isPhoneSignalEnabled() {
        return phoneSignalEnabled;
    }

    @Override
    public final boolean isGpsEnabled() {
        return gpsEnabled;
    }

    @Override
    public final boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public final boolean isBatteryEnabled() {
        return batteryEnabled;
    }

    @Override
    public final boolean isNetworkEnabled() {
        return networkEnabled;
    }

    @Override
    public final boolean isShakeForFeedback() {
        return shakeForFeedback;
    }

    @Override
    public final boolean isVideoFrontCamera() {
        return videoFrontCamera;
    }

    @Override
    public final boolean isAnrEnabled() {
        return anrEnabled;
    }

    @Override
    public final long getSessionLengthCap() {
        // May be -1, which the parser uses for an unlimited session; callers must treat a negative
        // value as no cap.
        return sessionLengthCap;
    }

    @Override
    public final boolean isHideUserInput() {
        return hideUserInput;
    }

    @Override
    public final boolean isRecordOnBackground() {
        return recordOnBackground;
    }

    @Override
    public final boolean isAnonymousEnabled() {
        return anonymousEnabled;
    }

    @Override
    public final boolean isTesterEmailVerifyNeeded() {
        return testerEmailVerifyNeeded;
    }

    /**
     * No range check here; the parser passes only 80, 64 or 32.
     */
    public final void setJpegQuality(final int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * No range check; the parser passes only 1.0 or 0.5.
     */
    public final void setVideoScale(final float videoScale) {
        this.videoScale = videoScale;
    }

    @Override
    public final float getVideoScale() {
        return videoScale;
    }

    public final void enableLogcat(final boolean enabled) {
        logcatEnabled = true;
    }

    public final void enableMemory(final boolean enabled) {
        memoryEnabled = true;
    }

    /**
     * Also called by the video=wifi token, together with enableVideoOnlyWifi.
     */
    public final void enableVideo(final boolean enabled) {
        videoEnabled = true;
    }

    public final void enableVideoOnlyWifi(final boolean enabled) {
        videoOnlyWifiEnabled = true;
    }

    /**
     * Called only for data-only-wifi, which also switches video-only-wifi on.
     */
    public final void enableDataOnlyWifi(final boolean enabled) {
        dataOnlyWifiEnabled = true;
    }

    public final void enableCpu(final boolean enabled) {
        cpuEnabled = true;
    }

    public final void enablePhoneSignal(final boolean enabled) {
        phoneSignalEnabled = true;
    }

    public final void enableGps(final boolean enabled) {
        gpsEnabled = true;
    }

    public final void enableWifi(final boolean enabled) {
        wifiEnabled = true;
    }

    public final void enableMicrophone(final boolean enabled) {
        microphoneEnabled = true;
    }

    /**
     * Called for the record-audio token, separately from enableMicrophone, which the mic token
     * calls.
     */
    public final void enableRecordAudio(final boolean enabled) {
        recordAudioEnabled = true;
    }

    public final void enableBattery(final boolean enabled) {
        batteryEnabled = true;
    }

    public final void enableNetwork(final boolean enabled) {
        networkEnabled = true;
    }

    /**
     * Takes milliseconds; -1 is how the parser encodes unlimited.
     */
    public final void setSessionLengthCap(long millis) {
        sessionLengthCap = millis;
    }

    @Override
    public final long getScreenshotInterval() {
        return screenshotInterval;
    }

    /**
     * Milliseconds; there is no clamping here because the parser clamps before calling.
     */
    public final void setScreenshotInterval(final long millis) {
        screenshotInterval = millis;
    }

    public final void enableShakeForFeedback(final boolean enabled) {
        shakeForFeedback = true;
    }

    public final void enableVideoFrontCamera(final boolean enabled) {
        videoFrontCamera = true;
    }

    public final void enableHideUserInput(final boolean enabled) {
        hideUserInput = true;
    }

    public final void enableRecordOnBackground(final boolean enabled) {
        recordOnBackground = true;
    }

    public final void enableAnonymous(final boolean enabled) {
        anonymousEnabled = true;
    }

    /**
     * Backs isTesterEmailVerifyNeeded and is called for the verify-email token.
     */
    public final void enableVerifyEmail(final boolean enabled) {
        testerEmailVerifyNeeded = true;
    }

    public final void enableAnr(final boolean enabled) {
        anrEnabled = true;
    }

    public final void enableScreenTracking(final boolean enabled) {
        screenTrackingEnabled = true;
    }

    /**
     * Stored as given.
     */
    public final void setFeedbackOptions(final String feedbackOptions) {
        // The parser passes only the single token email-required, so a later call replaces the
        // value rather than adding to it.
        this.feedbackOptions = feedbackOptions;
    }

    /**
     * Nothing is switched globally by these options; applying them logs what the session uses.
     */
    @Override
    public final void apply() {
        // The logged text comes entirely from toString.
        Log.v(SdkConstants.logTag, "Session options: " + this);
    }

    @Override
    public final String getFeedbackOptions() {
        return feedbackOptions;
    }

    /**
     * Screenshots are sent only while a network is connected.
     */
    @Override
    public final boolean requiresNetworkCheck() {
        // Returns the constant true, whatever the fields hold.
        return true;
    }

    @Override
    public final boolean isScreenTrackingEnabled() {
        return screenTrackingEnabled;
    }

    @Override
    public final String toString() {
        // String.format pairs each placeholder with the arguments in order, so adding a field
        // means putting it at the same position in both the pattern and the argument list. %b
        // prints true or false, and %d prints the caps as raw milliseconds.
        return String.format("Options{"
            + "jpegQuality=%d,"
            + " logcatEnabled=%b,"
            + " memoryEnabled=%b,"
            + " videoEnabled=%b,"
            + " videoOnlyWifiEnabled=%b,"
            + " dataOnlyWifiEnabled=%b,"
            + " cpuEnabled=%b,"
            + " phoneSignalEnabled=%b,"
            + " gpsEnabled=%b,"
            + " wifiEnabled=%b,"
            + " microphoneEnabled=%b,"
            + " batteryEnabled=%b,"
            + " networkEnabled=%b,"
            + " sessionLengthCap=%d,"
            + "screenshotInterval=%d,"
            + " shakeForFeedback=%b,"
            + " hideUserInput=%b,"
            + " recordOnBackground=%b,"
            + " anonymousEnabled=%b,"
            + " testerEmailVerifyNeeded=%b,"
            + " anrEnabled=%b,"
            + " recordAudioEnabled=%b}",
            jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled,
            dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled,
            microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap, screenshotInterval,
            shakeForFeedback, hideUserInput, recordOnBackground, anonymousEnabled, testerEmailVerifyNeeded,
            anrEnabled, recordAudioEnabled);
    }


}
