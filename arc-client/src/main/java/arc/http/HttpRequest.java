package arc.http;

import arc.Header;
import arc.HttpVersion;
import arc.ResponseStream;

import java.util.List;

/**
 * The head of an HTTP message: its first line's parts, version and headers, and the stream its
 * body follows on.
 */
public class HttpRequest {

    private final int method;
    private final int status;
    private final String path;
    private final String reason;
    private final HttpVersion version;
    private final List headers;
    private final ResponseStream stream;

    /**
     * The headers are Header objects, or null when there are none.
     */
    public HttpRequest(int method, int status, String path, String reason, HttpVersion version,
            List headers, ResponseStream stream) {
        this.method = method;
        this.status = status;
        this.path = path;
        this.reason = reason;
        this.version = version;
        this.headers = headers;
        this.stream = stream;
    }

    /**
     * The value of the first header with the name (case ignored), or null.
     */
    public String header(String name) {
        if (headers == null) {
            return null;
        }
        // Returns the first match, so later headers of the same name are ignored. Each element
        // must be a Header, or the cast throws ClassCastException.
        for (Object o : headers) {
            Header h = (Header) o;
            if (h.name().equalsIgnoreCase(name)) {
                return h.value();
            }
        }
        return null;
    }

    /**
     * The Content-Length, or -1 when there is none.
     */
    public long contentLength() {
        String v = header("Content-Length");
        // Surrounding spaces are trimmed. A value that is not a number throws
        // NumberFormatException.
        return v == null ? -1 : Long.parseLong(v.trim());
    }

    /**
     * The media type of the Content-Type header without its parameters, or null.
     */
    public String contentType() {
        String v = header("Content-Type");
        if (v == null) {
            return null;
        }
        int semi = v.indexOf(';');
        // E.g. "text/html; charset=utf-8" gives "text/html".
        return (semi == -1 ? v : v.substring(0, semi)).trim();
    }

    /**
     * The charset parameter of the Content-Type header, or null.
     */
    public String charset() {
        String v = header("Content-Type");
        if (v == null) {
            return null;
        }
        // A part without '=' is passed over, as the media type is. Quotes are removed, so
        // charset="utf-8" gives utf-8.
        for (String param : v.split(";")) {
            int eq = param.indexOf('=');
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                return param.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }
}
