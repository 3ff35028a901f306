package com.lanviza.internal;

import com.lanviza.crash.CrashHandler;

import java.util.TimerTask;

/**
 * Runs once, 5 s after the session starts: sends the stack traces that earlier runs left in the
 * files directory.
 */
final class StartupTimerTask extends TimerTask {
    private Bootstrap bootstrap;

    StartupTimerTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        new CrashHandler(this.bootstrap.eventQueue, Bootstrap.APP_STATE_PROVIDER).sendOldCrashes(this.bootstrap.filesDir);
    }
}
