package com.lanviza.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Pixel helpers for captured frames: blank check, GL pixel order, JPEG encoding.
 */
public final class BitmapChecker {

    private BitmapChecker() {
    }

    /**
     * A frame is blank when it is missing or has a single colour all over, as the black or
     * transparent frames shown between screens.
     */
    public static boolean isBlank(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        // Every pixel is compared with the top-left one.
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < height; y++) {
            // One row is read at a time, so only a width-sized buffer is held instead of the whole
            // frame.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                // The first differing pixel ends the scan.
                if (pixel != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * In place, turns pixels read by glReadPixels (RGBA bytes, so 0xAABBGGRR as ints) into ARGB.
     */
    public static void convertPixels(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = swapRedBlue(pixels[i]);
        }
    }

    /**
     * Like convertPixels into a new array, and turns the bottom-up rows of glReadPixels top-down.
     */
    public static int[] convertGlPixels(int[] pixels, int width, int height) {
        // A new array, so the input is left as read; row 0 of a 3-row frame lands in row 2.
        int[] converted = new int[width * height];
        for (int y = 0; y < height; y++) {
            int source = y * width;
            int target = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                converted[target + x] = swapRedBlue(pixels[source + x]);
            }
        }
        return converted;
    }

    /**
     * In place, reverses the order of the rows.
     */
    public static void flipVertically(int[] pixels, int width, int height) {
        int[] row = new int[width];
        // With an odd height the middle row stays where it is.
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(pixels, top * width, row, 0, width);
            System.arraycopy(pixels, bottom * width, pixels, top * width, width);
            System.arraycopy(row, 0, pixels, bottom * width, width);
        }
    }

    /**
     * JPEG bytes of the bitmap at the given quality (0-100).
     */
    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality outside 0..100 makes Bitmap.compress throw IllegalArgumentException.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static int swapRedBlue(int pixel) {
        // Keeps alpha and green and swaps the low and high colour bytes; the mask drops the sign
        // bits of the >> shift. Example: 0xFF0000FF becomes 0xFFFF0000.
        return (pixel & 0xff00ff00) | ((pixel & 0xff) << 16) | ((pixel >> 16) & 0xff);
    }
}
