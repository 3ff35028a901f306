/*
 * Takes one file from the head of the uploader's queue while holding its lock and hands it to
 * processFile. An empty queue makes the run do nothing. Later runs are posted by upload,
 * scheduleNext and the reply callbacks.
 */
package com.lanviza.core;

import android.util.Log;

import java.io.File;

final class UploadRunnable implements Runnable {

    private BackgroundUploader owner;

    UploadRunnable(BackgroundUploader bgUploader) {
        this.owner = bgUploader;
    }

    @Override
    public final void run() {
        // check if there is something to send now
        File file = null;
        synchronized (owner.queueLock) {
            if (owner.pendingFiles.size() > 0) {
                file = (File) owner.pendingFiles.remove(0);
            }
        }
        if (null != file) {
            Log.v("TESTFAIRYSDK", "Uploading file " + file.getAbsolutePath());
            owner.processFile(file);
        }
    }
}
