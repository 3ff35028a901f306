/*
 * Exposes session manager state through SessionInfo by reading its fields directly, so every
 * answer reflects the manager's current values.
 */
package com.lanviza;

import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.lifecycle.SessionInfo;

import java.io.File;

import org.json.JSONObject;

final class SessionInfoImpl implements SessionInfo {
    private LanviZaSessionManager app;

    SessionInfoImpl(LanviZaSessionManager app) {
        this.app = app;
    }

    @Override
    public final boolean isHandlingCrash() {
        return GlobalCrashHandler.isHandlingCrash();
    }

    @Override
    public final SessionConfig getSessionConfig() {
        return app.sessionConfig;
    }

    @Override
    public final KeyValuePair getSession() {
        return app.session;
    }

    @Override
    public final String getFilesDirPath() {
        File path = app.appContext.getFilesDir();
        // Null is passed on when the context reports no files directory.
        if (null == path) {
            return null;
        }
        return path.getAbsolutePath();
    }

    @Override
    public final JSONObject getSessionJson() {
        return app.buildDeviceInfo();
    }

    @Override
    public final boolean isSessionActive() {
        // Active needs a session and either a cap of -1, meaning no limit, or a current time at or
        // before start plus cap. With start 1000 and cap 60000, the session stays active through
        // 61000.
        return (null != app.session
                && (app.sessionOptions.getSessionLengthCap() == -1
                || System.currentTimeMillis() <= (app.startTime +
                app.sessionOptions.getSessionLengthCap())));
    }

    @Override
    public final long getSessionStartTime() {
        return app.startTime;
    }

}
