package com.lanviza.util;

import android.os.Build;
import android.util.Log;
import android.view.View;

import com.lanviza.SdkConstants;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Finds the root views of the process's windows through the window manager's own list.
 */
public final class RootViewFinder {

    private RootViewFinder() {
    }

    /**
     * Root views of every window of the process, in the order the windows were added, so the top
     * window comes last. Empty when the list cannot be read.
     */
    public static View[] getRootViews() {
        try {
            // The list lives in WindowManagerGlobal from API 17; before that in WindowManagerImpl.
            Class<?> managerClass;
            Object manager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                managerClass = Class.forName("android.view.WindowManagerGlobal");
                manager = managerClass.getMethod("getInstance").invoke(null);
            } else {
                managerClass = Class.forName("android.view.WindowManagerImpl");
                manager = managerClass.getMethod("getDefault").invoke(null);
            }
            Field viewsField = managerClass.getDeclaredField("mViews");
            // mViews is private, so it must be made accessible; if that is refused, the catch
            // below returns an empty array.
            viewsField.setAccessible(true);
            Object views = viewsField.get(manager);
            // An array up to API 18, a list from API 19.
            if (views instanceof List) {
                // Copied into a new array so the caller does not hold the live list, which changes
                // as windows come and go.
                return (View[]) ((List) views).toArray(new View[0]);
            }
            if (views instanceof View[]) {
                return ((View[]) views).clone();
            }
        } catch (Throwable t) {
            Log.w(SdkConstants.logTag, "Can't read the window root views", t);
        }
        // Also reached when mViews is neither a list nor an array.
        return new View[0];
    }
}
