package com.lanviza.capture;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import com.lanviza.network.ResponseCallback;

public class CrashReport {
    public Map headers;
    public byte[] body;
    public ResponseCallback callback;

    public CrashReport(Map headers, byte[] body, ResponseCallback callback) {
        this.headers = headers;
        this.body = body;
        this.callback = callback;
    }

    public CrashReport() {
    }

    /**
     * @return string containing the complete stack trace for a throwable (including it's "caused by"s)
     * @note throwable should not be null
     */
    public static String stackTraceToString(Throwable throwable) {

        Throwable current = throwable;
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // printStackTrace includes the cause chain. A null throwable throws NullPointerException.
        current.printStackTrace(printWriter);

        return stringWriter.toString();

    }
    /**
     * Extracts first line from the string
     * @param str
     * @return first line, or whole string if it has no line break
     */
    public static String firstLine(String str) {
        // Only '\n' counts as a line break, so a '\r' before it is kept.
        int i = str.indexOf('\n');
        if (i < 0)
            return str;

        return str.substring(0, i);
    }


    public static String stackTraceToString(StackTraceElement[] stackTraceElements) {

        StringWriter stringWriter = new StringWriter();

        PrintWriter printWriter = new PrintWriter(stringWriter);
        printStackTrace(stackTraceElements, printWriter);

        return stringWriter.toString();

    }

    public static void printStackTrace(StackTraceElement[] stackTraceElements, PrintWriter printWriter) {
        for (StackTraceElement element : stackTraceElements) {
            // One frame per line, without the "at" prefix.
            printWriter.println(element);
        }

    }
}
