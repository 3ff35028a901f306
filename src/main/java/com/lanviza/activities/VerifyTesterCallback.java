/*
 * Handles the verify-tester response. When the body holds a tester ID, it is stored with its
 * secret, the session asset is reloaded and pending events are uploaded. Otherwise the server
 * message, followed by the account emails on the device, is shown in a continue dialog.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.accounts.AccountFinder;
import com.lanviza.internal.Bootstrap;
import com.lanviza.network.ResponseCallback;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
final class VerifyTesterCallback extends ResponseCallback {
    private WelcomeActivity activity;

    VerifyTesterCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.v("TESTFAIRYSDK", "verifyTester returned " + response);
        try {
            JSONObject data = new JSONObject(response);
            // -1 marks an absent ID, so a response without testerId takes the error branch.
            int testerId = data.optInt("testerId", -1);
            String secret = data.optString("secret");
            if (-1 != testerId) {
                Bootstrap.getInstance().getSessionAsset().saveTester(
                        testerId, secret);
                Bootstrap.getInstance().reloadSessionAsset(activity);
                activity.uploadPendingEvents();
            } else {
                // A missing message key throws, which ends in the generic continue dialog.
                String message = data.getString("message");

                // Try and see if the user has any other emails on the device
                List<String> emails = AccountFinder.getAccounts(activity, "com.lanviza.app");
                // An empty result for the given account type falls back to a lookup with a null
                // type.
                if (emails.isEmpty())
                    emails = AccountFinder.getAccounts(activity, null);

                // Append list of account into the message such that the user can see them
                message = message + "\nEmails on device: \n";
                // For message "Unknown" and emails a and b, the text becomes "Unknown\nEmails on
                // device: \n\t* a\n\t* b\n".
                for (String s : emails) {
                    message += "\t* " + s + "\n";
                }

                Log.i("TESTFAIRYSDK", "verifyTester response with error message " + message);
                activity.showContinueDialog(message);
            }
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Something died", e);
            activity.showContinueDialog(Constants.GENERIC_ERROR_MESSAGE);
        }
    }

    @Override
    public final void onFailure(Throwable error, String response) {
        // A failed request changes nothing on screen.
        super.onFailure(error, response);
    }
}
