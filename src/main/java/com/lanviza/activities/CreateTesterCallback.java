/*
 * Handles the create-tester response for the welcome screen, closing the progress dialog in both
 * outcomes. A successful body is parsed for a tester ID and secret, which are stored before the
 * session asset is reloaded and pending events are uploaded. A parse or storage error, or a failed
 * request, ends in an exit dialog.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.internal.Bootstrap;
import com.lanviza.network.ResponseCallback;

import java.net.ConnectException;

import org.json.JSONObject;

final class CreateTesterCallback extends ResponseCallback {
    private WelcomeActivity activity;

    CreateTesterCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        activity.dismissProgressDialog();

        Log.v("TESTFAIRYSDK", "createTester returned " + response);
        try {
            JSONObject data = new JSONObject(response);
            // getInt and getString throw when their key is missing, sending control to the catch
            // and its generic exit dialog.
            int testerId = data.getInt("testerId");
            String secret = data.getString("secret");
            Bootstrap.getInstance().getSessionAsset().saveTester(
                    testerId, secret);
            Bootstrap.getInstance().reloadSessionAsset(activity);
            activity.uploadPendingEvents();
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Something died", e);
            activity.showExitDialog(Constants.GENERIC_ERROR_MESSAGE);
        }
    }

    @Override
    public final void onFailure(Throwable error, String response) {
        super.onFailure(error, response);
        activity.dismissProgressDialog();

        Log.e("TESTFAIRYSDK", "createTester failed with " + response, error);
        String message = Constants.GENERIC_ERROR_MESSAGE;
        // Only a connection failure gets its own message; every other error uses the generic one.
        if (error instanceof ConnectException) {
            message = Constants.CONNECTION_ERROR_MESSAGE;
        }
        activity.showExitDialog(message);
    }
}
