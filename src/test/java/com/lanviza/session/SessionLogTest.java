package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.LanviZa;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogListener;
import com.lanviza.logs.LogMonitor;
import com.lanviza.logs.LogcatReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/**
 * With the logcat option, log lines become log events and some tags carry commands; a checkpoint
 * handed to LanviZa is sent under the session token.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLogTest extends SessionTestSupport {

    @Test
    public void logcatLinesBecomeEventsAndCommands() throws Exception {
        startServer("logcat,session-length=unlimited", false);
        beginAndAwaitSession();
        // no logcat on this host: the session's own reader ends at once and says so (meta type 3)
        assertTrue(field(core(), "logMonitor") instanceof LogcatReader);
        awaitEvent(16, "type", 3);

        // Lines in logcat brief form. The padded tag must come out trimmed, and the text must keep
        // its own parentheses.
        final String lines = "V/lanviza-correlation( 321): corr-1\n"
                + "V/lanviza-correlation-id( 321): corr-2\n"
                + "V/lanviza-secure-viewid( 321): 4242\n"
                + "D/dalvikvm( 321): GC_CONCURRENT freed 1K\n"
                + "I/MyTag   ( 321): hello (world)\n";
        // A second reader fed from fixed lines but bound to the session's listener, so its events
        // and commands reach this session.
        new LogcatReader((LogListener) field(core(), "logListener")) {
            @Override
            protected InputStream openStream() {
                return new ByteArrayInputStream(lines.getBytes());
            }
        }.start();

        JSONObject log = awaitEvent(1, "tag", "MyTag").getJSONObject("data");
        assertEquals("I", log.getString("level"));
        assertEquals("hello (world)", log.getString("text"));
        assertNull(event(1, "tag", "dalvikvm"));
        // Command tags and dalvikvm lines must not become log events.
        assertNull(event(1, "tag", "lanviza-correlation"));
        // Only the lanviza-correlation tag sends a correlation update; the "-id" tag sends none.
        assertEquals(1, server.received("updateSession").size());
        assertEquals("{\"correlationId\":\"corr-1\"}", server.received("updateSession").get(0).fields.get("data"));
        assertEquals(sessionToken(), server.received("updateSession").get(0).fields.get("sessionToken"));
        Field hidden = ScreenshotTask.class.getDeclaredField("hiddenViewIds");
        hidden.setAccessible(true);
        // The secure view id ends up in the screenshot task's static set of hidden views.
        assertTrue(((Set) hidden.get(null)).contains(4242));
    }

    @Test
    public void checkpointHandedToLanviZaReachesTheStandInUnderTheSessionToken() throws Exception {
        startServer("session-length=unlimited", false);
        LanviZa.sendCheckpoint("too early"); // before begin: nothing to send it with
        beginAndAwaitSession();

        LanviZa.sendCheckpoint("Design opened");

        Received checkpoint = await("sendFeedback");
        assertEquals("Design opened", checkpoint.fields.get("text"));
        assertEquals(sessionToken(), checkpoint.fields.get("sessionToken"));
        // The checkpoint sent before begin was dropped, not held back and sent later.
        assertEquals(1, server.received("sendFeedback").size());
    }

    @Test
    public void logFileEntriesBecomeEventsAndReadFailureFallsBackToLogcat() throws Exception {
        startServer("logcat,session-length=unlimited", false);
        beginAndAwaitSession();
        final ByteArrayOutputStream device = new ByteArrayOutputStream();
        entry(device, 0, 5, "FileTag", "first entry"); // v1 header (20 bytes)
        entry(device, 24, 6, "FileTag", "second entry"); // v2 header (24 bytes)
        LogMonitor reader = new LogFileReader((LogListener) field(core(), "logListener")) {
            @Override
            protected InputStream openStream() {
                return new ByteArrayInputStream(device.toByteArray());
            }
        };
        Field monitor = core().getClass().getDeclaredField("logMonitor");
        monitor.setAccessible(true);
        // The reader is put into the core so that its replacement, once the stream ends, can be
        // seen by identity.
        monitor.set(core(), reader);

        reader.start();

        // Priorities 5 and 6 come out as levels W and E.
        assertEquals("W", awaitEvent(1, "text", "first entry").getJSONObject("data").getString("level"));
        assertEquals("E", awaitEvent(1, "text", "second entry").getJSONObject("data").getString("level"));
        // the end of the device switches the session to the logcat reader
        long deadline = System.currentTimeMillis() + 5000;
        while (monitor.get(core()) == reader && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertTrue(monitor.get(core()) instanceof LogcatReader);
    }

    /** One logger entry: len, header size (0 = v1), pid, tid, sec, nsec [, euid], then priority, tag\0, text\0. */
    private static void entry(ByteArrayOutputStream out, int headerSize, int priority, String tag, String text) {
        // One byte for the priority, then the tag and the text, each ended by a zero byte.
        byte[] payload = ((char) priority + tag + "\0" + text + "\0").getBytes();
        int[] header = {payload.length, headerSize, 321, 322, 1, 2};
        // Length and header size are 16-bit fields.
        for (int i = 0; i < 2; i++) {
            out.write(header[i] & 0xff);
            // write keeps only the low 8 bits, so this writes the high byte.
            out.write(header[i] >> 8);
        }
        // pid, tid, sec and nsec are 32-bit fields. Their values here are all under 256, so the
        // three upper bytes are zero.
        for (int i = 2; i < 6; i++) {
            out.write(header[i]);
            out.write(0);
            out.write(0);
            out.write(0);
        }
        // A v2 header adds a 4-byte euid, written as zeros.
        if (headerSize == 24) {
            out.write(new byte[4], 0, 4);
        }
        out.write(payload, 0, payload.length);
    }
}
