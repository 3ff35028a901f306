package com.lanviza.activities;

import static com.lanviza.activities.FeedbackShakeTest.click;
import static com.lanviza.activities.FeedbackShakeTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanviza.Constants;
import com.lanviza.SessionConfig;
import com.lanviza.internal.Bootstrap;
import com.lanviza.internal.BootstrapHarness;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.Received;
import sdkserver.SdkServer;

/** The welcome gate of an instrumented build, started as its launcher would start it. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeGateTest {

    private static final String SPLASH = "com.privalio.dstreader.ui.SplashActivity";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SdkServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Default options for tests that do not set their own; startStandIn replaces the server.
        startStandIn("logcat");
        app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, so the gate runs as if online.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each test starts without a Bootstrap instance, as a fresh process would.
        newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand-in, answering build 1-1's session start with these options. */
    private void startStandIn(String options) throws Exception {
        if (server != null) {
            server.stop();
        }
        File data = tmp.newFile();
        // Build 1-1's secret reappears in createTester's token, "0-1-1-dstreader-build-secret".
        // Tester 1's email is what verify-email matches against.
        Files.write(data.toPath(), ("build.1-1.secret = dstreader-build-secret\nbuild.1-1.options = " + options + "\n"
                + "tester.1.email = tester@example.com\ntester.1.secret = tester-one-secret\n").getBytes("UTF-8"));
        server = SdkServer.start(0, data);
    }

    /** Bootstrap keeps one instance per process. */
    private static void newProcess() throws Exception {
        Field instance = Bootstrap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance is the only way to get a fresh Bootstrap within one JVM.
        instance.set(null, null);
    }

    private void addAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
    }

    /** Starts the gate from the launcher; the build's session asset is pointed at the stand-in. */
    private WelcomeActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
        ActivityController<WelcomeActivity> gate = Robolectric.buildActivity(WelcomeActivity.class, launcher).create();
        Field asset = Bootstrap.class.getDeclaredField("sessionAsset");
        asset.setAccessible(true);
        asset.set(Bootstrap.getInstance(), BootstrapHarness.sessionAsset(server, app, 1));
        return gate.start().resume().visible().get();
    }

    /**
     * An earlier launch of the build, whose session start the stand-in answered with these options
     * (the build keeps them), then the gate in a new process.
     */
    private WelcomeActivity launchAfterSessionWith(String options) throws Exception {
        startStandIn(options);
        // built first: this test's Application still carries the last instance's lifecycle callbacks, which see it come up
        Activity earlier = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh Bootstrap for the earlier launch's session start.
        newProcess();
        BootstrapHarness.startSession(server, earlier, 1);
        // And again, so the gate comes up as in a new process, keeping only what the build stored.
        newProcess();
        return launch();
    }

    private static boolean openedMain(WelcomeActivity gate) throws Exception {
        // On timeout idleUntil is false, and the && keeps getNextStartedActivity's null from being
        // dereferenced.
        return idleUntil(10000, () -> shadowOf(gate).peekNextStartedActivity() != null)
                && SPLASH.equals(shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeYesRemembersAcceptanceSendsPendingEventsAndOpensTheApp() throws Exception {
        // One pending event, stamped now.
        String events = "[{\"id\":1,\"type\":0,\"ts\":" + System.currentTimeMillis() + "}]";
        // The file's name stamps it one minute back, as if an earlier anonymous run had left it
        // behind.
        Files.write(new File(app.getFilesDir(), "lanviza-events.anonymous-" + (System.currentTimeMillis() - 60000) + ".000001").toPath(),
                events.getBytes("UTF-8"));
        WelcomeActivity gate = launch();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NOTICE", shadowOf(notice).getTitle());
        click(notice, DialogInterface.BUTTON_POSITIVE);

        // Acceptance is stored in the gate's own preferences, so a later launch can skip the
        // notice.
        assertTrue(gate.getPreferences(Context.MODE_PRIVATE).getBoolean(Constants.TOS_ACCEPTED_KEY, false));
        Intent main = shadowOf(gate).getNextStartedActivity();
        assertEquals(SPLASH, main.getComponent().getClassName());
        // The app is opened with the launcher category it would have had if started from the
        // launcher.
        assertTrue(main.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(gate.isFinishing());
        Received sent = server.await("sendEvents", 10000);
        assertEquals(events, sent.fields.get("data"));
        // The session start that went with the pending events is flagged as offline.
        assertEquals("1", server.received("startSession").get(0).fields.get("isOffline"));
    }

    @Test
    public void noAndBackCloseTheGateWithoutOpeningTheApp() throws Exception {
        WelcomeActivity declined = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertFalse(declined.getPreferences(Context.MODE_PRIVATE).getBoolean(Constants.TOS_ACCEPTED_KEY, false));

        WelcomeActivity backedOut = launch();
        // Cancelling is what Back does to the dialog; it must close the gate as No does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backedOut.isFinishing());
        assertNull(shadowOf(backedOut).getNextStartedActivity());
    }

    @Test
    public void oneAccountSignsUpWithProgressAndSeveralArePicked() throws Exception {
        // With one account there is no picker: sign-up starts at once behind a progress dialog.
        // no-tos skips the notice.
        addAccounts("ann@example.com");
        WelcomeActivity gate = launchAfterSessionWith("no-tos");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(wait));
        assertEquals("Please Wait..", shadowOf(wait).getMessage());
        assertTrue(openedMain(gate));
        assertFalse(wait.isShowing());
        Received created = server.received("createTester").get(0);
        assertEquals("ann@example.com", created.fields.get("email"));
        assertEquals("0-1-1-dstreader-build-secret", created.fields.get("token"));
        assertTrue(SessionConfig.getTesterId() > 1);

        // Clears the stored tester so the next launch signs up again. ann's account stays, so
        // adding bob makes two and the picker appears; item 1 is bob.
        forgetTester();
        addAccounts("bob@example.com");
        WelcomeActivity picking = launchAfterSessionWith("no-tos");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Constants.CHOOSE_ACCOUNT_TITLE, shadowOf(picker).getTitle());
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);
        assertTrue(openedMain(picking));
        assertEquals("bob@example.com", server.received("createTester").get(0).fields.get("email"));
    }

    @Test
    public void accountModeVerifiesTheTesterAndAnonymousBuildsSkipAccounts() throws Exception {
        addAccounts("Tester@example.com");
        WelcomeActivity verifying = launchAfterSessionWith("no-tos,verify-email");
        assertTrue(openedMain(verifying));
        Received verify = server.received("verifyTester").get(0);
        byte[] md5 = MessageDigest.getInstance("MD5").digest("tester@example.com".getBytes("UTF-8"));
        // %032x zero-pads the digest to all 32 hex digits, in case it begins with zero bits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), verify.fields.get("hashedEmails"));
        assertEquals("1", verify.fields.get("buildId"));
        // The hash matched tester 1, so the build takes that tester's id instead of creating one.
        assertEquals(1, SessionConfig.getTesterId());

        forgetTester();
        // Accounts from the earlier launch are still present; the anonymous option has to ignore
        // them.
        WelcomeActivity anonymous = launchAfterSessionWith("no-tos,anonymous");
        assertTrue(openedMain(anonymous));
        assertTrue(server.received("createTester").isEmpty());
        assertTrue(server.received("verifyTester").isEmpty());
    }

    private void forgetTester() {
        app.getSharedPreferences("lanviza.preferences", 0).edit().clear().commit();
    }
}
