/*
 * A timer task that, when run, registers the session manager as the listener of the global crash
 * handler.
 */
package com.lanviza;

import com.lanviza.crash.GlobalCrashHandler;

import java.util.TimerTask;

final class CrashListenerTask extends TimerTask {
    private LanviZaSessionManager core;

    CrashListenerTask(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void run() {
        GlobalCrashHandler.setListener(this.core);
    }
}
