/*
 * Dismisses the dialog, then asks for external-storage write permission by looking up
 * Activity.requestPermissions through reflection. Where the method is absent, the lookup throws;
 * any such failure is logged and the request is skipped.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.KeyValuePair;

import java.lang.reflect.Method;

final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private AutoUpdateActivity activity;

    PermissionRequestListener(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        KeyValuePair.dismissDialog(dialog);
        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method requestPermissionsMethod = Activity.class.getDeclaredMethod(
                    "requestPermissions",
                    new Class[]{String[].class, int.class});
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Request code 1000 identifies this request in the activity's permission result.
            requestPermissionsMethod.invoke(activity, permissions, 1000);
        } catch (Throwable t) {
            Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", t);
        }
    }
}
