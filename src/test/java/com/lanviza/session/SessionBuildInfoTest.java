package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/** B7: when the start answer asks for build info, icon, activity names and permissions are posted. */
@RunWith(RobolectricTestRunner.class)
public class SessionBuildInfoTest extends SessionTestSupport {

    @Test
    public void requestedBuildInfoIsPosted() throws Exception {
        startServer("session-length=unlimited", true);
        beginAndAwaitSession();

        Received info = await("sendBuildInfo");
        assertEquals(sessionToken(), info.fields.get("sessionToken"));
        assertTrue(new JSONArray(info.fields.get("activities")).toString().contains("com.privalio.dstreader.ui.SplashActivity"));
        assertTrue(new JSONArray(info.fields.get("permissions")).toString().contains("android.permission.INTERNET"));
        byte[] icon = info.files.get("icon");
        assertNotNull(icon);
        assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));
    }
}
