package arc.http;

import java.io.IOException;

/**
 * The failures an HTTP exchange reports.
 */
public class Http {

    /**
     * The proxy answered 407: it wants (other) credentials.
     */
    public static class ExProxyAuthenticationRequired extends IOException {
        public ExProxyAuthenticationRequired(String status) {
            super("Proxy authentication required: " + status);
        }
    }

    /**
     * The peer answered with a status other than the one expected.
     */
    public static class ExError extends IOException {
        /**
         * With a null body the message ends after the status text, e.g. "HTTP error 404 Not
         * Found".
         */
        public ExError(int status, String statusText, String body) {
            super("HTTP error " + status + " " + statusText + (body == null ? "" : ": " + body));
        }
    }
}
