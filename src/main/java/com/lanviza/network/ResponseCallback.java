package com.lanviza.network;

/**
 * Receives the outcome of an {@link ApiClient} request. onStart() runs on the calling thread when the
 * request is issued; onSuccess/onFailure run on the Looper of the thread that issued it (the main Looper
 * when that thread has none).
 */
public class ResponseCallback {

    public ResponseCallback() {
    }

    /**
     * Every method here is an empty hook, so a subclass overrides only the outcomes it needs and
     * the rest are ignored.
     */
    public void onStart() {
    }

    /** The server answered 2xx; response is the body. */
    public void onSuccess(String response) {
    }

    /**
     * The request failed: error is the raw exception (e.g. a ConnectException), or an IOException
     * naming the HTTP status; response is the body the server sent, or null.
     */
    public void onFailure(Throwable error, String response) {
    }
}
