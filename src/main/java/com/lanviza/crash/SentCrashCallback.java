/*
 * Deletes a trace file that was sent again once the server reports success, for
 * CrashHandler.sendOldCrashes. Any exception is swallowed and the result of File.delete is
 * ignored, so a file that survives is picked up again on a later call.
 */
package com.lanviza.crash;

import java.io.File;

import com.lanviza.network.ResponseCallback;

final class SentCrashCallback extends ResponseCallback {
    private CrashHandler owner;
    private File file;

    SentCrashCallback(CrashHandler owner, File file) {
        this.file = file;
    }

    @Override
    public final void onSuccess(String response) {
        try {
            CrashHandler.logDebug(
                "Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
            file.delete();
        } catch (Exception e) {
        }
    }
}
