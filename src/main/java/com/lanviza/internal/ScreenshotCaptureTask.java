/*
 * Turns the bootstrap's raw pixel buffer into a bitmap, records the view regions of the current
 * activity, then runs the screenshot upload task. Only the pixel conversion adds to the
 * bootstrap's convertTime. Whether this succeeds or throws, the capturing flag is cleared and the
 * capture time is stamped afterwards.
 */
package com.lanviza.internal;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanviza.capture.ViewTreeCapturer;
import com.lanviza.util.BitmapChecker;

final class ScreenshotCaptureTask implements Runnable {
    private Bootstrap bootstrap;


    ScreenshotCaptureTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // The clock is read around this call alone, so bitmap creation and upload do not count
            // toward convertTime.
            BitmapChecker.convertPixels(this.bootstrap.pixels);
            this.bootstrap.glTimings.convertTime += System.currentTimeMillis() - currentTimeMillis;
            Bitmap createBitmap = Bitmap.createBitmap(this.bootstrap.frameWidth, this.bootstrap.frameHeight, Bitmap.Config.ARGB_8888);
            // negative stride starting at the last row flips the frame vertically
            createBitmap.setPixels(this.bootstrap.pixels, this.bootstrap.frameWidth * (this.bootstrap.frameHeight - 1), -this.bootstrap.frameWidth, 0, 0, this.bootstrap.frameWidth, this.bootstrap.frameHeight);
            this.bootstrap.lastScreenshot = createBitmap;
            Activity activity = this.bootstrap.getCurrentActivity();
            // With no current activity, the regions are set to null instead of keeping those of an
            // earlier frame.
            this.bootstrap.viewRegions = activity == null ? null : ViewTreeCapturer.findRegions(activity.getWindow().getDecorView());
            this.bootstrap.screenshotUploadTask.run();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            this.bootstrap.capturing = false;
            this.bootstrap.lastScreenshotTime = System.currentTimeMillis();
        }
    }
}
