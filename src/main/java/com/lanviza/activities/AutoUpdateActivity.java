package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.KeyValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version of an expired build and hands it to the system installer. Started
 * with the String extras "upgradeUrl", "appName" and "newVersion".
 */
public class AutoUpdateActivity extends Activity {

    ProgressDialog progressDialog;

    File apkFile;

    private String upgradeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upgradeUrl = getIntent().getStringExtra("upgradeUrl");
        String appName = getIntent().getStringExtra("appName");
        String newVersion = getIntent().getStringExtra("newVersion");

        // Up to API 28 the APK goes to the shared Downloads folder, which needs the storage
        // permission from API 23; later the app's own external folder needs none.
        File folder = Build.VERSION.SDK_INT < 29
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Named after the app's package, so each download overwrites the previous file.
        apkFile = new File(folder, getPackageName() + ".apk");

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(appName == null ? "Update" : appName);
        progressDialog.setMessage(newVersion == null ? "Downloading" : "Downloading version " + newVersion);
        // ProgressUpdateRunnable sets the values in KB.
        progressDialog.setProgressNumberFormat("%1d/%2d KB");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Back key presses go to BackKeyListener, since the dialog itself cannot be cancelled.
        progressDialog.setOnKeyListener(new BackKeyListener(this));

        // Only API 23 to 28 need the runtime storage permission before writing to the shared
        // folder. Otherwise the download starts at once.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                && checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
            builder.setMessage("Storage access is needed to download the new version.");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new PermissionRequestListener(this));
            builder.show();
        } else {
            download();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1000 is handled. A denial or an empty result closes the screen without
        // downloading.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The installer (request code 1) has returned.
        if (requestCode == 1) {
            finish();
        }
    }

    private void download() {
        progressDialog.show();
        // The download runs off the UI thread. startUpdate posts every dialog change back with
        // runOnUiThread.
        new Thread(new UpdateStartRunnable(this)).start();
    }

    /**
     * Runs on the download thread: fetches the APK into apkFile with the size in the progress
     * dialog, then offers the installer.
     */
    final void startUpdate() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
            try {
                // -1 when the server sends no length.
                int total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                // The Downloads folder may not exist yet.
                apkFile.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(apkFile);
                // Reads 16 KB at most at a time, and each read posts one progress update to the UI
                // thread.
                byte[] buffer = new byte[16384];
                int done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    runOnUiThread(new ProgressUpdateRunnable(this, total, done));
                }
                out.close();
                in.close();
            } finally {
                connection.disconnect();
            }
            // Both run on the UI thread after the file is written, in the order posted.
            runOnUiThread(new InstallerDialogRunnable(this));
            runOnUiThread(new InstallPromptRunnable(this));
        } catch (IOException e) {
            Log.e(SdkConstants.logTag, "Can't download " + upgradeUrl, e);
            KeyValuePair.dismissDialog(progressDialog);
            finish();
        }
    }

    final void showInstallPrompt() {
        AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
        builder.setMessage("The new version is ready to install.");
        builder.setCancelable(false);
        builder.setPositiveButton("Install", new InstallClickListener(this));
        // The download thread may finish while the screen is closing, and showing a dialog then
        // fails.
        if (!isFinishing()) {
            builder.show();
        }
    }
}
