/*
 * Installs an instance-level default uncaught-exception handler that reports a crash to the server
 * and then passes the exception on to the handler that was installed before it. installHandler
 * must run first: it records the current default and puts this instance's CrashHandlerProxy in its
 * place, and the proxy calls handleCrash. handleCrash picks a path by whether sessionInfo has a
 * session: with one, a CrashReportThread saves and posts the trace and the event queue is flushed;
 * without one, an EarlyCrashReportThread is used. sendOldCrashes posts trace files saved on disk
 * again, and SentCrashCallback deletes each one when the post succeeds.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.network.ApiClient;
import com.lanviza.capture.ViewRegion;
import com.lanviza.core.EventQueue;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.network.RequestParams;
import com.lanviza.util.FileNameFilter;

import java.io.File;

import org.json.JSONObject;

public final class CrashHandler {
    /**
     * Static, so it is shared by every CrashHandler and read by isHandlingCrash; nothing in this
     * class clears it once it is set.
     */
    static boolean inCrash = false;
    /**
     * The default handler that was current when installHandler last replaced it; handleCrash
     * passes every crash on to it after reporting.
     */
    Thread.UncaughtExceptionHandler previousHandler = null;
    /**
     * What previousHandler held before the latest install, kept as the fallback for a crash that
     * happens while a crash is being handled.
     */
    Thread.UncaughtExceptionHandler earlierHandler = null;
    /**
     * One proxy per instance; comparing the current default against it lets installHandler tell
     * whether this instance is already installed, so a repeated call does not chain the handler to
     * itself.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = new CrashHandlerProxy(this);
    final EventQueue eventQueue;
    final SessionInfo sessionInfo;
    final ApiClient uploader;

    private CrashHandler(final EventQueue eventQueue, final SessionInfo sessionInfo,
                         final ApiClient uploader) {
        this.eventQueue = eventQueue;
        this.sessionInfo = sessionInfo;
        this.uploader = null;
    }

    /**
     * Passes no uploader, so each crash post builds its own ApiClient from the session config's
     * server endpoint.
     */
    public CrashHandler(final EventQueue eventQueue, final SessionInfo sessionInfo) {
        this(eventQueue, sessionInfo, null);
    }

    public static boolean isHandlingCrash() {
        return inCrash;
    }

    public final void installHandler() {
        // Example: with default A, the first install sets previous to A; if handler B later
        // replaces ours and install runs again, earlier becomes A and previous becomes B.
        if (Thread.getDefaultUncaughtExceptionHandler() != defaultHandler) {
            earlierHandler = previousHandler;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    /**
     * Uploads every "lanviza-stacktrace" file left in the directory. A null path does nothing,
     * and any failure is logged rather than thrown.
     */
    public final void sendOldCrashes(String dirPath) {
        try {
            Log.v("TESTFAIRYSDK", "Absolute path: " + dirPath);
            if (dirPath != null) {
                // list() returns bare names that match the FileNameFilter for the trace prefix, so
                // each name is joined back onto dirPath before it is sent.
                File dir = new File(dirPath + "/");
                String[] traces = dir.list(new FileNameFilter("lanviza-stacktrace"));

                // list() returns null when the path is not a readable directory, which ends up in
                // the same branch as an empty result.
                if ((traces != null) && (traces.length > 0)) {
                    Log.v("TESTFAIRYSDK", "Found " + traces.length + " traces");
                    for (String trace : traces) {
                        // A failure on one file is caught inside sendStackTraceFile, so the loop
                        // goes on to the remaining files.
                        sendStackTraceFile(dirPath + "/" + trace);
                    }
                } else {
                    Log.v("TESTFAIRYSDK", "No previous stack traces found");
                }
            }
        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }
    }

    /**
     * previousHandler must have been set by installHandler first, otherwise the pass-on throws
     * NullPointerException. A crash inside the handler goes to earlierHandler, or to
     * previousHandler when the handler was installed only once.
     */
    void handleCrash(Thread thread, Throwable error) {
        // Checked before any work, so an exception thrown by the reporting below that comes back
        // through the proxy is not reported a second time.
        if (inCrash) {
            // A crash inside the crash handler, go to the earlier handler
            (earlierHandler != null ? earlierHandler : previousHandler).uncaughtException(thread, error);
        } else {
            // Set before reporting starts, so any failure during the report takes the branch
            // above.
            inCrash = true;
            // With no session yet, the report goes out without a session
            // token.
            if (sessionInfo.getSession() == null) {
                // Exception before session started
                Log.v("TESTFAIRYSDK", "Uncaught exception before session started");
                sendCrashWithoutSession(thread, error);
            } else {
                sendCrashSynchronously(thread, error);
            }
            // Runs only after the report thread has been joined, so the post has at least been
            // issued before the crash moves on down the chain.
            previousHandler.uncaughtException(thread, error);
        }
    }

    /**
     * Runs the report on its own thread and blocks until that thread ends, then flushes the event
     * queue. An interrupt while joining skips the flush and is only logged.
     */
    private void sendCrashSynchronously(Thread crashedThread, Throwable error) {
        try {
            Thread thread = new CrashReportThread(
                crashedThread, error, sessionInfo.getFilesDirPath(), sessionInfo.getSessionConfig(),
                    sessionInfo.getSession(), uploader);
            thread.start();
            thread.join();
            eventQueue.flush();
        } catch (InterruptedException e) {
            Log.v("TESTFAIRYSDK", "InterruptException during a crash", e);
        }
    }

    /**
     * Blocks in the same way as sendCrashSynchronously, but it hands over the session config and
     * session JSON instead of a session and does not flush. Because every Throwable is caught,
     * handleCrash still reaches its pass-on.
     */
    private void sendCrashWithoutSession(Thread crashedThread, Throwable error) {
        try {
            Thread thread = new EarlyCrashReportThread(
                crashedThread, error, sessionInfo.getSessionConfig(), sessionInfo.getSessionJson(), uploader);
            thread.start();
            thread.join();
        } catch (Throwable e) {
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e);
        }
    }

    /**
     * Expects JSON with sessionToken and data fields, the layout CrashReportThread.saveStackTrace
     * writes. A file without sessionToken is only logged and stays on disk; unreadable JSON or a
     * missing data field throws and is logged below.
     */
    private void sendStackTraceFile(String filename) {
        try {
            Log.v("TESTFAIRYSDK", "Sending " + filename);
            File file = new File(filename);
            String content = ViewRegion.readFile(file);
            Log.v("TESTFAIRYSDK", "Read this from file: '" + content + "'");

            JSONObject data = new JSONObject(content);
            if (!data.has("sessionToken")) {
                Log.v("TESTFAIRYSDK", "NO SESSION TOKEN!");
            } else {
                Log.v("TESTFAIRYSDK", "Sending crash report with sessionToken " + data.getString("sessionToken"));
                RequestParams params = new RequestParams();
                params.put("sessionToken", data.getString("sessionToken"));
                params.put("data", data.getString("data"));
                // The callback deletes the file in onSuccess, so only a successful post removes it
                // from the trace directory.
                SentCrashCallback sentCrashCallback = new SentCrashCallback(this, file);
                // With no uploader, a new ApiClient is built for each file from the session
                // config's endpoint.
                if (uploader == null) {
                    new ApiClient(sessionInfo.getSessionConfig().getServerEndpoint()).postCrash(params, sentCrashCallback);
                } else {
                    uploader.postCrash(params, sentCrashCallback);
                }
            }
        } catch (Exception e) {
            logError("Could not read stack trace data from " + filename, e);
        }
    }

    /**
     * Package-visible so that SentCrashCallback can log through it.
     */
    static void logDebug(final String message) {
        Log.v("TESTFAIRYSDK", message);
    }

    private static void logError(final String message, final Throwable error) {
        Log.e("TESTFAIRYSDK", message, error);
    }

}
