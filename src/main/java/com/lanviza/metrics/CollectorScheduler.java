/*
 * Runs the collect method of every registered MetricCollector each time a java.util.Timer fires
 * this task, unless pause was called more recently than resume. The collector list is shared
 * between the timer thread and the callers of register and clearCollectors. paused is volatile, so
 * a pause or resume made on another thread is seen by the next tick.
 */
package com.lanviza.metrics;

import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;

public final class CollectorScheduler extends TimerTask {
    private volatile boolean paused = false;
    /**
     * Vector synchronizes each single call; each tick iterates over a copy, so another thread may
     * register or clear meanwhile.
     */
    private Vector collectors;

    public CollectorScheduler() {
        this.collectors = new Vector(16);
    }

    public final void register(MetricCollector collector) {
        this.collectors.add(collector);
    }

    private void unregister(MetricCollector collector) {
        this.collectors.remove(collector);
    }

    public final void clearCollectors() {
        this.collectors.clear();
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    @Override
    public final void run() {
        // While paused, a tick does nothing, and skipped ticks are not made up after resume.
        if(!this.paused) {
            Iterator iterator = new Vector(this.collectors).iterator();

            while(iterator.hasNext()) {
                // Collectors run in registration order, and an exception from one ends this tick
                // before the later ones run.
                MetricCollector collector = (MetricCollector)iterator.next();
                collector.collect();
            }

        }
    }
}
