package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanviza.LanviZa;
import com.lanviza.crash.GlobalCrashHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/** Uncaught exceptions are reported to the stand-in and then passed on to the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class SessionCrashTest extends SessionTestSupport {

    /**
     * The default handler is process-wide, so it is restored after each test to keep it from
     * leaking into others.
     */
    private Thread.UncaughtExceptionHandler original;
    private Thread.UncaughtExceptionHandler previous;
    private final List<Throwable> passedOn = new ArrayList<Throwable>();

    @Before
    public void installPreviousHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Stands for the handler that was in place before begin; the SDK's handler must pass each
        // crash on to it.
        previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Sends an exception through whatever handler begin installed and returns it for identity
     * checks.
     */
    private Throwable crash() throws Exception {
        Throwable error = new IllegalStateException("boom");
        // begin put the SDK's handler on top with its session manager as the listener. An earlier
        // test's session may take the listener over once, 5 s after its own start; this session's
        // own task takes it back 5 s after its start.
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        Field listener = GlobalCrashHandler.class.getDeclaredField("listener");
        listener.setAccessible(true);
        long deadline = System.currentTimeMillis() + 10000;
        // idle lets the session's delayed task run, handing the listener to this session's core.
        while (listener.get(null) != core() && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertSame(core(), listener.get(null));
        // Called directly on the test thread, so the thread does not die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        return error;
    }

    @Test
    public void crashIsSavedAndSentUnderSessionTokenAndResentAtNextBegin() throws Exception {
        startServer("session-length=unlimited", false);
        beginAndAwaitSession();
        String token = sessionToken();

        Throwable error = crash();

        Received sent = await("sendCrash");
        assertEquals(token, sent.fields.get("sessionToken"));
        assertEquals("java.lang.IllegalStateException: boom", new JSONObject(sent.fields.get("data")).getString("message"));
        // The same exception object must be passed on exactly once.
        assertEquals(1, passedOn.size());
        assertSame(error, passedOn.get(0));
        File[] saved = app.getFilesDir().listFiles();
        assertEquals(1, saved.length);
        // The saved crash file carries the session token in its name.
        assertTrue(saved[0].getName().startsWith("lanviza-stacktrace." + token + "."));

        // the process died; the next run's begin sends the saved crash again and then deletes it
        resetSdk();
        // A fresh begin finds the saved file, sends it again and deletes it.
        LanviZa.begin(app, APP_TOKEN);
        long deadline = System.currentTimeMillis() + 10000;
        while (saved[0].exists() && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertFalse(saved[0].exists());
        assertEquals(2, server.received("sendCrash").size());
        // The resent crash must carry the same data as the first send.
        assertEquals(sent.fields.get("data"), server.received("sendCrash").get(1).fields.get("data"));
    }

    @Test
    public void crashBeforeSessionIsPostedWithDeviceData() throws Exception {
        startServer("session-length=unlimited", false);
        LanviZa.begin(app, APP_TOKEN);

        crash(); // before the start answer is handled on the main Looper

        // With no session token yet, the crash goes to the early endpoint with the app token and
        // device data instead.
        Received sent = await("sendEarlyCrash");
        assertEquals(APP_TOKEN, sent.fields.get("apiKey"));
        assertEquals("boom", sent.fields.get("message"));
        assertTrue(sent.fields.get("stackTrace").startsWith("java.lang.IllegalStateException: boom"));
        // The API level is sent as a string.
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), new JSONObject(sent.fields.get("deviceData")).getString("apiLevel"));
        assertEquals(1, passedOn.size());
        // An early crash must not also be sent as a session crash.
        assertTrue(server.received("sendCrash").isEmpty());
    }
}
