package com.lanviza.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with a given prefix.
 */
public final class FileNameFilter implements FilenameFilter {
    /**
     * Must not be null; accept compares names case-sensitively and ignores the directory.
     */
    private final String prefix;

    public FileNameFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
