package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanviza.capture.CaptureManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.Received;

/** When the start answer asks for build info, icon, activity names and permissions are posted. */
@RunWith(RobolectricTestRunner.class)
public class SessionBuildInfoTest extends SessionTestSupport {

    @Test
    public void requestedBuildInfoIsPosted() throws Exception {
        // Here the start answer asks for build info, which triggers the sendBuildInfo post.
        startServer("session-length=unlimited", true);
        beginAndAwaitSession();

        Received info = await("sendBuildInfo");
        assertEquals(sessionToken(), info.fields.get("sessionToken"));
        assertTrue(new JSONArray(info.fields.get("activities")).toString().contains("com.privalio.dstreader.ui.SplashActivity"));
        assertTrue(new JSONArray(info.fields.get("permissions")).toString().contains("android.permission.INTERNET"));
        byte[] icon = info.files.get("icon");
        assertNotNull(icon);
        // Bytes 1 to 3 of the posted icon must read "PNG".
        assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
    }

    @Test
    public void anAppThatDeclaresNoPermissionsHasNoneToPost() {
        // A package declaring no permissions has no requestedPermissions array at all; the lookup
        // must give an empty result instead of failing.
        final PackageInfo bare = new PackageInfo();
        bare.packageName = "com.example.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bare);
        // Both the context and its application context report the bare package, so the lookup
        // cannot fall back to the test app's own manifest.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return bare.packageName;
            }
        };
        assertTrue(CaptureManager.getRequestedPermissions(context).isEmpty());
    }
}
