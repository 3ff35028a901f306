/*
 * Gathers package facts for the running app through PackageManager: version code and name,
 * declared activities, requested permissions, installer, icon and the top task's label. Most
 * lookups return a default of 0, null or an empty list when they fail. An instance wraps a
 * ScreenshotTask and hands captured results to it: publishWithRegions stores the bitmap, view node
 * and region list in that task's fields and posts the task's sendRunnable to its handler, so the
 * send runs on the handler's thread. publishEmpty sends null values along the same path.
 */
package com.lanviza.capture;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.lanviza.util.ViewNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definition for a target where screenshots can be taken from...
 */

public class CaptureManager {

    /**
     * Return package name
     */

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Get artifact version number
     */

    public static int getVersionCode(Context context) {
        int versionCode = 0;

        try {
            // Any Throwable from the lookup is swallowed, and the result then stays 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;

        } catch (Throwable t) {
        }

        return versionCode;
    }

    /**
     * Get Artifact version name
     */

    public static String getVersionName(Context context) {

        String versionName = null;

        try {

            versionName = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;

        } catch (Throwable t) {
        }

        return versionName;
    }


    /**
     * Get Activity Names
     */


	public static List<String> getActivityNames(Context context) {
		List<String> activityNames = new ArrayList<String>();

		try {
            PackageManager packageManager = context.getPackageManager();
			String pkgName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
			// activities is null when the package declares none; the loop then throws, and the
			// catch returns the empty list.
			ActivityInfo[] activityInfos = packageInfo.activities;

			for (ActivityInfo info : activityInfos)
				activityNames.add(info.name);

		} catch (Exception ex) {
		}
		return activityNames;

	}


    /**
     * Get label of the application of the top running task
     */


	public static String getTopAppLabel(ActivityManager activityManager,
			PackageManager packageManager) {
		String packageLabel = null;
		try {
			// Asks for one task and takes the first. An empty task list, a missing package or a
			// null label all end in the catch and return null.
			ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(
					1).get(0);
			String packageName = runningTaskInfo.topActivity.getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			CharSequence appLabel = packageInfo.applicationInfo.loadLabel(packageManager);
			packageLabel = appLabel.toString();

		} catch (Exception ex) {
		}

		return packageLabel;
	}


    /**
     * Get Application Icon
     */

	public static Drawable getAppIcon(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Drawable icon = null;
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					context.getApplicationContext().getPackageName(),
					0);

			Resources resources = packageManager.getResourcesForApplication(applicationInfo);

			Configuration originalConfig = resources.getConfiguration();
			Configuration configuration = new Configuration(originalConfig);

			// A copy, so the forced density below leaves it unchanged.
			DisplayMetrics originalMetrics = new DisplayMetrics();
			originalMetrics.setTo(resources.getDisplayMetrics());
			DisplayMetrics metrics = resources.getDisplayMetrics();
			metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;

			// Applies the forced density before loading the icon, then restores the copied
			// configuration and metrics.
			resources.updateConfiguration(originalConfig, metrics);
			icon = resources.getDrawable(applicationInfo.icon);
			resources.updateConfiguration(configuration, originalMetrics);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return icon;
	}

    /**
     * Shared with the ScreenshotTask that sends results; the publish methods need it set, so they
     * are used on instances built with the package constructor.
     */
    ScreenshotTask state;

    CaptureManager(ScreenshotTask state) {
        this.state = state;
    }

    public CaptureManager() {
    }

    /**
     * The three fields are written before the post, so the posted sendRunnable reads this call's
     * values. The regions list goes into networkAds.
     */
    public void publishWithRegions(Bitmap pendingBitmap, ViewNode pendingViewNode, List networkAds) {
        state.pendingBitmap = pendingBitmap;
        state.networkAds = networkAds;
        state.pendingViewNode = pendingViewNode;
        state.handler.post(state.sendRunnable);
    }

    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    public void publishEmpty(Bitmap bm, ViewNode vn) {
        publishWithRegions(null, null, null);
    }

    /**
     * @return a package installer name if set, vending app, etc..
     */
    public static String getInstallerName(Context context) {
        String installer = null;
        try {
            // Null when no installer is recorded for the package or when the call throws.
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Throwable e) {
        }
        return installer;
    }

    public static boolean hasActivity(Context context, Class clazz) {
        Intent intent = new Intent(context, clazz);

        PackageManager packageManager = context.getPackageManager();

        boolean found = true;
        // The intent names the class directly, and MATCH_DEFAULT_ONLY keeps only activities that
        // accept the default category; the result is true when at least one activity matches.
        List mgr = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int num = mgr.size();
        if (num > 0) {
            found = true;
        } else {
            found = false;
        }

        return found;
    }

    public static List getRequestedPermissions(Context context) {
        // Stays empty on failure, and when none are declared (requestedPermissions is null then).
        String[] permissions = new String[0];

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                permissions = pi.requestedPermissions;
            }
        } catch(Throwable t) {
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(permissions);
    }

}
