package com.lanviza.logs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary entries of the kernel logger device /dev/log/main. Each entry is a header
 * (little-endian: uint16 payload length, uint16 header size or 0 for the 20-byte v1 header, int32
 * pid, tid, sec, nsec) followed by the payload: one priority byte, the tag and the message, each
 * ending in a zero byte. When the device cannot be read, the listener is told once.
 */
public class LogFileReader extends LogMonitor {
    private static final String LOG_DEVICE = "/dev/log/main";
    private static final int V1_HEADER_SIZE = 20;
    // largest entry the logger hands out in one read
    private static final int MAX_ENTRY_SIZE = 5 * 1024;
    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    /**
     * Opens the logger device.
     */
    protected InputStream openStream() throws IOException {
        return new FileInputStream(LOG_DEVICE);
    }

    @Override
    public final void run() {
        InputStream in = null;
        try {
            in = openStream();
            byte[] buffer = new byte[2 * MAX_ENTRY_SIZE];
            int filled = 0;
            while (true) {
                int count = in.read(buffer, filled, buffer.length - filled);
                if (count < 0) {
                    break;
                }
                filled += count;
                // The device returns one entry per read; a stream may hold several or a part.
                int offset = 0;
                while (filled - offset >= 4) {
                    int payloadLength = readShort(buffer, offset);
                    int headerSize = readShort(buffer, offset + 2);
                    if (headerSize == 0) {
                        headerSize = V1_HEADER_SIZE;
                    }
                    int entrySize = headerSize + payloadLength;
                    if (entrySize > buffer.length) {
                        throw new IOException("Malformed log entry of " + entrySize + " bytes");
                    }
                    if (filled - offset < entrySize) {
                        break;
                    }
                    parsePayload(buffer, offset + headerSize, payloadLength);
                    offset += entrySize;
                }
                System.arraycopy(buffer, offset, buffer, 0, filled - offset);
                filled -= offset;
            }
        } catch (IOException e) {
            // reported below
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        listener.onReadFailed();
    }

    private void parsePayload(byte[] buffer, int start, int length) throws IOException {
        if (length < 1) {
            return;
        }
        int end = start + length;
        int priority = buffer[start];
        int tagStart = start + 1;
        int tagEnd = tagStart;
        while (tagEnd < end && buffer[tagEnd] != 0) {
            tagEnd++;
        }
        int textStart = Math.min(tagEnd + 1, end);
        int textEnd = textStart;
        while (textEnd < end && buffer[textEnd] != 0) {
            textEnd++;
        }
        String level = priority >= 2 && priority <= 7 ? LEVELS[priority - 2] : String.valueOf(priority);
        String tag = new String(buffer, tagStart, tagEnd - tagStart, "UTF-8");
        String text = new String(buffer, textStart, textEnd - textStart, "UTF-8");
        deliver(level, tag, text);
    }

    private static int readShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }
}
