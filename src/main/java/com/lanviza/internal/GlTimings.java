package com.lanviza.internal;

/**
 * Running totals, in milliseconds, of the GL screenshot steps: reading the pixels back, converting
 * them into a bitmap, and compressing the JPEG.
 */
final class GlTimings {
    long readPixelsTime = 0L;
    long convertTime = 0L;
    long processTime = 0L;
}
