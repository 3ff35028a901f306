package com.lanviza.activities;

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

/** C2: shaking the device (option shake) leads to feedback sent to the stand-in. */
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
            nanos += 60000000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20f, 3f, 9.8f}).setTimestamp(nanos).build());
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean idleUntil(long timeout, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.call();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, String text) {
        for (Object view : ViewHelper.findViewsByClass(activity.getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void shakePromptsAtMostThreeTimesAndYesSendsFeedback() throws Exception {
        File data = tmp.newFile("apps.properties");
        FileOutputStream out = new FileOutputStream(data);
        out.write("app.SHAKE.options = shake,session-length=unlimited\n".getBytes("UTF-8"));
        out.close();
        server = SdkServer.start(0, data);
        field(LanviZa.class, "core").set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        LanviZa.setServerUrl(server.baseUrl());
        LanviZa.begin(activity, "SHAKE");
        assertTrue(idleUntil(10000, () -> !shadowOf(sensors).getListeners().isEmpty()));

        AlertDialog first = shake();
        assertEquals(Constants.FEEDBACK_DIALOG_TITLE, shadowOf(first).getTitle());
        click(first, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog second = shake();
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
        KeyValuePair session = (KeyValuePair) field(core.getClass(), "sessionInfo").get(core);
        assertEquals(session.getKey(), sent.fields.get("sessionToken"));
        assertTrue(Float.parseFloat(sent.fields.get("timestamp")) > 0f);
        assertTrue(idleUntil(10000, () -> "\u2713 Sent!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        assertTrue(idleUntil(10000, () -> form.get().isFinishing()));
        form.pause().stop().destroy();

        AlertDialog sentDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(sentDialog, shake());
    }
}
