package com.lanviza;

import com.lanviza.crash.GlobalCrashHandler;

import java.util.TimerTask;

final class SessionUploadTask extends TimerTask {
    private LanviZaSessionManager core;

    private SessionUploadTask(LanviZaSessionManager core) {
        this.core = core;
    }

    SessionUploadTask(LanviZaSessionManager core, byte unused) {
        this(core);
    }

    @Override
    public final void run() {
        GlobalCrashHandler.setListener(this.core);
    }
}
