/*
 * Holds a static NV21-to-ARGB pixel converter and, as a Restorable, marks its stored view as not
 * drawing itself when restore runs.
 */
package com.lanviza.capture;

import android.view.View;

public class DrawDisabler implements Restorable {

    private View view;

    public DrawDisabler() {
    }

    // Converts an NV21 frame (Y plane followed by interleaved V/U) to ARGB pixels.
    public static void yuvToArgb(int[] outArgb,byte[] data,int width,int height) {
        int uvp, u, v;

        int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            // Two luma rows share one chroma row of width bytes, so j >> 1 picks that row.
            uvp = frameSize + (j >> 1) * width;
            u = 0;
            v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & data[yp]) - 16;
                if (y < 0) y = 0;
                // A V/U pair is read on even columns and reused for the next pixel.
                if ((i & 1) == 0) {
                    v = (0xff & data[uvp++]) - 128;
                    u = (0xff & data[uvp++]) - 128;
                }

                // Channels carry 10 fractional bits, and the clamp to 262143 keeps them within 18
                // bits before the top 8 are taken.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }
                
                // Example: Y=235 and U=V=128 give 261048 per channel, and 261048 >> 10 = 254, so
                // the pixel is 0xFFFEFEFE.
                outArgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }


    public DrawDisabler(View view) {
        this.view = view;
    }

    @Override
    public final void restore() {
        view.setWillNotDraw(true);
    }

}
