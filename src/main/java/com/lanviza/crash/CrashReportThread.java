/*
 * Builds a JSON crash record from a throwable, saves it to a trace file and posts it with the
 * session token, all on its own thread so that CrashHandler can start it and join it. run turns
 * the throwable into stack-trace text and records a timestamp in seconds, the first line as the
 * message and the full trace. It saves that record under the session key and then posts it.
 * CrashHandler.sendOldCrashes later reads these files, so the file layout written here must match
 * what it expects.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.KeyValuePair;
import com.lanviza.SessionConfig;
import com.lanviza.network.ApiClient;
import com.lanviza.capture.CrashReport;
import com.lanviza.capture.ViewRegion;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ResponseCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportThread extends Thread {
    private Thread worker;
    /**
     * Its onSuccess does nothing, so a post that succeeds still leaves the saved file on disk.
     */
    private ResponseCallback callback = new NoOpCrashCallback(this);
    private final Throwable error;
    private final String stackTraceDir;
    private final SessionConfig appConfig;
    private final KeyValuePair session;
    private final ApiClient uploader;

    private CrashReportThread(final Thread worker, final Throwable error,
            final String stackTraceDir, final SessionConfig appConfig, final KeyValuePair session) {
        this (worker, error, stackTraceDir, appConfig, session, null);
    }

    public CrashReportThread(final Thread worker, final Throwable error,
            final String stackTraceDir, final SessionConfig appConfig,
            final KeyValuePair session, final ApiClient uploader) {
        this.error = error;
        this.stackTraceDir = stackTraceDir;
        this.appConfig = appConfig;
        this.session = session;
        this.uploader = uploader;
    }

    private void saveStackTrace(final String sessionToken, final JSONObject data)
            throws JSONException {
        // With no directory, nothing is saved, but run still posts the crash.
        if (stackTraceDir != null) {
            // The name is the prefix, the session key and epoch milliseconds, such as
            // lanviza-stacktrace.abc.<millis>. The trace finders filter on the prefix.
            File file = new File(stackTraceDir + "/lanviza-stacktrace." + session.getKey() + "." + System.currentTimeMillis());

            JSONObject payload = new JSONObject();
            payload.put("sessionToken", sessionToken);
            payload.put("data", data);
            ViewRegion.tryWriteFile(file, payload.toString().getBytes());
            Log.i("TESTFAIRYSDK", "Saved stack trace to " + file.getAbsolutePath());
        }
    }

    @Override
    public final void run() {
        try {
            String stackTrace = CrashReport.stackTraceToString(error);
            JSONObject data = new JSONObject();
            String firstLine = CrashReport.firstLine(stackTrace);
            // Integer division gives whole seconds, so 1234567 ms becomes 1234.
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", firstLine);
            data.put("stackTrace", stackTrace);

            // we have a session, we can send it to server
            String sessionToken = session.getKey();
            // Saved before posting, so the record is on disk even if the post never completes.
            saveStackTrace(sessionToken, data);
            Log.i("TESTFAIRYSDK", "Sending crash " + data.toString());

            RequestParams params = new RequestParams();
            params.put("sessionToken", session.getKey());
            params.put("data", data.toString());

            // With no uploader, a new ApiClient is built from the config's server endpoint.
            if (uploader == null) {
                new ApiClient(appConfig.getServerEndpoint()).postCrash(params, callback);
            } else {
                uploader.postCrash(params, callback);
            }
        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", e);
        }
    }
}
