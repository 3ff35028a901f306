package com.lanviza.activities;

import static com.lanviza.activities.FeedbackFormTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.LanviZa;
import com.lanviza.capture.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import sdkserver.Received;
import sdkserver.SdkServer;

/**
 * Shaking the device (option shake) leads to feedback sent to the stand-in; with the option
 * email-required the form asks for the reporter's email and sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackShakeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;
    private SensorManager sensors;
    private Sensor accelerometer;
    private long nanos;

    @After
    public void tearDown() throws Exception {
        // The session core is static, so it is cleared after each test and the next LanviZa.begin
        // builds a new one.
        field(LanviZa.class, "core").set(null, null);
        if (server != null) {
            server.stop();
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Six strong accelerometer samples over 300 ms; returns the dialog shown last afterwards. */
    private AlertDialog shake() {
        for (int i = 0; i < 6; i++) {
            // Samples are 60 ms apart, so the six span 5 × 60 = 300 ms. nanos carries over between
            // calls, so timestamps always rise across shakes. Each sample's magnitude is √(20² +
            // 3² + 9.8²) ≈ 22.5 m/s², about 2.3 g.
            nanos += 60000000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20f, 3f, 9.8f}).setTimestamp(nanos).build());
        }
        // If the shake showed nothing new, this is still the previously shown dialog, which the
        // last shake test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean idleUntil(long timeout, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        // The UI thread only runs while the test idles the main Looper, so each round idles it
        // before sleeping.
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a condition met right at the deadline still counts.
        return done.call();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click posted, such as dismissing the dialog or starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, String text) {
        for (Object view : ViewHelper.findViewsByClass(activity.getWindow().getDecorView(), Button.class)) {
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Begins a session whose options the stand-in answers, on a device with an accelerometer. */
    private Activity begin(String options) throws Exception {
        File data = tmp.newFile("apps.properties");
        FileOutputStream out = new FileOutputStream(data);
        out.write(("app.SHAKE.options = " + options + "\n").getBytes("UTF-8"));
        out.close();
        server = SdkServer.start(0, data);
        // Cleared before begin so this session does not reuse a core from an earlier test.
        field(LanviZa.class, "core").set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The session needs an accelerometer to register its shake listener on, and begin's wait
        // below watches for that listener.
        shadowOf(sensors).addSensor(accelerometer);
        LanviZa.setServerUrl(server.baseUrl());
        LanviZa.begin(activity, "SHAKE");
        // Listener registration is not finished when begin returns; shakes sent before it would
        // reach no one.
        assertTrue(idleUntil(10000, () -> !shadowOf(sensors).getListeners().isEmpty()));
        return activity;
    }

    @Test
    public void shakePromptsAtMostThreeTimesAndYesSendsFeedback() throws Exception {
        Activity activity = begin("shake,session-length=unlimited");

        AlertDialog first = shake();
        assertEquals(Constants.FEEDBACK_DIALOG_TITLE, shadowOf(first).getTitle());
        click(first, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog second = shake();
        // Declining one prompt does not stop the next shake from showing a fresh dialog.
        assertNotSame(first, second);
        click(second, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog third = shake();
        assertNotSame(second, third);
        click(third, DialogInterface.BUTTON_POSITIVE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProvideFeedbackActivity> form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        ((EditText) form.get().findViewById(1002)).setText("Colours look wrong");
        button(form.get(), "Send").performClick();

        assertTrue(idleUntil(10000, () -> !server.received("sendFeedback").isEmpty()));
        Received sent = server.received("sendFeedback").get(0);
        assertEquals("Colours look wrong", sent.fields.get("text"));
        Object core = field(LanviZa.class, "core").get(null);
        KeyValuePair session = (KeyValuePair) field(core.getClass(), "session").get(core);
        // The feedback is tied to the running session: its token is the key of the core's session
        // pair.
        assertEquals(session.getKey(), sent.fields.get("sessionToken"));
        assertTrue(Float.parseFloat(sent.fields.get("timestamp")) > 0f);
        assertTrue(idleUntil(10000, () -> "\u2713 Sent!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        assertTrue(idleUntil(10000, () -> form.get().isFinishing()));
        form.pause().stop().destroy();

        AlertDialog sentDialog = ShadowAlertDialog.getLatestAlertDialog();
        // After three prompts a shake shows nothing, so the latest dialog is still the "Sent!"
        // one.
        assertSame(sentDialog, shake());
    }

    @Test
    public void emailRequiredByTheOptionsIsCheckedAndSentWithTheFeedback() throws Exception {
        Activity activity = begin("shake,email-required,session-length=unlimited");
        click(shake(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProvideFeedbackActivity form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, form.findViewById(1003).getVisibility());

        // The empty message is reported first, even with a valid email.
        assertEquals("Can't send an empty message, please type something.", send(form, "", "me@example.com"));
        assertEquals("Please enter your email address.", send(form, "Crashes on zoom", ""));
        assertEquals("Invalid email address, try again.", send(form, "Crashes on zoom", "me@"));
        // The title is not checked; the arrival below shows that this send went through.
        send(form, "Crashes on zoom", "me@example.com");

        assertTrue(idleUntil(10000, () -> !server.received("sendFeedback").isEmpty()));
        // Exactly one: the three rejected attempts sent nothing.
        assertEquals(1, server.received("sendFeedback").size());
        Received sent = server.received("sendFeedback").get(0);
        assertEquals("Crashes on zoom", sent.fields.get("text"));
        assertEquals("me@example.com", sent.fields.get("reporterEmail"));
        // A new form from the same intent is prefilled with the email sent last.
        ProvideFeedbackActivity again = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
        assertEquals("me@example.com", ((EditText) again.findViewById(1003)).getText().toString());
        ProvideFeedbackActivity.isActive = false; // the forms are left open
    }
}
