package com.lanviza.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;
import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkApiClientTest {

    private SdkServer server;

    /** Records the calls in order and the thread the result came on. */
    static final class Recorder extends ResponseCallback {
        final List<String> calls = new ArrayList<String>();
        String body;
        Throwable error;
        Thread thread;

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onSuccess(String response) {
            calls.add("success");
            body = response;
            thread = Thread.currentThread();
        }

        @Override
        public void onFailure(Throwable e, String response) {
            calls.add("failure");
            error = e;
            body = response;
            thread = Thread.currentThread();
        }

        /**
         * Results are delivered on the main Looper, which is the test thread here, so the loop
         * must idle it or nothing arrives. It gives up after 10 s and fails with a message.
         */
        void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (calls.size() < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("no result in time", 2, calls.size());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, so every test gets its own address.
        server = SdkServer.start(0, new File("stubs/sdkserver/apps.properties"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String startSession(ApiClient client) throws Exception {
        RequestParams params = new RequestParams();
        params.put("apiKey", "YOUR_LANVIZA_APP_TOKEN");
        // The cast picks the String overload; a null value must be left out of the form entirely.
        params.put("testerId", (String) null);
        Recorder cb = new Recorder();
        client.startSession(params, cb);
        // onStart is called inside startSession itself, before any network work.
        assertEquals("start comes at once, on the calling thread", "start", cb.calls.get(0));
        cb.await();
        assertEquals("success", cb.calls.get(1));
        // Delivery happens on the Looper of the thread that made the request, not on a network
        // thread.
        assertSame("result on the caller's Looper", Thread.currentThread(), cb.thread);
        return new JSONObject(cb.body).getString("sessionToken");
    }

    @Test
    public void formPostLeavesOutNullValuesAndDeliversOnCallerLooper() throws Exception {
        ApiClient client = new ApiClient(server.baseUrl());
        String token = startSession(client);

        Received start = server.await("startSession", 5000);
        assertTrue(start.headers.get("content-type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("YOUR_LANVIZA_APP_TOKEN", start.fields.get("apiKey"));
        assertFalse("a null value is left out", start.fields.containsKey("testerId"));

        // a null callback is accepted
        client.sendEvents("20160301-1ce8ffa9", token, "[{\"id\":1,\"type\":0,\"ts\":5}]", null);
        // The null callback must not stop the request from being sent.
        Received events = server.await("sendEvents", 5000);
        assertNotNull(events);
        assertEquals(token, events.fields.get("sessionToken"));
        assertEquals("[{\"id\":1,\"type\":0,\"ts\":5}]", events.fields.get("data"));
    }

    @Test
    public void failuresPassTheRawExceptionOrTheHttpStatusWithBody() throws Exception {
        // The address is kept before stopping, so the request goes to a port with nothing
        // listening.
        String deadUrl = server.baseUrl();
        server.stop();
        Recorder refused = new Recorder();
        new ApiClient(deadUrl).sendFeedback(new RequestParams(), refused);
        refused.await();
        assertEquals("failure", refused.calls.get(1));
        // The connection error reaches onFailure as it was thrown, not wrapped.
        assertTrue(String.valueOf(refused.error), refused.error instanceof ConnectException);

        // The restarted server gets a fresh port, so a new client is built for it.
        server = SdkServer.start(0, new File("stubs/sdkserver/apps.properties"));
        Recorder rejected = new Recorder();
        // An unknown session token makes the server refuse; the body must reach onFailure along
        // with a non-null error.
        new ApiClient(server.baseUrl()).uploadCrash("{}", "no-such-session", rejected);
        rejected.await();
        assertEquals("a 403 is a failure", "failure", rejected.calls.get(1));
        assertNotNull(rejected.error);
        assertEquals("unknown session token", rejected.body);
    }

    @Test
    public void streamsGoMultipartAndScreenshotMapGoesAsHeaders() throws Exception {
        ApiClient client = new ApiClient(server.baseUrl());
        String token = startSession(client);

        byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', (byte) 0xff};
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("activities", "[\"a.B\"]");
        // A stream parameter makes the whole request multipart, and it must go as a file part, not
        // a field.
        params.putFile("icon", new ByteArrayInputStream(icon), "icon.jpeg", "image/png");
        client.post("sendBuildInfo", params, null);
        Received info = server.await("sendBuildInfo", 5000);
        assertTrue(info.headers.get("content-type").startsWith("multipart/form-data"));
        assertEquals("[\"a.B\"]", info.fields.get("activities"));
        // The file bytes are compared byte for byte, so the upload must not alter them.
        assertArrayEquals(icon, info.files.get("icon"));
        assertFalse(info.fields.containsKey("icon"));

        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // Each map entry goes out as an HTTP header; the bytes go as the raw body with content
        // type image/jpeg.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("sessionToken", token);
        headers.put("seq", "7");
        headers.put("activity", "com.example.Main");
        Recorder cb = new Recorder();
        client.uploadScreenshot(headers, jpeg, cb);
        cb.await();
        assertEquals("success", cb.calls.get(1));
        assertNull(cb.error);
        Received shot = server.await("sendScreenshot", 5000);
        assertEquals("image/jpeg", shot.headers.get("content-type"));
        assertEquals("7", shot.headers.get("seq"));
        assertEquals("com.example.Main", shot.headers.get("activity"));
        assertArrayEquals(jpeg, shot.body);
    }
}
