package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.LanviZa;
import com.lanviza.logs.LogListener;
import com.lanviza.logs.LogcatReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/**
 * Begin starts a session with device data, and queued events reach the stand-in under its token in
 * batches within the limits; failed sends are kept on disk, and a refused start records nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest extends SessionTestSupport {

    /**
     * Hands these lines to the session's own log listener as if logcat had printed them, so they
     * pass through the same event queue as real log output.
     */
    private void log(String lines) throws Exception {
        final byte[] bytes = lines.getBytes("UTF-8");
        new LogcatReader((LogListener) field(core(), "logListener")) {
            @Override
            protected InputStream openStream() {
                return new ByteArrayInputStream(bytes);
            }
        }.start();
    }

    @Test
    public void beginStartsSessionAndSendsEventsInBatchesUnderItsToken() throws Exception {
        startServer("session-length=unlimited", false);
        // The first batch must come from the SDK's own flushing; the test starts flushing by hand
        // only once the log lines are queued.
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
        // The first batch must be a JSON array of event objects, each beginning with its id.
        assertTrue(server.received("sendEvents").get(0).fields.get("data").startsWith("[{\"id\":"));

        // 120 log lines of 300 characters: batches of at most 50 events and 10 KB, in order
        StringBuilder lines = new StringBuilder();
        // Each event carries at least 300 characters of text, so at most 33 fit under 10 KB. The
        // 120 lines therefore need at least four batches, and with the earlier heartbeat batch
        // that makes the five checked below.
        String filler = new String(new char[300]).replace('\0', 'x');
        for (int i = 0; i < 120; i++) {
            lines.append("I/Batch( 1): ").append(i).append(' ').append(filler).append('\n');
        }
        log(lines.toString());

        helpFlush = true;
        // Waiting for the last line is enough, because the loop below checks that every earlier
        // line was sent, in order.
        awaitEvent(1, "text", "119 " + filler);
        int next = 0;
        for (Received r : server.received("sendEvents")) {
            String data = r.fields.get("data");
            JSONArray batch = new JSONArray(data);
            assertEquals(token, r.fields.get("sessionToken"));
            // A single event larger than 10 KB may travel alone; otherwise both limits hold.
            assertTrue(batch.length() <= 50 && (data.length() <= 10000 || batch.length() == 1));
            for (int i = 0; i < batch.length(); i++) {
                JSONObject e = batch.getJSONObject(i);
                // Only the log lines carry the tag Batch. Heartbeat and memory events are skipped,
                // and events without data count as untagged.
                if ("Batch".equals(e.optJSONObject("data") == null ? null : e.getJSONObject("data").optString("tag"))) {
                    assertEquals(next++ + " " + filler, e.getJSONObject("data").getString("text"));
                }
            }
        }
        // Every line arrived exactly once and in order, across all batches.
        assertEquals(120, next);
        assertTrue(server.received("sendEvents").size() >= 5);
    }

    @Test
    public void answerWithoutOptionsStartsTheSessionWithDefaults() throws Exception {
        startServer("", false);
        beginAndAwaitSession();

        awaitEvent(2, "javaHeap", null); // the always-on memory tracker
        // Even with no options the session registers its activity callbacks.
        assertNotNull(field(core(), "activityCallbacks"));
    }

    @Test
    public void failedSendIsSavedUnderTheSessionToken() throws Exception {
        startServer("session-length=unlimited", false);
        beginAndAwaitSession();
        String token = sessionToken();
        // With the server gone, the next send fails.
        server.stop();

        log("I/Lost( 1): kept on disk\n");

        String saved = "";
        long deadline = System.currentTimeMillis() + 10000;
        // Flushes until a failed send has put the line on disk, or until ten seconds have passed.
        Object queue = field(core(), "eventQueue");
        while (!saved.contains("kept on disk") && System.currentTimeMillis() < deadline) {
            queue.getClass().getMethod("flush").invoke(queue);
            Thread.sleep(200);
            idle();
            for (File f : app.getFilesDir().listFiles()) {
                // Every file in the app's files directory must belong to this session's token.
                assertTrue(f.getName().startsWith("lanviza-events." + token + "."));
                // Text piles up across passes, so a file read twice only repeats itself; contains
                // still holds.
                saved += new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
            }
        }
        assertTrue(saved.contains("kept on disk"));
        // Already stopped; null keeps stopServer from stopping it again.
        server = null;
    }

    @Test
    public void refusedStartOfExpiredBuildRecordsNothing() throws Exception {
        startServer("app." + APP_TOKEN + ".options = logcat,battery,memory\n"
                + "app." + APP_TOKEN + ".build = 1-2\n"
                + "build.1-2.secret = dstreader-build-secret\n"
                + "build.1-2.expired = true\n");
        LanviZa.begin(app, APP_TOKEN);
        await("startSession");
        // Gives the refused answer time to be handled, so anything it wrongly started would show
        // up.
        for (int i = 0; i < 25; i++) {
            idle();
        }
        assertNull(sessionToken());
        assertNull(field(core(), "sessionOptions"));
        assertNull(field(core(), "activityCallbacks"));
        assertTrue(server.received("sendEvents").isEmpty());
        List<String> files = java.util.Arrays.asList(app.getFilesDir().list());
        // The message lists the stray files, if there are any.
        assertTrue(files.toString(), files.isEmpty());
    }
}
