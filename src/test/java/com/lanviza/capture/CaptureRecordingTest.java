package com.lanviza.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LanviZa;
import com.lanviza.core.EventQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import sdkserver.Received;
import sdkserver.SdkServer;

/** Screen recording (option video) as the session core schedules it, and its responsiveness check (option anr). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureRecordingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;

    /** A screen with plain text, a password field, a text field and a view marked secure. */
    public static class RecordedActivity extends Activity {
        TextView label;
        EditText password;
        EditText input;
        TextView secure;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            label = text(new TextView(this), "Visible");
            password = (EditText) text(new EditText(this), "hunter2");
            // Masked because it is a password field, even when other text fields are shown.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input = (EditText) text(new EditText(this), "typed");
            secure = text(new TextView(this), "Card 1234");
            // Given an id because hiding works through ScreenshotTask.hiddenViewIds.
            secure.setId(4242);
            for (View v : new View[]{label, password, input, secure}) {
                layout.addView(v);
            }
            setContentView(layout);
        }

        private TextView text(TextView view, String text) {
            view.setText(text);
            // Large text gives the darkness checks enough black pixels to find.
            view.setTextSize(40);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.WHITE);
            // A dark cursor would make a masked field look unmasked in the darkness checks.
            view.setCursorVisible(false);
            return view;
        }
    }

    /** A screen of one colour until the test puts something on it. */
    public static class PlainActivity extends Activity {
        FrameLayout content;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // A theme only takes effect if it is set before super.onCreate.
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            content = new FrameLayout(this);
            content.setBackgroundColor(Color.WHITE);
            setContentView(content);
        }
    }

    private <T extends Activity> T begin(Class<T> screen, String options) throws Exception {
        File data = tmp.newFile("apps.properties");
        FileOutputStream out = new FileOutputStream(data);
        // Capture options shared by every test; the tests add the recording option and its
        // variants in front.
        out.write(("app.CAPTURE.options = " + options + ",screenshot-interval=0.5,session-length=unlimited\n").getBytes("UTF-8"));
        out.close();
        server = SdkServer.start(0, data);
        field(LanviZa.class, "core").set(null, null);
        // hiddenViewIds is static, so views hidden by another test would still be masked.
        ScreenshotTask.hiddenViewIds.clear();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Set before begin; the wifi-only test relies on recording being allowed at first.
        network(activity, ConnectivityManager.TYPE_WIFI);
        LanviZa.setServerUrl(server.baseUrl());
        LanviZa.begin(activity, "CAPTURE");
        return activity;
    }

    private static void network(Context context, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The session manager LanviZa.begin started. */
    private static Object core() throws Exception {
        return field(LanviZa.class, "core").get(null);
    }

    @After
    public void tearDown() throws Exception {
        Object core = core();
        // Stops the recorder's ticks so that they cannot run into the next test.
        if (core != null && field(core.getClass(), "screenRecorder").get(core) != null) {
            ((ScreenshotTask) field(core.getClass(), "screenRecorder").get(core)).cancel();
        }
        field(LanviZa.class, "core").set(null, null);
        ScreenshotTask.hiddenViewIds.clear();
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the UI thread (where captures are drawn) until count uploads arrived or timeout ms passed. */
    private List<Received> screenshots(int count, long timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        while (server.received("sendScreenshot").size() < count && System.currentTimeMillis() < deadline) {
            // idleFor also advances the clock 20 ms, which lets the recorder's timed UI steps come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return server.received("sendScreenshot");
    }

    /**
     * The data of the first event of the type that reached the stand-in, which must have come under
     * the token; the queue goes out with the next heartbeat or when the app goes to the background,
     * so it is flushed here.
     */
    private JSONObject awaitEvent(int type, String token) throws Exception {
        ((EventQueue) field(core().getClass(), "eventQueue").get(core())).flush();
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Received r : server.received("sendEvents")) {
                JSONArray events = new JSONArray(r.fields.get("data"));
                for (int i = 0; i < events.length(); i++) {
                    if (events.getJSONObject(i).getInt("type") == type) {
                        // Every event found must have come under the session of the screenshot
                        // being checked.
                        assertEquals(token, r.fields.get("sessionToken"));
                        return events.getJSONObject(i).getJSONObject("data");
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no event " + type);
    }

    /** Darkest pixel of the view's area in the uploaded frame. */
    private static int darkest(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // 255 is white. Only red is read, since these screens are black on white.
        int min = 255;
        // Window coordinates match frame pixels because the frame is as wide as the decor view.
        for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
                min = Math.min(min, Color.red(frame.getPixel(x, y)));
            }
        }
        return min;
    }

    @Test
    public void uploadsTheResumedScreenWithItsViewTreeAndMasks() throws Exception {
        RecordedActivity activity = begin(RecordedActivity.class, "video");
        ScreenshotTask.hideView(activity.secure);

        Received shot = screenshots(1, 15000).get(0);
        // Sequence numbers start at 1 for the first uploaded frame.
        assertEquals("1", shot.headers.get("seq"));
        assertEquals("0", shot.headers.get("type"));
        assertEquals(RecordedActivity.class.getName(), shot.headers.get("activity"));
        assertNotNull(shot.headers.get("sessiontoken"));
        Bitmap frame = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        assertEquals(activity.getWindow().getDecorView().getWidth(), frame.getWidth());
        assertTrue(darkest(frame, activity.label) < 60);
        assertTrue(darkest(frame, activity.input) < 60);
        // Above 200 means no dark text pixel survived the mask; visible text stays below 60.
        assertTrue(darkest(frame, activity.password) > 200);
        assertTrue(darkest(frame, activity.secure) > 200);

        // The view-tree event (type 23) carries the same seq as the frame it describes.
        JSONObject node = awaitEvent(23, shot.headers.get("sessiontoken"));
        assertEquals(1, node.getInt("seq"));
        String tree = node.getJSONObject("viewNode").toString();
        assertTrue(tree, tree.contains("\"text\":\"Visible\""));
        // Seven characters of password become five asterisks, so the length is not given away.
        assertTrue(tree, tree.contains("\"text\":\"*****\""));
        assertTrue(tree, !tree.contains("Card 1234"));
    }

    @Test
    public void hideUserInputMasksEveryTextField() throws Exception {
        RecordedActivity activity = begin(RecordedActivity.class, "video,hide-user-input");

        Received shot = screenshots(1, 15000).get(0);
        Bitmap frame = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        assertTrue(darkest(frame, activity.label) < 60);
        assertTrue(darkest(frame, activity.input) > 200);
        assertTrue(darkest(frame, activity.password) > 200);
        // Masking changes only the frame; the live field keeps its text and colour.
        assertEquals("typed", activity.input.getText().toString());
        assertEquals(Color.BLACK, activity.input.getCurrentTextColor());
    }

    @Test
    public void uiThreadBlockedForFiveSecondsIsReportedOnceWithTheAnrOption() throws Exception {
        begin(RecordedActivity.class, "video,anr");
        Received shot = screenshots(1, 15000).get(0);

        // the main Looper, the UI thread here, runs only when the test idles it: the recorder's next
        // ticks ask it to answer, and 5 s pass on the clock without an answer
        Thread.sleep(500);
        // Advances the clock 5 s without running the Looper, so the recorder's request to the UI
        // thread goes unanswered. The surrounding real sleeps give the recorder's thread time to
        // tick before and after.
        SystemClock.sleep(5000);
        Thread.sleep(500);

        JSONObject blocked = awaitEvent(20, shot.headers.get("sessiontoken"));
        assertTrue(Long.parseLong(blocked.getString("blockedMs")) >= 5000);
        int reports = 0;
        for (Received r : server.received("sendEvents")) {
            JSONArray events = new JSONArray(r.fields.get("data"));
            for (int i = 0; i < events.length(); i++) {
                reports += events.getJSONObject(i).getInt("type") == 20 ? 1 : 0;
            }
        }
        // A single block must be reported once, however many ticks saw it.
        assertEquals(1, reports);
    }

    @Test
    public void blankAndUnchangedFramesAreNotUploaded() throws Exception {
        PlainActivity activity = begin(PlainActivity.class, "video");
        // A screen of one colour is blank, so nothing is uploaded.
        assertEquals(0, screenshots(1, 2000).size());

        TextView text = new TextView(activity);
        text.setText("Now");
        text.setTextColor(Color.BLACK);
        activity.content.addView(text);
        assertEquals(1, screenshots(1, 15000).size());
        // Still one: an identical frame is not uploaded again.
        assertEquals(1, screenshots(2, 2000).size());

        text.setText("Changed");
        Received second = screenshots(2, 15000).get(1);
        // Uploads are numbered without gaps, so the changed frame is seq 2.
        assertEquals("2", second.headers.get("seq"));
    }

    @Test
    public void videoOnWifiRecordsOnlyWhileTheNetworkIsWifi() throws Exception {
        RecordedActivity activity = begin(RecordedActivity.class, "video=wifi");
        // Switched right after begin, so no capture happens while the network is mobile.
        network(activity, ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, screenshots(1, 3000).size());

        network(activity, ConnectivityManager.TYPE_WIFI);
        assertEquals(1, screenshots(1, 15000).size());
    }

    /** The session's recorder once the session is up, its own ticks paused so that the test takes each capture. */
    private static ScreenshotTask recorder() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        Object recorder;
        while ((recorder = field(core().getClass(), "screenRecorder").get(core())) == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        ((ScreenshotTask) recorder).setPaused(true);
        return (ScreenshotTask) recorder;
    }

    /** A view whose drawing fails, as a surface's helper view can when its source is missing. */
    static class BrokenView extends View {
        BrokenView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            throw new IllegalStateException("no source to draw");
        }
    }

    private static EditText password(Context context) {
        EditText password = new EditText(context);
        password.setText("hunter2");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTextColor(Color.BLACK);
        return password;
    }

    /** One capture of the screen, and of the views over it, as the recorder's UI thread step takes it; its time in ms. */
    private static long capture(ScreenshotTask recorder, Activity activity, List<View> over) {
        final Thread ui = Thread.currentThread();
        // Interrupts the UI thread every 3 s, so a capture stuck in a wait is broken out of
        // instead of hanging the test.
        Thread watchdog = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(3000);
                    ui.interrupt();
                }
            } catch (InterruptedException stopped) {
            }
        });
        long start = System.currentTimeMillis();
        watchdog.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recorder.viewTraverser.capture(activity.getWindow().getDecorView(), ScreenshotTask.hiddenViewIds, over);
        watchdog.interrupt();
        // Clears an interrupt the watchdog may have delivered, so it cannot cut short a later
        // sleep.
        Thread.interrupted();
        return System.currentTimeMillis() - start;
    }

    @Test
    public void captureGivesTheScreenBackAsItWasAndDoesNotWaitOnAGlSurface() throws Exception {
        PlainActivity activity = begin(PlainActivity.class, "video");
        ScreenshotTask recorder = recorder();
        EditText password = password(activity);
        activity.content.addView(password);
        activity.content.addView(new BrokenView(activity), new FrameLayout.LayoutParams(50, 50));
        capture(recorder, activity, null);
        // The password's colour is restored even though the view drawn after it threw.
        assertEquals(Color.BLACK, password.getCurrentTextColor());

        // the same when a view drawn over the screen, such as a dialog's, fails
        activity.content.removeViewAt(1);
        FrameLayout over = new FrameLayout(activity);
        EditText overPassword = password(activity);
        over.addView(overPassword);
        over.addView(new BrokenView(activity), new FrameLayout.LayoutParams(50, 50));
        // Measured and laid out by hand because it is attached to no window.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        over.measure(size, size);
        over.layout(0, 0, 300, 300);
        capture(recorder, activity, Collections.<View>singletonList(over));
        assertEquals(Color.BLACK, overPassword.getCurrentTextColor());

        // a GL surface's helper view waits for the render thread's read, which fails at once with no renderer
        activity.content.addView(new GLSurfaceView(activity), new FrameLayout.LayoutParams(100, 100));
        // Under 3000 ms means the watchdog never had to break a wait.
        assertTrue(capture(recorder, activity, null) < 3000);
        // The capture neither adds nor leaves views behind: only the password and the GL view
        // remain.
        assertEquals(2, activity.content.getChildCount());
        // a helper view without a GL view draws nothing
        new GlCaptureView(activity).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }
}
