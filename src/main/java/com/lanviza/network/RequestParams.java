package com.lanviza.network;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a POST request. Text values go into the form; streams make the request multipart.
 */
public class RequestParams {

    /** A stream part of a multipart request. */
    static final class FilePart {
        final InputStream in;
        final String fileName;
        final String contentType;

        FilePart(InputStream in, String fileName, String contentType) {
            this.in = in;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();

    public RequestParams() {
    }

    /** A null key or value is left out of the request. */
    public void put(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    public void put(String key, InputStream in) {
        putFile(key, in, "file", "application/octet-stream");
    }

    public void putFile(String key, InputStream in, String fileName, String contentType) {
        if (key != null && in != null) {
            files.put(key, new FilePart(in, fileName, contentType));
        }
    }

    final boolean isMultipart() {
        return !files.isEmpty();
    }

    @Override
    public String toString() {
        return fields.toString() + (files.isEmpty() ? "" : " files=" + files.keySet());
    }
}
