/*
 * Click handler that logs the feedback-closed message under the SDK tag and finishes the activity
 * without sending anything.
 */
package com.lanviza.activities;

import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

final class FeedbackCloseClickListener implements View.OnClickListener {
    private ProvideFeedbackActivity activity;

    FeedbackCloseClickListener(ProvideFeedbackActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    @Override
    public final void onClick(View view) {
        Log.d("TESTFAIRYSDK", Constants.FEEDBACK_CLOSED_MESSAGE);
        activity.finish();
    }
}
