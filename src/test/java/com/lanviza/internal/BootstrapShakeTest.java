package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lanviza.Constants;
import com.lanviza.activities.ProvideFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BootstrapShakeTest extends BootstrapHarness {
    @Test
    public void shakeAsksForFeedbackAndYesOpensTheFeedbackScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // options the server sent this build on an earlier launch
        app.getSharedPreferences("lanviza.preferences", 0).edit().putInt("buildId", 1).putString("options", "shake").commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(accelerometer);
        Activity activity = BootstrapHarness.activity();
        Bootstrap bootstrap = BootstrapHarness.startSession(server, activity, 1);

        for (int i = 0; i < 5; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {20f, 5f, 9.8f}).setTimestamp(i * 100000000L).build());
        }
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(Constants.FEEDBACK_DIALOG_TITLE, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(bootstrap.feedbackDialog);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(bootstrap.getSession().getKey(), feedback.getStringExtra(Constants.EXTRA_SESSION_TOKEN));
        assertEquals(server.baseUrl(), feedback.getStringExtra(Constants.EXTRA_SERVER_ENDPOINT));
    }
}
