package com.lanviza.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lanviza.SessionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import sdkserver.Received;
import sdkserver.SdkServer;

/** Shared steps of the Bootstrap tests: a fresh singleton, the stand-in, a started session. */
public abstract class BootstrapHarness {
    static final long WAIT_MS = 10000L;

    SdkServer server;

    /** Bootstrap keeps static state; each test starts from a new instance, with its own stand-in. */
    @Before
    public final void startFreshWithStandIn() throws Exception {
        Field instance = Bootstrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Bootstrap.options = null;
        Bootstrap.startTime = 0L;
        server = SdkServer.start(0, new File("stubs/sdkserver/apps.properties"));
    }

    @After
    public final void stopStandIn() {
        server.stop();
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The build's session asset with its serverEndpoint (and build) pointed at the stand-in. */
    public static SessionConfig sessionAsset(SdkServer server, Context context, int buildId) throws Exception {
        BufferedReader asset = new BufferedReader(new InputStreamReader(context.getAssets().open("lanviza_session.json")));
        JSONObject json = new JSONObject(asset.readLine());
        asset.close();
        json.put("serverEndpoint", server.baseUrl()).put("buildId", buildId);
        return new SessionConfig(context, json.toString(), null);
    }

    /** What an instrumented app does: the first activity is created and resumed. */
    static Bootstrap start(SdkServer server, Activity activity, int buildId) throws Exception {
        Bootstrap bootstrap = Bootstrap.getInstance();
        bootstrap.initialize(activity);
        bootstrap.sessionAsset = sessionAsset(server, activity, buildId);
        bootstrap.serverEndpoint = bootstrap.sessionAsset.getServerEndpoint();
        bootstrap.buildId = bootstrap.sessionAsset.getBuildId();
        Bootstrap.onActivityCreated(activity);
        Bootstrap.onActivityResumed(activity);
        return bootstrap;
    }

    /** Starts a session of the build (see stubs/sdkserver/apps.properties) and waits for its token. */
    public static Bootstrap startSession(SdkServer server, Activity activity, int buildId) throws Exception {
        final Bootstrap bootstrap = start(server, activity, buildId);
        waitFor(new Condition() {
            public boolean met() {
                return bootstrap.getSession() != null;
            }
        });
        return bootstrap;
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first screenshot upload that matches, once it reached the stand-in; the hook runs before each look. */
    static Received awaitScreenshot(final SdkServer server, final Runnable hook, final Predicate<Received> matches)
            throws Exception {
        final Received[] found = new Received[1];
        waitFor(() -> {
            hook.run();
            for (Received r : server.received("sendScreenshot")) {
                if (matches.test(r)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static List<JSONObject> events(SdkServer server) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (Received r : server.received("sendEvents")) {
            JSONArray batch = new JSONArray(r.fields.get("data"));
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    /** The data of the first event of that type whose data holds key=value, once it reached the stand-in. */
    static JSONObject awaitEvent(final SdkServer server, final Bootstrap bootstrap, final int type, final String key,
            final Object value) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Condition() {
            public boolean met() throws Exception {
                bootstrap.eventQueue.flush();
                for (JSONObject event : events(server)) {
                    JSONObject data = event.optJSONObject("data");
                    if (event.getInt("type") == type && (key == null || data != null && String.valueOf(value).equals(data.optString(key)))) {
                        found[0] = data;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
