/*
 * Handles the session-start response. Success passes the body to onSessionResponse; failure logs
 * the unreachable base URL, sends typed event 1 and switches the event queue to offline mode.
 */
package com.lanviza;

import com.lanviza.network.ResponseCallback;

final class SessionStartHandler extends ResponseCallback {
	private LanviZaSessionManager core;

	SessionStartHandler(LanviZaSessionManager core) {
		this.core = core;
	}

	@Override
	public final void onSuccess(String response) {
		this.core.onSessionResponse(response);
	}

	@Override
	public final void onFailure(Throwable throwable, String message) {
		LanviZaSessionManager.logDebug("Could not connect to server endpoint " + LanviZaSessionManager.baseUrl + ", setting event queue to offline mode");
		this.core.sendTypedEvent(1);
		this.core.eventQueue.enableOfflineMode();
	}
}
