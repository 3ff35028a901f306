package com.lanviza.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.SessionConfig;
import com.lanviza.capture.ViewRegion;
import com.lanviza.network.RequestParams;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.util.FileNameFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The background uploader is responsible to asynchronously send requests of session upload requests.
 */
public class BackgroundUploader {

    private static final String EVENT_FILE_PREFIX = "lanviza-events";

    /**
     * Queue of pending files to be uploaded.
     */
    Vector pendingFiles = new Vector();

    /**
     * How many bytes are waiting in disk to be sent.
     */
    long waitingBytes = 0;

    /**
     * How many bytes were already sent.
     */
    long sentBytes = 0;

    /**
     * Lock on the queue list.
     */
    final Object queueLock = new Object();

    /**
     * Uploader paused?
     */
    boolean paused = false;

    /**
     * Mapping of session tokens to endpoint addresses.
     */
    HashMap endpoints = new HashMap();

    /**
     * Ordering of files to be uploaded.
     */
    private Comparator fileComparator = new FileAgeComparator(this);

    /**
     * Main upload task.
     */
    Runnable uploadTask = new UploadRunnable(this);

    /**
     * Current session info.
     */
    JSONObject sessionInfo;

    /**
     * Current session.
     */
    SessionInfo session;

    /**
     * Path to search for files.
     */
    private File persistentDir;

    /**
     * Tasks handler.
     */
    Handler handler;

    /**
     * @return How many files are waiting to be uploaded.
     */
    public final int getPendingCount() {
        return pendingFiles.size();
    }

    /**
     * @return How many bytes were sent so far.
     */
    private long getSentBytes() {
        return sentBytes;
    }

    /**
     * @return How many bytes are waiting to be sent.
     */
    private long getWaitingBytes() {
        return waitingBytes;
    }

    /**
     * Construct a new background uploader with tasks scheduled on a new looper thread.
     *
     * @param sessionInfo A given session info.
     */
    public BackgroundUploader(Context appContext, SessionInfo sessionInfo) {
        // Keeps the session JSON and the session object side by side; later start-session requests
        // send the JSON as it was when this uploader was built.
        this.sessionInfo = sessionInfo.getSessionJson();
        this.session = sessionInfo;
        this.persistentDir = appContext.getFilesDir();
        Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + this.persistentDir);
        // Without a files directory there is no queue and no handler, so scheduleNext and the
        // callbacks would fail on a null handler.
        if (persistentDir != null) {
            loadPendingFiles();
            // The lowest thread priority keeps uploads from competing with the app's own work; all
            // upload tasks run on this single looper thread.
            HandlerThread thread = new HandlerThread("lanviza-background-uploader", android.os.Process.THREAD_PRIORITY_LOWEST);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Start processing the pending files now.
     */
    public final void upload() {
        if (handler != null) {
            handler.post(uploadTask);
        }
    }

    /**
     * Let the next file be processed with a small delay.
     */
    public final void scheduleNext() {
        // The two-second delay spaces out uploads; chained successes in FileSendCallback repost
        // with a delay of only one millisecond.
        handler.postDelayed(uploadTask, 2000);
    }

    /**
     * Sort an array of files by order of modification.
     *
     * @param files A given array of files.
     * @return The given array of files.
     */
    private File[] sortFiles(File[] files) {
        try {
            // If sorting throws, the files are logged and returned in whatever order listFiles
            // gave, so the queue still loads.
            Arrays.sort(files, fileComparator);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            for (File f : files) {
                Log.e("TESTFAIRYSDK", "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return files;
    }

    /**
     * Load files pending to be uploaded from the persistent data directory into the
     * pending files queue.
     */
    private void loadPendingFiles() {
        // get files from session path
        File files[] = persistentDir.listFiles(new FileNameFilter(EVENT_FILE_PREFIX));
        if (null != files) {
            files = sortFiles(files);
            // Replaces the queue outright, so this is only meant for startup, before any other
            // thread touches pendingFiles.
            pendingFiles = new Vector();
            long totalBytes = 0;
            for (File file : files) {
                Log.d("TESTFAIRYSDK", "Found file: " + file + ": " + file.length() + " bytes");
                totalBytes += file.length();
                pendingFiles.add(file);
            }
            Log.v("TESTFAIRYSDK", "Total of " + totalBytes + " bytes are waiting to be sent");
            // Counters restart here: everything found on disk counts as waiting and nothing as
            // sent.
            sentBytes = 0;
            waitingBytes = totalBytes;
        }
    }

    /**
     * @return True is the queue is empty.
     */
    private boolean isQueueEmpty() {
        return pendingFiles.size() == 0;
    }

    /**
     * @return True if the uploader is paused.
     */
    private boolean isPaused() {
        return paused;
    }

    /**
     * Extract a token from a filename, expects the <code>lanviza-events</code> prefix.
     *
     * @param file A given file to be searched.
     * @return The session token string or null if the name could not be parsed.
     */
    private static String extractToken(File file) {
        String name = file.getAbsolutePath();
        // The prefix is matched with the leading slash so only the file name part is searched; for
        // ".../lanviza-events.abc.000001" the token is "abc".
        int dotIdx = name.lastIndexOf("/" + EVENT_FILE_PREFIX + ".");
        if (dotIdx >= 0) {
            dotIdx += ("/" + EVENT_FILE_PREFIX + ".").length();
            int secondDotIdx = name.indexOf('.', dotIdx);
            // Requires a second dot after the token; a name with nothing after the token yields
            // null.
            if (secondDotIdx > 0) {
                return name.substring(dotIdx, secondDotIdx);
            }
        }

        Log.e("TESTFAIRYSDK", "Could not parse token from " + name);
        return null;
    }

    /**
     * Handle anonymous files queued for uploading.
     *
     * @param file A given uploaded file.
     */
    private void uploadAnonymousFile(File file) {
        String sessionToken = extractToken(file);  // e.g. anonymous-1452758420481
        // Strips the 10-character "anonymous-" prefix, so "anonymous-1452758420481" gives the
        // start time "1452758420481"; Long.valueOf throws on a non-numeric rest.
        String timeString = sessionToken.substring(10);
        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + sessionToken + ", with start time " + timeString);
        long timeStart = Long.valueOf(timeString);
        long ageMillis = 0;

        // Because the queue is sorted oldest first and scanned from the end, this finds the
        // last-modified file still queued for this token.
        File newestFile = findFileByToken(sessionToken);
        if (null == newestFile) {
            // newest file with the same startTime, just in case
            newestFile = file;
        }

        long timeEnd = newestFile.lastModified();
        // lastModified returns 0 when the time is unknown, in which case the duration is sent as
        // 0.
        if (timeEnd > 0) {
            ageMillis = timeEnd - timeStart;
        }

        // extract appInstanceId, projectKey, buildFingerprint
        SessionConfig sessionConfig = session.getSessionConfig();
        String appInstanceId = SessionConfig.getTesterId() + "-"
                + sessionConfig.getProjectId() + "-"
                + sessionConfig.getBuildId() + "-"
                + sessionConfig.getSecret();

        RequestParams params = new RequestParams();
        params.put(Constants.APP_INSTANCE_ID, appInstanceId);
        params.put(Constants.START_TIME, timeString);
        params.put("duration", String.valueOf(ageMillis));
        params.put(Constants.SESSION_INFO, sessionInfo.toString());
        params.put(Constants.PROTOCOL_VERSION, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        params.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");

        // undo last removal
        synchronized (queueLock) {
            // The file was already taken off the queue head by UploadRunnable; putting it back
            // ensures it is sent under the new token once the session starts.
            pendingFiles.add(0, file);
        }

        // will get a valid token, and then associated with all files having 'anonymous' as a token
        new ApiClient(sessionConfig.getServerEndpoint())
                .startSession(params, new SessionStartCallback(this, sessionToken));
    }

    /**
     * Compute the time between a start stamp and the last modification of the newest
     * queued file of a token.
     *
     * @param start Start time in milliseconds.
     * @param first File to use when no queued file matches the token.
     * @param token A given session token.
     * @return Age in milliseconds, or zero if the modification time is unknown.
     */
    private long getFileAge(long start, File first, String token) {
        // most recent file, zero if file does not exist
        File newest = null;
        // Scans from the tail so the first match is the newest queued file for the token.
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            File file = (File) pendingFiles.get(i);
            String fileToken = extractToken(file);
            // extractToken can return null, so a queued file with an unparsable name throws here.
            if (fileToken.equals(token)) {
                newest = (File) pendingFiles.get(i);
                break;
            }
        }

        long last = 0;
        if (null == newest) {
            // last modified stamp of earliest file
            newest = first;
        }

        last = newest.lastModified();
        if (last > 0) {
            return last - start;
        } else {
            return 0;
        }
    }

    /**
     * Retrieve a specific file by its session token.
     *
     * @param sessionToken A given session token.
     * @return The newest queued file of the token, or null if none matches.
     */
    private File findFileByToken(String sessionToken) {
        File newest = null;
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            File file = (File) pendingFiles.get(i);
            String fileToken = extractToken(file);
            // Same null caveat as getFileAge: an unparsable queued name makes equals throw.
            if (fileToken.equals(sessionToken)) {
                newest = (File) pendingFiles.get(i);
                break;
            }
        }
        return newest;
    }

    /**
     * Send a given file over to the endpoint server.
     *
     * @param file A given file to be uploaded.
     * @throws IOException If the file could not be read.
     */
    final void sendFile(File file) throws IOException {
        String token = extractToken(file);
        // A known token already has an endpoint and its events go straight out; otherwise the
        // session is resumed first and the file is requeued by SessionResumeCallback.
        if (endpoints.containsKey(token)) {
            String url = (String) endpoints.get(token);
            String eventsJson = ViewRegion.readFile(file);
            Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + url);
            // The file is deleted only by FileSendCallback on success; on failure it is neither
            // deleted nor requeued.
            new ApiClient(url).sendEvents("20160301-1ce8ffa9", token, eventsJson, new FileSendCallback(this, file));
        } else {
            Log.d("TESTFAIRYSDK", "Resuming session for token " + token);
            RequestParams params = new RequestParams();
            params.put("sessionToken", token); // re-use old token
            SessionConfig config = session.getSessionConfig();
            new ApiClient(config.getServerEndpoint()).resumeSession(params, new SessionResumeCallback(this, token, file));
        }
    }

    /**
     * Process a given file for upload.
     *
     * @param file A given file to be uploaded.
     */
    void processFile(File file) {
        try {
            String token = extractToken(file);
            // Anonymous files were written while offline and need a server session before their
            // events can be sent.
            if (token.startsWith("anonymous-")) {
                // transform it into a server session
                String timeString = token.substring(10);
                Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + token + ", with start time " + timeString);
                long timeStart = Long.valueOf(timeString);
                long ageMillis = 0;
                File newest = findFileByToken(token);
                if (null == newest) {
                    // newest file with the same startTime, just in case
                    newest = file;
                }
                long timeEnd = newest.lastModified();
                if (timeEnd > 0) {
                    ageMillis = timeEnd - timeStart;
                }
                // extract appInstanceId, projectKey, buildFingerprint
                SessionConfig config = session.getSessionConfig();
                String appInstanceId = SessionConfig.getTesterId() + "-"
                        + config.getProjectId() + "-"
                        + config.getBuildId() + "-"
                        + config.getSecret();
                RequestParams params = new RequestParams();
                params.put(Constants.APP_INSTANCE_ID, appInstanceId);
                params.put(Constants.START_TIME, timeString);
                params.put("duration", String.valueOf(ageMillis));
                params.put(Constants.SESSION_INFO, sessionInfo.toString());
                params.put(Constants.PROTOCOL_VERSION, String.valueOf(2));
                params.put("isOffline", "1");
                params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
                params.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");
                // undo last removal
                synchronized (queueLock) {
                    // Goes back to the head so the start-session callback can rename it and the
                    // next run sends it first.
                    pendingFiles.add(0, file);
                }
                // will get a valid token, and then associated with all files having 'anonymous' as a token
                new ApiClient(config.getServerEndpoint()).startSession(params, new SessionStartCallback(this, token));
            } else {
                sendFile(file);
            }
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Exception while reading " + file.getAbsolutePath(), e);
        }
    }
}
