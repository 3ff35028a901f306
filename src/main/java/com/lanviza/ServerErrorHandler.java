package com.lanviza;

import com.lanviza.network.ResponseCallback;

final class ServerErrorHandler extends ResponseCallback {
	private LanviZaSessionManager core;

	ServerErrorHandler(LanviZaSessionManager core) {
		this.core = core;
	}

	@Override
	public final void onResult(String response) {
		LanviZaSessionManager.access$6600(this.core, response);
	}

	@Override
	public final void onError(Throwable throwable, String message) {
		LanviZaSessionManager.logDebug("Could not connect to server endpoint " + LanviZaSessionManager.baseUrl + ", setting event queue to offline mode");
		// Runs before the queue goes offline, so the state change comes first.
		LanviZaSessionManager.access$6400(this.core, 1);
		this.core.eventQueue.goOffline();
	}
}
