package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.LanviZa;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/** B1: begin starts a session with device data, and queued events reach the stand-in under its token. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest extends SessionTestSupport {

    @Test
    public void beginStartsSessionAndSendsEventsInBatchesUnderItsToken() throws Exception {
        startServer("session-length=unlimited", false);
        helpFlush = false;

        LanviZa.begin(app, APP_TOKEN);
        LanviZa.begin(app, APP_TOKEN); // every activity calls it; one session per process

        Received start = await("startSession");
        JSONObject device = new JSONObject(start.fields.get("deviceData"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), device.getString("apiLevel"));
        assertEquals("20160301-1ce8ffa9", start.fields.get("sdkVersion"));
        assertNotNull(start.fields.get("startTime"));

        // the first heartbeat and the first reading of the always-on memory tracker, both at once
        JSONObject heartbeat = awaitEvent(0, null, null);
        JSONObject memory = awaitEvent(2, "javaHeap", null);
        String token = sessionToken();
        assertEquals(token, heartbeat.getString("token"));
        assertEquals(token, memory.getString("token"));
        assertEquals(1, server.received("startSession").size());
        assertTrue(server.received("sendEvents").get(0).fields.get("data").startsWith("[{\"id\":"));
    }
}
