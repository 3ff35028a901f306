/*
 * Accepts only names that are "cpu" followed by exactly one digit, since Pattern.matches must
 * match the whole name: cpu0 and cpu7 pass, while cpufreq and cpu10 do not.
 */
package com.lanviza;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class CpuDirectoryFilter implements FilenameFilter {
    private DeviceInfo deviceInfo;

    CpuDirectoryFilter(DeviceInfo info) {
    }

    @Override
    public final boolean accept(File file, String filename) {
        return Pattern.matches("cpu[0-9]", filename);
    }
}
