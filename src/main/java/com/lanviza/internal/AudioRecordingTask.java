/*
 * Timer task that reads audio from the recorder into a reusable buffer while a session is active,
 * and stops reading while the app is in the background. The flushing flag makes one graceful flush
 * per trip to the background and keeps reads paused until the app returns.
 */
package com.lanviza.internal;

import android.util.Log;

import java.util.TimerTask;

final class AudioRecordingTask extends TimerTask {
    private boolean flushing = false;
    private Bootstrap bootstrap;
    private InstrAudioRecord recorder;
    private byte[] buffer;

    public AudioRecordingTask(Bootstrap bootstrap, InstrAudioRecord recorder, int size) {
        super();
        this.bootstrap = bootstrap;
        this.recorder = recorder;
        this.buffer = new byte[size];
    }

    @Override
    public final void run() {
        // When the session has ended, the recorder is stopped and this task cancels itself, so no
        // later tick runs.
        if (!Bootstrap.APP_STATE_PROVIDER.isSessionActive()) {
            Log.v("TESTFAIRYSDK", "Session is no longer valid, stopping audio recording");
            this.recorder.stop();
            cancel();
        } else if (this.bootstrap.appInBackground && !this.flushing) {
            this.flushing = true;
            this.recorder.flushGracefully();
        } else {
            // Back in the foreground after a flush: the flag is cleared and this same tick reads
            // again.
            if (!this.bootstrap.appInBackground && this.flushing) {
                this.flushing = false;
            } else if (this.flushing) {
                return;
            }
            // The same buffer is overwritten on every tick; its size is fixed when the task is
            // built.
            this.recorder.read(this.buffer, 0, this.buffer.length);
        }
    }
}
