/*
 * Handles the server's reply to a session start. On "ok" it stores the session token and event
 * endpoint, may take on options and tester credentials from the server, points the frame task and
 * event queue at the new session, and starts the microphone when that is enabled. On "fail" it
 * clears the session, chooses an expire action from the reply's code, then clears and disables the
 * event queue. Code 119 and transport failures instead put the queue into offline mode. Errors met
 * while handling the reply are logged, not thrown.
 */
package com.lanviza.internal;

import android.util.Log;

import com.lanviza.KeyValuePair;
import com.lanviza.network.ResponseCallback;
import com.lanviza.network.ApiClient;
import com.lanviza.notice.ExpireAction;
import com.lanviza.notice.ExpirationNotice;
import com.lanviza.notice.NoticeNone;
import com.lanviza.notice.UpgradeNotice;
import com.lanviza.accounts.AccountFinder;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionResponseHandler extends ResponseCallback {
    private Bootstrap bootstrap;

    SessionResponseHandler(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * Chooses an expire action from a reply. An upgrade notice is used when upgradeUrl is present,
     * with appName and newVersion filled in only if given. Otherwise an expiration notice is used
     * when a dialog object has title, button and action. Otherwise the result is a NoticeNone.
     * upgradeUrl wins even when a dialog is also present.
     */
    private static ExpireAction parseExpiryNotice(JSONObject jSONObject) throws JSONException {
        if (jSONObject.has("upgradeUrl")) {
            UpgradeNotice upgradeNotice = new UpgradeNotice();
            upgradeNotice.setUpgradeUrl(jSONObject.getString("upgradeUrl"));
            if (jSONObject.has("appName")) {
                upgradeNotice.setAppName(jSONObject.getString("appName"));
            }
            if (jSONObject.has("newVersion")) {
                upgradeNotice.setNewVersion(jSONObject.getString("newVersion"));
            }
            return upgradeNotice;
        }
        if (jSONObject.has("dialog")) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("dialog");
            // A dialog missing any of the three keys falls through to NoticeNone, not to a partly
            // filled notice.
            if (jSONObject2.has("title") && jSONObject2.has("button") && jSONObject2.has("action")) {
                ExpirationNotice expirationNotice = new ExpirationNotice();
                expirationNotice.setTitle(jSONObject2.getString("title"));
                expirationNotice.setButton(jSONObject2.getString("button"));
                expirationNotice.setAction(jSONObject2.getString("action"));
                Log.d("TESTFAIRYSDK", "Displaying expiration message: " + expirationNotice.getTitle() + " with button " + expirationNotice.getButton());
                return expirationNotice;
            }
        }
        return new NoticeNone();
    }


    @Override
    public final void onSuccess(String str) {
        try {
            // Before logging, the regex replaces the value of any "secret" field with asterisks.
            // For example, "secret" : "abc" is logged as "secret":"***".
            Log.v("TESTFAIRYSDK", "Received: " + str.replaceAll("\"secret\"\\s*:\\s*\"[^\"]*\"", "\"secret\":\"***\""));
            JSONObject jSONObject = new JSONObject(str);
            // getString throws when status is missing, which ends in the catch below. A status
            // other than ok or fail changes nothing.
            String string = jSONObject.getString("status");
            if (string != null && string.equals("ok")) {
                // This read throws when sessionToken is absent, so such a reply applies no
                // options, credentials or session.
                String sessionToken = jSONObject.getString("sessionToken");
                if (jSONObject.has("options")) {
                    String option = jSONObject.getString("options");
                    // The options are loaded into the singleton instance and also handed to the
                    // session asset to be saved.
                    Bootstrap.getInstance().loadOptions(option);
                    this.bootstrap.getSessionAsset().saveOptions(option);
                }
                String endpoint = jSONObject.getString("endpointAddress");
                if (!(endpoint.startsWith("http://") || endpoint.startsWith("https://"))) {
                    endpoint = "https://" + endpoint + "/services/";
                }
                Bootstrap.logVerbose("Using " + endpoint + " as our endpoint for events");
                // Server credentials are taken only when no tester is set yet, the reply includes
                // them, and either anonymous mode is on or the device has no accounts. The tester
                // id and secret then replace the current ones and are saved.
                if (this.bootstrap.testerId == 0 && jSONObject.has("credentials")
                        && (Bootstrap.options.isAnonymousEnabled() || !AccountFinder.hasAccounts(this.bootstrap.accountManager))) {
                    JSONObject credentials = jSONObject.getJSONObject("credentials");
                    this.bootstrap.testerId = credentials.getInt("testerId");
                    this.bootstrap.appToken = credentials.getString("secret");
                    this.bootstrap.getSessionAsset().saveTester(this.bootstrap.testerId, this.bootstrap.appToken);
                }
                // The session pairs the token as key with the event endpoint as value;
                // onSessionToken below reads the key back from it.
                this.bootstrap.session = new KeyValuePair(sessionToken, endpoint);
                this.bootstrap.frameTask.configure(this.bootstrap.session);
                this.bootstrap.eventQueue.setConfig(this.bootstrap.session);
                this.bootstrap.eventQueue.sendEvents();
                this.bootstrap.restClient = new ApiClient(endpoint);
                this.bootstrap.eventQueue.setClient(this.bootstrap.restClient);
                this.bootstrap.eventQueue.flush();
                if (this.bootstrap.correlationId != null) {
                    this.bootstrap.sendCorrelationId();
                }
                this.bootstrap.onSessionToken(this.bootstrap.session.getKey());
                if (Bootstrap.options.isMicrophoneEnabled()) {
                    this.bootstrap.startMicrophoneRecording();
                }
            }
            if (string != null && string.equals("fail")) {
                // The session is cleared before the code is checked, so every fail code, 119
                // included, leaves no session.
                this.bootstrap.session = null;
                // A missing code reads as -1 and takes the default branch, which sets NoticeNone.
                switch (jSONObject.optInt("code", -1)) {
                    // Code 100 sets no expire action, but the queue is still cleared and disabled
                    // below.
                    case 100:
                        break;
                    // Code 101 builds the expire action by the same rules as parseExpiryNotice:
                    // upgradeUrl first, then a complete dialog, otherwise NoticeNone.
                    case 101:
                        Bootstrap bootstrap2 = this.bootstrap;
                        JSONObject jSONObject3 = jSONObject;
                        ExpireAction expireAction = null;
                        if (jSONObject3.has("upgradeUrl")) {
                            UpgradeNotice upgradeNotice = new UpgradeNotice();
                            upgradeNotice.setUpgradeUrl(jSONObject3.getString("upgradeUrl"));
                            if (jSONObject3.has("appName")) {
                                upgradeNotice.setAppName(jSONObject3.getString("appName"));
                            }
                            if (jSONObject3.has("newVersion")) {
                                upgradeNotice.setNewVersion(jSONObject3.getString("newVersion"));
                            }
                           expireAction = upgradeNotice;
                        } else if (jSONObject3.has("dialog")) {
                            JSONObject jSONObject4 = jSONObject3.getJSONObject("dialog");
                            if (jSONObject4.has("title") && jSONObject4.has("button") && jSONObject4.has("action")) {
                                ExpirationNotice expirationNotice = new ExpirationNotice();
                                expirationNotice.setTitle(jSONObject4.getString("title"));
                                expirationNotice.setButton(jSONObject4.getString("button"));
                                expirationNotice.setAction(jSONObject4.getString("action"));
                                Log.d("TESTFAIRYSDK", "Displaying expiration message: " + expirationNotice.getTitle() + " with button " + expirationNotice.getButton());
                                expireAction = expirationNotice;
                            }
                        }
                        if (expireAction == null) {
                            NoticeNone noticeNone = new NoticeNone();
                            expireAction = noticeNone;
                        }
                        bootstrap2.expireAction = expireAction;
                        break;
                    // Code 119 returns early, so unlike the other fail codes it leaves the queue
                    // uncleared and enabled, only offline.
                    case 119:
                        enterOfflineMode();
                        return;
                    default:
                        this.bootstrap.expireAction = new NoticeNone();
                        break;
                }
                // Pending events are dropped and the queue is disabled for code 100, code 101 and
                // any code other than 119.
                this.bootstrap.eventQueue.clearPending();
                this.bootstrap.eventQueue.disable(true);
            }
        } catch (Throwable th) {
            // Catching Throwable keeps a malformed reply from escaping the callback. Any changes
            // made before the error stay in place.
            Bootstrap.logError("Throwable", th);
        }
    }

    @Override
    public final void onFailure(Throwable th, String str) {
        // A transport failure is handled like code 119: the queue goes offline instead of being
        // disabled, and the session is left untouched.
        super.onFailure(th, str);
        enterOfflineMode();
    }

    /**
     * Sends lifecycle event 1 and switches the event queue to offline mode; both code 119 and
     * transport failures come through here.
     */
    private void enterOfflineMode() {
        Bootstrap.logVerbose("Could not connect to server endpoint " + this.bootstrap.serverEndpoint + ", setting event queue to offline mode");
        this.bootstrap.sendLifecycleEvent(1);
        this.bootstrap.eventQueue.enableOfflineMode();
    }
}
