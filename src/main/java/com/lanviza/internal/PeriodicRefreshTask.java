package com.lanviza.internal;

import java.util.TimerTask;

final class PeriodicRefreshTask extends TimerTask {
    private Bootstrap bootstrap;

    private PeriodicRefreshTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    PeriodicRefreshTask(Bootstrap bootstrap, byte unused) {
        this(bootstrap);
    }

    @Override
    public final void run() {
        Bootstrap.collectCpuStats(this.bootstrap);
        Bootstrap.collectMemoryStats(this.bootstrap);
    }
}
