package com.lanviza.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Remembers a frame so later frames can be compared with it. The capture bitmap is drawn into
 * again for every frame, so the frame is kept as its size and one hash per pixel row, not as a
 * reference.
 */
public final class FrameComparator {

    private final int width;
    private final int height;
    private final int[] rowHashes;

    public FrameComparator(Bitmap frame) {
        this.width = frame.getWidth();
        this.height = frame.getHeight();
        // Hashed now because the capture bitmap's pixels are overwritten by the next frame.
        this.rowHashes = hashRows(frame);
    }

    /**
     * True when the frame differs from the remembered one in size or in any row.
     */
    public boolean hasChanged(Bitmap frame) {
        // A size change skips hashing; equal row hashes count as unchanged.
        return frame.getWidth() != width || frame.getHeight() != height
                || !Arrays.equals(rowHashes, hashRows(frame));
    }

    private static int[] hashRows(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] row = new int[w];
        int[] hashes = new int[h];
        for (int y = 0; y < h; y++) {
            frame.getPixels(row, 0, w, 0, y, w, 1);
            // The hash depends on pixel order, so a row whose pixels are rearranged counts as
            // changed.
            hashes[y] = Arrays.hashCode(row);
        }
        return hashes;
    }
}
