package com.lanviza.activities;

import static com.lanviza.activities.FeedbackShakeTest.button;
import static com.lanviza.activities.FeedbackShakeTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanviza.Constants;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sdkserver.Received;
import sdkserver.SdkServer;

/** C2: the feedback form's rules, started with the extras its launchers put. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;
    private String token;

    /** A session the form's feedback belongs to, started on the stand-in as the SDK would. */
    @Before
    public void startSession() throws Exception {
        File data = tmp.newFile("apps.properties");
        Files.write(data.toPath(), "app.FORM.options = shake\n".getBytes("UTF-8"));
        server = SdkServer.start(0, data);
        HttpURLConnection start = (HttpURLConnection) new URL(server.baseUrl() + "startSession").openConnection();
        start.setDoOutput(true);
        start.getOutputStream().write("apiKey=FORM".getBytes("UTF-8"));
        token = new JSONObject(new String(start.getInputStream().readAllBytes(), "UTF-8")).getString("sessionToken");
    }

    @After
    public void tearDown() {
        server.stop();
        ProvideFeedbackActivity.isActive = false; // the forms are left open
    }

    private ProvideFeedbackActivity open(String endpoint, String feedbackOptions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class);
        intent.putExtra(Constants.EXTRA_SESSION_TOKEN, token);
        intent.putExtra(Constants.EXTRA_TIMESTAMP, 90.5f);
        intent.putExtra(Constants.EXTRA_FEEDBACK_OPTIONS, feedbackOptions);
        intent.putExtra(Constants.EXTRA_ENDPOINT, endpoint);
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    private static String send(ProvideFeedbackActivity form, String message, String email) {
        ((EditText) form.findViewById(1002)).setText(message);
        ((EditText) form.findViewById(1003)).setText(email);
        button(form, "Send").performClick();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void refusesEmptyMessageAndMissingOrBadEmailWhenRequired() throws Exception {
        ProvideFeedbackActivity form = open(server.baseUrl(), "email-required");
        assertEquals(View.VISIBLE, form.findViewById(1003).getVisibility());

        assertEquals("Can't send an empty message, please type something.", send(form, "", "me@example.com"));
        assertEquals("Please enter your email address.", send(form, "Crashes on zoom", ""));
        assertEquals("Invalid email address, try again.", send(form, "Crashes on zoom", "me@"));
        send(form, "Crashes on zoom", "me@example.com");

        assertTrue(idleUntil(10000, () -> !server.received("sendFeedback").isEmpty()));
        assertEquals(1, server.received("sendFeedback").size());
        Received sent = server.received("sendFeedback").get(0);
        assertEquals(token, sent.fields.get("sessionToken"));
        assertEquals("Crashes on zoom", sent.fields.get("text"));
        assertEquals("me@example.com", sent.fields.get("reporterEmail"));
        assertEquals("90.5", sent.fields.get("timestamp"));
        assertEquals("me@example.com", ((EditText) open(server.baseUrl(), "email-required").findViewById(1003)).getText().toString());
    }

    @Test
    public void failedSendShowsTheErrorAndCloseSendsNothing() throws Exception {
        SdkServer gone = SdkServer.start(0, tmp.newFile("gone.properties"));
        gone.stop();
        ProvideFeedbackActivity failing = open(gone.baseUrl(), "");
        assertEquals(View.GONE, failing.findViewById(1003).getVisibility());
        send(failing, "Crashes on zoom", "");
        assertTrue(idleUntil(10000, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("Oops!")));
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(failing.isFinishing());

        ProvideFeedbackActivity closing = open(server.baseUrl(), "");
        ((EditText) closing.findViewById(1002)).setText("Never mind");
        button(closing, "Close").performClick();
        assertTrue(closing.isFinishing());
        Thread.sleep(500);
        assertTrue(server.received("sendFeedback").isEmpty());
    }
}
