/*
 * Handles the reply to one file's events upload: on success it adds the file's length to the sent
 * total, deletes the file and posts the upload task for the next queued file. On failure it only
 * logs, and the file is not put back on the queue.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.network.ResponseCallback;

import java.io.File;

/**
 * Event queue send callback.
 */
final class FileSendCallback extends ResponseCallback {

    private BackgroundUploader owner;

    private File file;

    public FileSendCallback(BackgroundUploader bgUploader, File file) {
        super();
        this.owner = bgUploader;
        this.file = file;
    }

    @Override
    public final void onSuccess(String response) {
        Log.d("TESTFAIRYSDK", "Success sending events to server, continuing to next file in queue");
        super.onSuccess(response);
        // Length is read before the delete, because a file that no longer exists reports zero
        // length.
        owner.sentBytes += file.length();
        file.delete();
        owner.handler.postDelayed(owner.uploadTask, 1);
    }

    @Override
    public final void onFailure(Throwable e, String response) {
        super.onFailure(e, response);
        Log.e("TESTFAIRYSDK", "Could not send " + file.getAbsolutePath() + " to server endpoint");
    }
}
