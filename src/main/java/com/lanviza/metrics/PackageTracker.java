package com.lanviza.metrics;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the package of the task in front, with its label, whenever it changes. Needs the
 * GET_TASKS permission.
 */
public final class PackageTracker extends MetricCollector {

    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_LABEL = "label";

    private final ActivityManager activityManager;
    private final PackageManager packageManager;
    private String lastPackageName = null;

    public PackageTracker(EventQueue queue, ActivityManager activityManager, PackageManager packageManager) {
        super(queue);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
    }

    @Override
    public final void collect() {
        try {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
                return;
            }
            String packageName = tasks.get(0).topActivity.getPackageName();
            if (!packageName.equals(lastPackageName)) {
                lastPackageName = packageName;
                String label = packageName;
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                    label = String.valueOf(packageManager.getApplicationLabel(info));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                Map<String, Object> props = new HashMap<String, Object>(2);
                props.put(KEY_PACKAGE_NAME, packageName);
                props.put(KEY_LABEL, label);
                getEventQueue().addEvent(new Event(10, props));
            }
        } catch (Throwable ignored) {
        }
    }
}
