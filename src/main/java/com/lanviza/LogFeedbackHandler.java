/*
 * Handles the response to a feedback upload by logging it: the server reply at verbose level on
 * success, and the message and throwable at error level on failure.
 */
package com.lanviza;

import android.util.Log;

import com.lanviza.network.ResponseCallback;

final class LogFeedbackHandler extends ResponseCallback {
	private LanviZaSessionManager core;

	LogFeedbackHandler(LanviZaSessionManager core) {
	}

	@Override
	public final void onSuccess(String response) {
		Log.v("TESTFAIRYSDK", "Nice! Feedback sent " + response);
	}

	@Override
	public final void onFailure(Throwable throwable, String message) {
		Log.e("TESTFAIRYSDK", "Failed to send user feedback: " + message, throwable);
	}
}
