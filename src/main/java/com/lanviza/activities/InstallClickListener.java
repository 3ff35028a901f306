/*
 * Hands the activity's package file to the system by viewing it with the package-archive MIME
 * type. The clear-top and clear-task flags make it start in a fresh task, and the result comes
 * back under request code 1.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class InstallClickListener implements DialogInterface.OnClickListener {
    private AutoUpdateActivity activity;

    InstallClickListener(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(activity.apkFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intent, 1);
    }
}
