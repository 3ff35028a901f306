/*
 * Read-only view of session state: crash handling, configuration, session data and JSON, files
 * directory, whether the session is active, and its start time.
 */
package com.lanviza.lifecycle;

import com.lanviza.KeyValuePair;
import com.lanviza.SessionConfig;

import org.json.JSONObject;

public interface SessionInfo {
    boolean isHandlingCrash();

    SessionConfig getSessionConfig();

    KeyValuePair getSession();

    String getFilesDirPath();

    JSONObject getSessionJson();

    boolean isSessionActive();

    long getSessionStartTime();
}
