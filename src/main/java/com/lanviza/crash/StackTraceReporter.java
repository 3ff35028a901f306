/*
 * Covers both halves of crash reporting without installing a handler. saveAndSend writes a crash
 * record to a file and uploads it; sendSavedTraces later lists those files and uploads each one
 * again. Files are named from the prefix, the session token and milliseconds, and they hold JSON
 * with sessionToken and data, the same layout CrashReportThread writes. A file is deleted only by
 * SavedTraceCallback after a successful re-send.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.network.ApiClient;
import com.lanviza.capture.CrashReport;
import com.lanviza.capture.ViewRegion;
import com.lanviza.util.FileNameFilter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class StackTraceReporter {
    private final ApiClient uploader;
    private final String stackTraceDir;

    /**
     * uploader must be non-null, because both upload paths call it without a check. stackTraceDir
     * may be null, which turns off both saving and finding.
     */
    public StackTraceReporter(final ApiClient uploader, final String stackTraceDir) {
        this.uploader = uploader;
        this.stackTraceDir = stackTraceDir;
    }

    public final void sendSavedTraces() {
        String[] filePaths = findSavedTraces();
        // null covers no directory, no matches and a listing error; findSavedTraces never returns
        // an empty array.
        if (filePaths != null) {
            for (String filename : filePaths) {
                // Errors are caught per file, so one bad file does not stop the rest.
                try {
                    Log.v("TESTFAIRYSDK", "Sending " + filename);
                    // list() yields bare file names, so resolve them against the trace directory
                    File file = new File(stackTraceDir + "/" + filename);
                    String content = ViewRegion.readFile(file);
                    Log.v("TESTFAIRYSDK", "Read this from file: '" + content + "'");

                    JSONObject data = new JSONObject(content);
                    // A file without a token is skipped and stays on disk.
                    if (!data.has("sessionToken")) {
                        Log.v("TESTFAIRYSDK", "NO SESSION TOKEN IN " + filename);
                    } else {
                        Log.v("TESTFAIRYSDK", "Sending crash report with sessionToken " + data.getString("sessionToken"));
                        uploader.uploadCrash(
                            data.getString("data"),
                            data.getString("sessionToken"),
                            new SavedTraceCallback(this, file)
                        );
                    }
                } catch (Exception e) {
                    logError("Could not read stack trace data from " + filename, e);
                }
            }
        }
    }

    private String[] findSavedTraces() {
        String[] paths = null;
        Log.v("TESTFAIRYSDK", "Absolute path: " + stackTraceDir);
        if (stackTraceDir != null) {
            try {
                File dir = new File(stackTraceDir + "/");
                String[] traces = dir.list(new FileNameFilter("lanviza-stacktrace"));

                if ((traces != null) && (traces.length > 0)) {
                    paths = traces;
                    Log.v("TESTFAIRYSDK", "Found " + traces.length + " traces");
                } else {
                    Log.v("TESTFAIRYSDK", "No previous stack traces found");
                }
            } catch (Exception e) {
                logError("Can't send old exceptions", e);
            }
        }
        return paths;
    }

    public final void saveAndSend(final String sessionToken, final Throwable error) {
        try {
            String stackTrace = CrashReport.stackTraceToString(error);
            JSONObject data = new JSONObject();
            String firstLine = CrashReport.firstLine(stackTrace);
            // Integer division gives whole seconds, so 1234567 ms becomes 1234.
            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", firstLine);
            data.put("stackTrace", stackTrace);

            // Written before the upload so the record stays on disk even if the upload never
            // completes.
            saveToFile(sessionToken, data);

            Log.i("TESTFAIRYSDK", "Sending crash " + data.toString());
            // Passes no callback, so the file just written is not deleted here and stays for
            // sendSavedTraces to pick up.
            uploader.uploadCrash(data.toString(), sessionToken, null);
        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", e);
        }
    }

    private void saveToFile(final String sessionToken, final JSONObject data) throws JSONException {
        if (stackTraceDir != null) {
            // The name is the prefix, the token and epoch milliseconds, which is the prefix
            // findSavedTraces filters on.
            File file = new File(stackTraceDir + "/lanviza-stacktrace." + sessionToken + "." + System.currentTimeMillis());

            JSONObject payload = new JSONObject();
            payload.put("sessionToken", sessionToken);
            payload.put("data", data);
            ViewRegion.tryWriteFile(file, payload.toString().getBytes());
            Log.i("TESTFAIRYSDK", "Saved stack trace to " + file.getAbsolutePath());
        }
    }

    /**
     * Package-visible so that SavedTraceCallback can log through it.
     */
    static void logDebug(final String message) {
        Log.v("TESTFAIRYSDK", message);
    }

    private static void logError(final String message, final Throwable error) {
        Log.e("TESTFAIRYSDK", message, error);
    }

}
