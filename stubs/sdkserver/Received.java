/*
 * Stand-in for the SDK's own server, which can't be had: one request as the stand-in
 * (SdkServer) received it. JDK only.
 */
package sdkserver;

import java.util.Collections;
import java.util.Map;

public final class Received {
    /** Form fields and multipart text parts. */
    public final Map<String, String> fields;
    /** Multipart file/stream parts by field name. */
    public final Map<String, byte[]> files;
    /** HTTP request headers, lower-cased names (repeated headers joined with ","). */
    public final Map<String, String> headers;
    /** Raw request body. */
    public final byte[] body;

    Received(Map<String, String> fields, Map<String, byte[]> files, Map<String, String> headers, byte[] body) {
        this.fields = Collections.unmodifiableMap(fields);
        this.files = Collections.unmodifiableMap(files);
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
    }

    @Override
    public String toString() {
        return "Received{fields=" + fields + ", files=" + files.keySet() + ", headers=" + headers.keySet()
                + ", body=" + body.length + " bytes}";
    }
}
