/*
 * Each tick calls collect on the memory collector, and ticks are skipped while no collector is
 * set.
 */
package com.lanviza.internal;

import java.util.TimerTask;

final class PeriodicRefreshTask extends TimerTask {
    private Bootstrap bootstrap;

    PeriodicRefreshTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        if (this.bootstrap.memoryCollector != null) {
            this.bootstrap.memoryCollector.collect();
        }
    }
}
