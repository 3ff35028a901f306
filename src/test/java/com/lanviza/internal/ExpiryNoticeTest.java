package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.notice.NoticeNone;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExpiryNoticeTest extends BootstrapHarness {
    /** Starts expired build 1-buildId and returns the notice screen the resumed activity opens. */
    private WelcomeActivity expire(int buildId, Bootstrap[] started) throws Exception {
        final Activity activity = BootstrapHarness.activity();
        final Bootstrap bootstrap = BootstrapHarness.start(server, activity, buildId);
        // The bootstrap is handed out before the wait so the caller can inspect its session and
        // queue once the notice screen is up.
        started[0] = bootstrap;
        final Intent[] notice = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in notice[0] and the polling stops there.
        BootstrapHarness.waitFor(new BootstrapHarness.Condition() {
            public boolean met() {
                notice[0] = shadowOf(activity).getNextStartedActivity();
                return notice[0] != null;
            }
        });
        // An expired build must open WelcomeActivity, whatever the expiry answer offers.
        assertEquals(WelcomeActivity.class.getName(), notice[0].getComponent().getClassName());
        // The notice screen is built from the started intent so it sees the same extras; create()
        // alone is enough for it to start the update screen or show the dialog.
        return Robolectric.buildActivity(WelcomeActivity.class, notice[0]).create().get();
    }

    /**
     * Counts events still waiting in the queue, read from its private list by reflection.
     */
    private static int pending(Bootstrap bootstrap) throws Exception {
        Field field = bootstrap.eventQueue.getClass().getDeclaredField("pendingEvents");
        field.setAccessible(true);
        return ((List) field.get(bootstrap.eventQueue)).size();
    }

    @Test
    public void expiredBuildStopsRecordingAndOffersTheUpgrade() throws Exception {
        Bootstrap[] bootstrap = new Bootstrap[1];
        // Build 2 expires with an upgrade offer; build 3 below expires with a dialog.
        WelcomeActivity welcome = expire(2, bootstrap);

        Intent update = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The download address is the service base URL with its "services/" segment removed.
        assertEquals(server.baseUrl().replace("services/", "") + "downloads/dstreader.apk", update.getStringExtra("upgradeUrl"));
        assertEquals("1.1", update.getStringExtra("newVersion"));

        assertNull(bootstrap[0].getSession());
        // A key press after expiry must not be queued or sent, which shows recording has stopped.
        Bootstrap.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(0, pending(bootstrap[0]));
        assertTrue(server.received("sendEvents").isEmpty());
    }

    @Test
    public void expiredBuildWithADialogShowsItAndClosesOnItsButton() throws Exception {
        WelcomeActivity welcome = expire(3, new Bootstrap[1]);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This build has expired", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted to the main Looper and runs only once that Looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void failWithoutACodeStillStopsRecordingAndShowsNothing() throws Exception {
        Activity activity = BootstrapHarness.activity();
        Bootstrap bootstrap = BootstrapHarness.start(server, activity, 1);
        // Waits until the session's own start request has reached the server, so the fail answer
        // handed in below is handled after it.
        server.await("startSession", BootstrapHarness.WAIT_MS);

        // The answer is given straight to the handler, so its status has no code and nothing else.
        new SessionResponseHandler(bootstrap).onSuccess("{\"status\":\"fail\"}");

        assertTrue(bootstrap.expireAction instanceof NoticeNone);
        Bootstrap.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(0, pending(bootstrap));
        // With NoticeNone, the expiry call must start no screen.
        bootstrap.showBuildExpired(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
