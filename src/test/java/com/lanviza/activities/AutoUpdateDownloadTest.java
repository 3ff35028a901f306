package com.lanviza.activities;

import static com.lanviza.activities.FeedbackShakeTest.click;
import static com.lanviza.activities.FeedbackShakeTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.SdkServer;

/** The auto-update screen downloads the new build from the stand-in and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;
    /**
     * 77 bytes past a whole 150 KiB, so the progress maximum checked below shows the size is
     * rounded down to whole KiB.
     */
    private final byte[] apk = new byte[150 * 1024 + 77];

    @Before
    public void startServer() throws Exception {
        // A fixed seed keeps the APK bytes the same on every run.
        new Random(7).nextBytes(apk);
        File downloads = tmp.newFolder("downloads");
        // upgrade() points its download address at this folder.
        Files.write(new File(downloads, "dstreader.apk").toPath(), apk);
        // Port 0 lets the server pick a free port.
        server = SdkServer.start(0, tmp.newFile("apps.properties"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent upgrade(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoUpdateActivity.class);
        // Swaps the services path of the base URL for the downloads path plus the file name.
        intent.putExtra("upgradeUrl", server.baseUrl().replace("services/", "downloads/" + name));
        intent.putExtra("appName", "DST Reader");
        intent.putExtra("newVersion", "1.1");
        return intent;
    }

    @Test
    public void downloadsWithPermissionThenHandsTheApkToTheInstaller() throws Exception {
        // API 23 to 28 keep the APK in shared storage, which needs the runtime permission
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is raised only while the activity is set up, and restored in finally so
        // other tests see the real value even after a failure.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        AutoUpdateActivity activity;
        try {
            activity = Robolectric.buildActivity(AutoUpdateActivity.class, upgrade("dstreader.apk")).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 1000 is the request code the screen uses for its storage permission request.
        assertEquals(1000, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The grant is simulated by calling the result handler directly.
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The download runs off the main thread, so the test waits up to 10 seconds for the
        // ready-to-install dialog.
        assertTrue(idleUntil(10000, () -> "The new version is ready to install.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // 150 rather than 151 shows the maximum is the size in whole KiB, rounded down.
        assertEquals(150, activity.progressDialog.getMax());
        assertArrayEquals(apk, Files.readAllBytes(activity.apkFile.toPath()));

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals(Uri.fromFile(activity.apkFile), install.intent.getData());
        // A RESULT_OK from the installer must finish the screen.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingDownloadClosesTheScreen() throws Exception {
        AutoUpdateActivity activity = Robolectric.buildActivity(AutoUpdateActivity.class, upgrade("gone.apk")).setup().get();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A download that is not found closes the screen on its own.
        assertTrue(idleUntil(10000, activity::isFinishing));
        // The dialog is the same one as before, so no new dialog was shown before closing.
        assertEquals(latest, ShadowAlertDialog.getLatestAlertDialog());
    }
}
