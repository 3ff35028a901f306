/*
 * Callbacks for each failed or sent screenshot; onScreenshotSent receives the compressed JPEG size
 * in bytes.
 */
package com.lanviza.capture;

public interface CaptureListener {

    void onScreenshotFailed();

    void onScreenshotSent(int byteCount);
}
