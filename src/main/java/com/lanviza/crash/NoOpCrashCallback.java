/*
 * Response callback for CrashReportThread's posts; its onSuccess does nothing, so no saved trace
 * file is removed.
 */
package com.lanviza.crash;

import com.lanviza.network.ResponseCallback;

final class NoOpCrashCallback extends ResponseCallback {
    private CrashReportThread owner;

    NoOpCrashCallback(CrashReportThread owner) {
    }

    @Override
    public final void onSuccess(String response) {
    }
}
