package com.lanviza.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * PCM samples read from the microphone since the last upload, with the format they were recorded
 * in and their start offset, in seconds, from the session start.
 */
public final class AudioBuffer {
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();
    private final int sampleRate;
    private final int bitsPerSample;
    private final int channels;
    private final int source;
    private float startOffset;

    public AudioBuffer(int sampleRate, int bitsPerSample, int channels, int source, float startOffset) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.source = source;
        this.startOffset = startOffset;
    }

    /**
     * @return the number of buffered bytes
     */
    public final int size() {
        return samples.size();
    }

    public final void write(byte[] data, int offset, int length) {
        samples.write(data, offset, length);
    }

    /**
     * 16-bit samples are stored little-endian, as PCM is.
     */
    public final void write(short[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // Low byte first: 0x1234 is written as 0x34, then 0x12.
            samples.write(data[i] & 0xff);
            // The shift keeps the sign, and the mask leaves just the high byte: -2 (0xFFFE) gives
            // 0xFE, then 0xFF.
            samples.write((data[i] >> 8) & 0xff);
        }
    }

    /**
     * Drops the buffered bytes; the format and start offset stay.
     */
    public final void clear() {
        // reset empties the stream but keeps its allocated capacity.
        samples.reset();
    }

    public final void setStartOffset(float startOffset) {
        this.startOffset = startOffset;
    }

    public final float getTimestamp() {
        return startOffset;
    }

    /**
     * Returns a copy, so later writes and clear do not change it.
     */
    public final byte[] getSamples() throws IOException {
        samples.flush();
        return samples.toByteArray();
    }

    public final int getChannels() {
        return channels;
    }

    public final int getSource() {
        return source;
    }

    public final int getBitsPerSample() {
        return bitsPerSample;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    /**
     * The samples are stored as recorded, so this is the same as the sample rate.
     */
    public final int getRecordedSampleRate() {
        return sampleRate;
    }
}
