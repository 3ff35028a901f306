/*
 * Reads device facts for the session: total memory from /proc/meminfo, the core count from the
 * cpuN entries of the sysfs cpu directory, screen size and density, OS version, a device
 * identifier and a rooted-device guess. Memory, core count and display metrics are read once and
 * cached in instance fields, where -1 or a null metrics object means not yet read.
 */
package com.lanviza;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceInfo {
    private static final String testKeysTag = "test-keys";
    private static final String osVersionProperty = "os.version";
    private static final String meminfoPath = "/proc/meminfo";
    private static final String cpuDirectoryPath = "/sys/devices/system/cpu/";
    private static final String superuserApkPath = "/system/app/Superuser.apk";

    /**
     * The value -1 means not yet read; the first call to getCpuCount or getTotalMemoryKb replaces
     * it, even when that call fails.
     */
    private int cpuCount = -1;
    private int totalMemoryKb = -1;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int screenDensity = 0;
    private DisplayMetrics displayMetrics = null;

    /**
     * Prints each byte as two lowercase hex digits; for a negative byte Formatter adds 256 first,
     * so {0x0a, (byte) 0xff} gives "0aff".
     */
    private static String toHex(byte[] data) {
        Formatter formatter = new Formatter();

        int dataLength = data.length;
        for (int index = 0; index < dataLength; index++) {
            byte value = data[index];
            formatter.format("%02x", value);
        }

        return formatter.toString();
    }

    /**
     * Prefers the secure android_id when it has at least 8 characters. Otherwise it returns the
     * telephony device id, or an empty string if that lookup throws.
     */
    private static String getDeviceIdentifier(Context context) {
        String identifier;

        try {
            identifier = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (identifier != null && identifier.length() >= 8) {
                return identifier;
            }
        } catch (Exception ignored) {
        }

        identifier = "";
        try {
            identifier = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        } catch (Exception ignored) {
        }

        return identifier;
    }

    public final int getTotalMemoryKb() {
        int memoryAmount = 0;

        try {
            // The cache is set to 0 before parsing, so a missing MemTotal line or a read error
            // leaves 0 cached, and later calls return it without rereading; an exception also
            // makes this call return 0.
            if (this.totalMemoryKb < 0) {
                this.totalMemoryKb = 0;

                // The whole line must match, as in "MemTotal:   3809036 kB", which yields 3809036.
                Pattern pattern = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
                BufferedReader reader = new BufferedReader(new FileReader(meminfoPath));

                for (; ; ) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        this.totalMemoryKb = Integer.valueOf(matcher.group(1));
                        break;
                    }
                }

                reader.close();

                memoryAmount = this.totalMemoryKb;
            } else {
                memoryAmount = this.totalMemoryKb;
            }
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "failed to get memory size");
        }

        return memoryAmount;
    }

    /**
     * Counts the matching entries once and caches the count. If listing throws, for example when
     * listFiles returns null for a missing directory, the cache becomes 1 and 1 is returned.
     */
    public final int getCpuCount() {
        int count = 1;

        try {
            if (this.cpuCount >= 0) {
                count = this.cpuCount;
            } else {
                File cpuDirectory = new File(cpuDirectoryPath);
                // A directory holding cpu0 to cpu3, cpufreq and cpuidle gives 4.
                this.cpuCount = cpuDirectory.listFiles(new CpuDirectoryFilter(this)).length;
                count = this.cpuCount;
            }
        } catch (Exception e) {
            this.cpuCount = 1;
        }

        return count;
    }

    public static String getOsVersion() {
        return System.getProperty(osVersionProperty);
    }

    /**
     * Reports rooted when the build tags contain test-keys or a Superuser.apk exists under
     * /system/app; a Throwable from the file check falls through to false.
     */
    public static boolean isRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains(testKeysTag)) {
            return true;
        }

        try {
            File superuserFile = new File(superuserApkPath);
            if (superuserFile.exists()) {
                return true;
            }
        } catch (Throwable t) {
            // Do nothing.
        }

        return false;
    }

    /**
     * Runs only while displayMetrics is null, so width, height and density are copied once from
     * the first context's resources and are not refreshed by later getter calls.
     */
    private void loadDisplayMetrics(Context context) {
        if (this.displayMetrics == null) {
            Resources resources = context.getResources();
            this.displayMetrics = resources.getDisplayMetrics();
            this.screenWidth = this.displayMetrics.widthPixels;
            this.screenHeight = this.displayMetrics.heightPixels;
            this.screenDensity = this.displayMetrics.densityDpi;
        }
    }

    private int getScreenWidth(Context context) {
        loadDisplayMetrics(context);

        return this.screenWidth;
    }

    private int getScreenHeight(Context context) {
        loadDisplayMetrics(context);

        return this.screenHeight;
    }

    private int getScreenDensity(Context context) {
        loadDisplayMetrics(context);

        return this.screenDensity;
    }
}
