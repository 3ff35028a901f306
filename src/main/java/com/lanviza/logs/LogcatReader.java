package com.lanviza.logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of "logcat -v brief", where each line looks like "D/Tag     ( 1234): text".
 * When logcat ends or cannot be read, the listener is told once.
 */
public class LogcatReader extends LogMonitor {
    private static final Pattern BRIEF_LINE = Pattern.compile("^([VDIWEFA])/(.*?)\\(\\s*\\d+\\): (.*)$");

    private Process process;

    public LogcatReader(LogListener listener) {
        super(listener);
    }

    /**
     * Starts logcat and returns its output.
     */
    protected InputStream openStream() throws IOException {
        process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief"});
        return process.getInputStream();
    }

    @Override
    public final void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = BRIEF_LINE.matcher(line);
                if (matcher.matches()) {
                    deliver(matcher.group(1), matcher.group(2).trim(), matcher.group(3));
                }
            }
        } catch (IOException e) {
            // reported below
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        listener.onReadFailed();
    }
}
