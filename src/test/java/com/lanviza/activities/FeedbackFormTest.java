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

import sdkserver.SdkServer;

/** The feedback form's error and close paths, started with the extras its launchers put. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;

    @Before
    public void startStandIn() throws Exception {
        server = SdkServer.start(0, tmp.newFile("apps.properties"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared here because a test that opens a form and never closes it would otherwise leave
        // the flag set for the next test.
        ProvideFeedbackActivity.isActive = false; // the forms are left open
    }

    private static ProvideFeedbackActivity open(String endpoint) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class);
        intent.putExtra(Constants.EXTRA_TIMESTAMP, 90.5f);
        // Empty options set neither email-required nor anything else, so the email field (1003)
        // stays hidden.
        intent.putExtra(Constants.EXTRA_FEEDBACK_OPTIONS, "");
        intent.putExtra(Constants.EXTRA_ENDPOINT, endpoint);
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    static String send(ProvideFeedbackActivity form, String message, String email) {
        ((EditText) form.findViewById(1002)).setText(message);
        ((EditText) form.findViewById(1003)).setText(email);
        button(form, "Send").performClick();
        // Validation errors are shown as dialog titles, so the latest dialog's title is the form's
        // answer to this send.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void failedSendShowsTheErrorAndCloseSendsNothing() throws Exception {
        // Stopped before use, so its base URL has nothing answering and the send has to fail.
        SdkServer gone = SdkServer.start(0, tmp.newFile("gone.properties"));
        gone.stop();
        ProvideFeedbackActivity failing = open(gone.baseUrl());
        assertEquals(View.GONE, failing.findViewById(1003).getVisibility());
        send(failing, "Crashes on zoom", "");
        assertTrue(idleUntil(10000, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("Oops!")));
        // The wait and idle give any delayed close time to run; the form must still be open after
        // the error.
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(failing.isFinishing());

        ProvideFeedbackActivity closing = open(server.baseUrl());
        ((EditText) closing.findViewById(1002)).setText("Never mind");
        button(closing, "Close").performClick();
        assertTrue(closing.isFinishing());
        Thread.sleep(500);
        assertTrue(server.received("sendFeedback").isEmpty());
    }
}
