package com.lanviza.metrics;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports CPU usage, of the whole device and of this process, in percent of the time since the
 * last collection. Readings come from /proc/stat and /proc/self/stat; where they cannot be read
 * (newer Android versions deny /proc/stat) nothing is reported.
 */
public final class DataTracker extends MetricCollector {

    private static final String KEY_TOTAL = "total";
    private static final String KEY_PROCESS = "process";

    private long lastTotalTicks = -1L;
    private long lastIdleTicks = -1L;
    private long lastProcessTicks = -1L;
    private int lastTotal = -1;
    private int lastProcess = -1;

    public DataTracker(EventQueue queue) {
        super(queue);
    }

    @Override
    public final void collect() {
        try {
            // "cpu  user nice system idle iowait irq softirq ..." in clock ticks
            String[] cpu = readFirstLine("/proc/stat").trim().split("\\s+");
            long totalTicks = 0L;
            for (int i = 1; i < cpu.length; i++) {
                totalTicks += Long.parseLong(cpu[i]);
            }
            long idleTicks = Long.parseLong(cpu[4]) + (cpu.length > 5 ? Long.parseLong(cpu[5]) : 0L);
            // utime and stime are the 14th and 15th fields, counted after the ")" that ends the
            // process name
            String self = readFirstLine("/proc/self/stat");
            String[] fields = self.substring(self.lastIndexOf(')') + 2).split("\\s+");
            long processTicks = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);

            if (lastTotalTicks >= 0 && totalTicks > lastTotalTicks) {
                long elapsed = totalTicks - lastTotalTicks;
                int total = (int) (100L * (elapsed - (idleTicks - lastIdleTicks)) / elapsed);
                int process = (int) (100L * (processTicks - lastProcessTicks) / elapsed);
                if (total != lastTotal || process != lastProcess) {
                    lastTotal = total;
                    lastProcess = process;
                    Map<String, Object> props = new HashMap<String, Object>(2);
                    props.put(KEY_TOTAL, total);
                    props.put(KEY_PROCESS, process);
                    getEventQueue().addEvent(new Event(14, props));
                }
            }
            lastTotalTicks = totalTicks;
            lastIdleTicks = idleTicks;
            lastProcessTicks = processTicks;
        } catch (Throwable ignored) {
        }
    }

    private static String readFirstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }
}
