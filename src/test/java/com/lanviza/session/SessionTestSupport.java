package com.lanviza.session;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanviza.LanviZa;
import com.lanviza.crash.GlobalCrashHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import sdkserver.Received;
import sdkserver.SdkServer;

/**
 * Starts the server stand-in with given options for the app token, resets the SDK's per-process
 * state between tests, and reads what reached the stand-in.
 */
abstract class SessionTestSupport {
    static final String APP_TOKEN = "YOUR_LANVIZA_APP_TOKEN";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    SdkServer server;
    Application app;
    /** Whether awaitEvent flushes the queue itself instead of waiting for the SDK's own flushes. */
    boolean helpFlush = true;

    /** Starts the stand-in answering these options (and requestBuildInfo when asked) and resets the SDK. */
    void startServer(String options, boolean requestBuildInfo) throws Exception {
        // Only the options and requestBuildInfo vary; build 1-1, its secret and its logcat option
        // are the same for every call.
        startServer("app." + APP_TOKEN + ".options = " + options + "\n"
                + "app." + APP_TOKEN + ".requestBuildInfo = " + requestBuildInfo + "\n"
                + "build.1-1.secret = dstreader-build-secret\n"
                + "build.1-1.options = logcat\n");
    }

    /** Starts the stand-in with this data file content (see stubs/sdkserver/apps.properties) and resets the SDK. */
    void startServer(String dataFile) throws Exception {
        // TemporaryFolder gives each test a fresh file and removes it after the test.
        File data = tmp.newFile("apps.properties");
        Writer w = new OutputStreamWriter(new FileOutputStream(data), "UTF-8");
        w.write(dataFile);
        w.close();
        // The SDK must use the address that baseUrl reports, not a fixed one.
        server = SdkServer.start(0, data);
        app = RuntimeEnvironment.getApplication();
        // Resets before pointing the SDK at the new server, so no session from an earlier test
        // carries over.
        resetSdk();
        LanviZa.setServerUrl(server.baseUrl());
    }

    /** Forgets the session manager and crash state of an earlier begin, as a new process would. */
    static void resetSdk() throws Exception {
        setStatic(LanviZa.class, "core", null);
        // A crash flag left set by one test would otherwise leak into the next.
        setStatic(GlobalCrashHandler.class, "handlingCrash", false);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Runs even when the test has already stopped the server and set it to null.
        resetSdk();
    }

    /** The session manager started by LanviZa.begin. */
    static Object core() throws Exception {
        Field f = LanviZa.class.getDeclaredField("core");
        f.setAccessible(true);
        return f.get(null);
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses because getDeclaredField sees only a class's own fields; if a
        // name is shadowed, the nearest declaration wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // No class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main Looper (where server answers arrive) until a request on path arrives. */
    Received await(String path) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Server answers are handled only when the main Looper is idled, so a plain wait would
        // never see them. The wait gives up after ten seconds.
        while (server.received(path).isEmpty() && System.currentTimeMillis() < deadline) {
            idle();
        }
        List<Received> list = server.received(path);
        // Fails with the path named if nothing arrived; otherwise returns the first request.
        assertNotNull("nothing arrived on " + path, list.isEmpty() ? null : list);
        return list.get(0);
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets the server and background threads make progress between Looper
        // runs.
        Thread.sleep(20);
    }

    /** Every event that reached sendEvents, each with the session token it came under as "token". */
    List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (Received r : server.received("sendEvents")) {
            JSONArray batch = new JSONArray(r.fields.get("data"));
            for (int i = 0; i < batch.length(); i++) {
                // put writes "token" into the event object itself, overwriting any field of that
                // name.
                events.add(batch.getJSONObject(i).put("token", r.fields.get("sessionToken")));
            }
        }
        return events;
    }

    /** The first event of the type whose data has key=value (just the key when value is null; any data when key is null), or null. */
    JSONObject event(int type, String key, Object value) throws Exception {
        for (JSONObject e : events()) {
            JSONObject data = e.optJSONObject("data");
            if (e.getInt("type") == type && (key == null || (data != null
                    && (value == null ? data.has(key) : String.valueOf(value).equals(String.valueOf(data.opt(key))))))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Waits for such an event, flushing the session's queue now and then as its timers and
     * lifecycle would.
     */
    JSONObject awaitEvent(int type, String key, Object value) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        long nextFlush = 0;
        JSONObject e;
        while ((e = event(type, key, value)) == null && System.currentTimeMillis() < deadline) {
            // Flushes at most every 500 ms, and only once a session manager exists.
            if (helpFlush && System.currentTimeMillis() > nextFlush && core() != null) {
                Object queue = field(core(), "eventQueue");
                queue.getClass().getMethod("flush").invoke(queue);
                nextFlush = System.currentTimeMillis() + 500;
            }
            idle();
        }
        // On failure, lists every received event to show what came instead.
        assertNotNull("no event " + type + " " + key + "=" + value + " in " + events(), e);
        return e;
    }

    /** The session token the server gave the running session. */
    static String sessionToken() throws Exception {
        Object info = field(core(), "session");
        // Null until the server has granted a session.
        return info == null ? null : (String) info.getClass().getMethod("getKey").invoke(info);
    }

    /** Begins through the public call and waits until the session is up. */
    void beginAndAwaitSession() throws Exception {
        LanviZa.begin(app, APP_TOKEN);
        await("startSession");
        long deadline = System.currentTimeMillis() + 10000;
        // Arrival of startSession doesn't mean its answer was handled; wait for the token.
        while (sessionToken() == null && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertNotNull("session did not start", sessionToken());
    }
}
