package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.util.Log;

/**
 * Public entry point of the SDK. Every activity may call begin; only the first call starts a
 * session, the later ones find the manager already in place.
 */
public final class LanviZa {

    /**
     * One session manager per process.
     */
    private static LanviZaSessionManager core;

    private LanviZa() {
    }

    /**
     * Starts recording a session for the given app token. Nothing thrown here reaches the app.
     */
    public static synchronized void begin(Context context, String appToken) {
        // A second begin keeps the running session. A null context or token starts nothing.
        if (core != null || context == null || appToken == null) {
            return;
        }
        try {
            // If sendSessionStart throws, core is already set, so later begin calls return early.
            // Only a failing constructor leaves core null for a retry.
            core = new LanviZaSessionManager(context, appToken);
            core.sendSessionStart();
        } catch (Throwable t) {
            Log.e(SdkConstants.logTag, "Could not start LanviZa session", t);
        }
    }

    /**
     * Sends a checkpoint text under the session's token. Does nothing before begin.
     */
    public static synchronized void sendCheckpoint(String text) {
        if (core != null) {
            core.sendCheckpoint(text);
        }
    }

    /**
     * Hands a location to the session; it is recorded when the session's options enable gps.
     * Does nothing before begin.
     */
    public static synchronized void updateLocation(Location location) {
        if (core != null) {
            core.updateLocation(location);
        }
    }

    /**
     * Points the SDK at a server, e.g. "http://host:port/services/". Must be called before begin.
     */
    public static void setServerUrl(String url) {
        // Sets a static field shared by every session manager. Nothing here checks the form of the
        // url.
        LanviZaSessionManager.baseUrl = url;
    }
}
