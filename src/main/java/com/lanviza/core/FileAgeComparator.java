package com.lanviza.core;

import java.io.File;
import java.util.Comparator;

/**
 * Internal comparator to sort the send files queue.
 */
final class FileAgeComparator implements Comparator {

    private BackgroundUploader owner;

    /**
     * The uploader argument is not stored; owner stays null and compare does not use it.
     */
    FileAgeComparator(BackgroundUploader bgUploader) {
    }

    /**
     * Compare two files in order of modification time.
     *
     * @param lhs A given file.
     * @param rhs Another file.
     * @return Negative, zero or positive as lhs was modified before, at or after rhs.
     */
    @Override
    public final int compare(Object lhs, Object rhs) {
        final File f1 = (File) lhs;
        final File f2 = (File) rhs;
        // Oldest modification first, so files are uploaded in the order they were written.
        return Long.compare(f1.lastModified(), f2.lastModified());
    }

    /**
     * Compare two files in order of modification time.
     *
     * @param lhs A given file.
     * @param rhs Another file.
     * @return Negative, zero or positive as lhs was modified before, at or after rhs.
     */
    private static int compareByModified(File lhs, File rhs) {
        // Same ordering as compare.
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
