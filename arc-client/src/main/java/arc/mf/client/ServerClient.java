package arc.mf.client;

/**
 * The client's view of a server: whether connections are shared, and the errors a
 * server call can end in.
 */
public class ServerClient {

    /**
     * Nothing in this class changes it.
     */
    private static boolean reuseConnections = true;

    /**
     * @return true if a connection is handed back to its server for reuse once a call is done.
     */
    public static boolean reuseConnections() {
        return reuseConnections;
    }

    /**
     * An error reply from the server: the server's exception class and its message.
     */
    public static class ExServer extends Exception {
        /**
         * Kept apart from the message, which holds only the server's text.
         */
        private final String serverClass;

        public ExServer(String serverClass, String message) {
            super(message);
            this.serverClass = serverClass;
        }

        /**
         * @return the class of the exception raised on the server.
         */
        public String serverClass() {
            return serverClass;
        }
    }

    /** The credentials were refused. */
    public static class ExAuthenticationFailure extends ExServer {
        /**
         * A handler for ExAuthenticationFailure also catches the three subclasses below.
         */
        public ExAuthenticationFailure(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The credentials were refused; more attempts remain. */
    public static class ExAuthenticationFailureAttemptsRemain extends ExAuthenticationFailure {
        public ExAuthenticationFailureAttemptsRemain(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The account is locked. */
    public static class ExAuthenticationFailureLocked extends ExAuthenticationFailure {
        public ExAuthenticationFailureLocked(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The credentials were refused and no attempt remains. */
    public static class ExAuthenticationFailureZeroAttemptsRemain extends ExAuthenticationFailure {
        public ExAuthenticationFailureZeroAttemptsRemain(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The password has expired. */
    public static class ExAuthenticationPasswordExpired extends ExServer {
        /**
         * Not an ExAuthenticationFailure, so a handler for refused credentials does not catch an
         * expired password.
         */
        public ExAuthenticationPasswordExpired(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The server has no licence for the call. */
    public static class ExNoLicence extends ExServer {
        public ExNoLicence(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The caller may not run the service. */
    public static class ExNotAuthorized extends ExServer {
        public ExNotAuthorized(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The session is no longer valid. */
    public static class ExSessionInvalid extends ExServer {
        public ExSessionInvalid(String serverClass, String message) {
            super(serverClass, message);
        }
    }

    /** The network transport is not connected. */
    public static class ExNotConnected extends Exception {
        /**
         * ExNotConnected, ExOutputMismatch, ExRetry and ExReceiveTimeout are not ExServer and
         * carry no server class.
         */
        public ExNotConnected(String message) {
            super(message);
        }
    }

    /** The outputs the server returned do not match those the call expected. */
    public static class ExOutputMismatch extends Exception {
        public ExOutputMismatch(String message) {
            super(message);
        }
    }

    /** The request could not be completed on this connection and should be sent again. */
    public static class ExRetry extends Exception {
        public ExRetry(Throwable cause) {
            // Exception(Throwable) takes the cause's toString as the message, so the original
            // failure shows in it.
            super(cause);
        }
    }

    /** No reply arrived within the receive timeout. */
    public static class ExReceiveTimeout extends Exception {
        public ExReceiveTimeout() {
            // The message is fixed; the timeout's length is not in it.
            super("Timed out waiting for the server's reply");
        }
    }
}
