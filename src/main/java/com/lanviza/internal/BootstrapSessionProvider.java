package com.lanviza.internal;

import com.lanviza.KeyValuePair;
import com.lanviza.SessionConfig;
import com.lanviza.crash.CrashHandler;
import com.lanviza.lifecycle.SessionInfo;

import org.json.JSONObject;

/**
 * Exposes Bootstrap session state through the SessionInfo interface; every call reads the current
 * singleton, so results follow later changes.
 */
final class BootstrapSessionProvider implements SessionInfo {
    @Override
    public final boolean isHandlingCrash() {
        return CrashHandler.isHandlingCrash();
    }

    @Override
    public final SessionConfig getSessionConfig() {
        return Bootstrap.getInstance().getSessionAsset();
    }

    @Override
    public final KeyValuePair getSession() {
        return Bootstrap.getInstance().getSession();
    }

    @Override
    public final String getFilesDirPath() {
        return Bootstrap.getInstance().filesDir;
    }

    @Override
    public final JSONObject getSessionJson() {
        return Bootstrap.getInstance().getDeviceData();
    }

    /**
     * With a duration of 60000 and a start of 1000, the session counts as active through time
     * 61000 inclusive.
     */
    @Override
    public final boolean isSessionActive() {
        // A session exists and has not outlived its configured duration (-1 means unlimited)
        return Bootstrap.getInstance().getSession() != null &&
                (Bootstrap.options.getSessionLengthCap() == -1 ||
                        System.currentTimeMillis() <= Bootstrap.startTime + Bootstrap.options.getSessionLengthCap());
    }

    @Override
    public final long getSessionStartTime() {
        return Bootstrap.startTime;
    }
}
