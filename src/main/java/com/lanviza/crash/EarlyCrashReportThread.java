package com.lanviza.crash;

import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.Constants;
import com.lanviza.SessionConfig;
import com.lanviza.capture.CrashReport;
import com.lanviza.network.ApiClient;
import com.lanviza.network.RequestParams;

import org.json.JSONObject;

/**
 * Posts a crash that happened before any session started, with the device data instead of a
 * session token. Run on its own thread, which the caller joins.
 */
public final class EarlyCrashReportThread extends Thread {
    private final Throwable error;
    private final SessionConfig appConfig;
    private final JSONObject deviceData;
    private final ApiClient uploader;

    public EarlyCrashReportThread(final Thread worker, final Throwable error, final SessionConfig appConfig,
            final JSONObject deviceData, final ApiClient uploader) {
        this.error = error;
        this.appConfig = appConfig;
        this.deviceData = deviceData;
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        try {
            String stackTrace = CrashReport.stackTraceToString(error);
            RequestParams params = new RequestParams();
            // The identity is the tester id, project id, build id and secret joined by "-".
            params.put(Constants.APP_INSTANCE_ID, SessionConfig.getTesterId() + "-"
                    + appConfig.getProjectId() + "-"
                    + appConfig.getBuildId() + "-"
                    + appConfig.getSecret());
            params.put(Constants.SDK_VERSION, "20160301-1ce8ffa9");
            params.put(Constants.PROTOCOL_VERSION, String.valueOf(2));
            params.put("stackTrace", stackTrace);
            // The message is the first line of the stack trace.
            params.put("message", CrashReport.firstLine(stackTrace));
            // Seconds since the epoch.
            params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            params.put("deviceData", deviceData == null ? null : deviceData.toString());
            Log.i(SdkConstants.logTag, "Sending crash before session " + error);
            // Without an uploader, a client for the config's server endpoint is made for this one
            // post.
            if (uploader == null) {
                new ApiClient(appConfig.getServerEndpoint()).post(Constants.CRASH_ENDPOINT, params, null);
            } else {
                uploader.post(Constants.CRASH_ENDPOINT, params, null);
            }
        } catch (Throwable t) {
            Log.e(SdkConstants.logTag, "Could not send crash", t);
        }
    }
}
