/*
 * Three lifecycle callbacks, start, stop and release, with no arguments or results.
 */
package com.lanviza.capture;

public interface CaptureHook {
	void onStart();

	void onStop();

	void onRelease();
}
