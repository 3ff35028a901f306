/*
 * Deletes a trace file that was sent again once the server reports success, for
 * StackTraceReporter.sendSavedTraces. Exceptions from logging or deleting are swallowed, and the
 * result of File.delete is not checked, so a file that could not be removed is listed again on the
 * next scan.
 */
package com.lanviza.crash;

import java.io.File;

import com.lanviza.network.ResponseCallback;

final class SavedTraceCallback extends ResponseCallback {
    private StackTraceReporter reporter;
    private File file;

    SavedTraceCallback(StackTraceReporter reporter, File file) {
        this.file = file;
    }

    @Override
    public final void onSuccess(String response) {
        try {
            StackTraceReporter.logDebug(
                "Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
            file.delete();
        } catch (Exception e) { }
    }
}
