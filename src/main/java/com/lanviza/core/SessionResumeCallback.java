/*
 * Handles the server's reply to resuming a stored session token. On success it records the
 * returned endpoint address for the token, puts the file back at the head of the upload queue and
 * posts the upload task, so the next run reaches sendFile with a known endpoint. A reply that
 * can't be parsed, or a failed request, sets the uploader's paused flag instead.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.network.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

/**
 * This callback handles resuming the session of a persisted file.
 */
final class SessionResumeCallback extends ResponseCallback {

    private BackgroundUploader owner;

    private File file;

    private String token;

    public SessionResumeCallback(BackgroundUploader bgUploader, String token, File file) {
        super();
        this.owner = bgUploader;
        this.file = file;
        this.token = token;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.e("TESTFAIRYSDK", "Resumed session with token " + token + " => " + response);
        try {
            JSONObject json = new JSONObject(response);
            String endpointAddress = json.getString("endpointAddress");
            // Stored before the file is re-queued, so sendFile finds the token in endpoints and
            // sends the events instead of resuming again.
            owner.endpoints.put(token, endpointAddress);
            synchronized (owner.queueLock) {
                owner.pendingFiles.add(0, file); // back to top
            }
            owner.handler.post(owner.uploadTask);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Failed to process json response", e);
            owner.paused = true;
        }
    }

    @Override
    public final void onFailure(Throwable e, String response) {
        super.onFailure(e, response);
        Log.e("TESTFAIRYSDK", "Failed to start session " + response);
        owner.paused = true;
    }
}
