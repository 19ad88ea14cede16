package arc;

import app.util.ServerReply;
import app.util.ServerRequest;
import app.util.ServerSession;
import arc.message.DimeRecord;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.ExIO;
import arc.exception.TransientIOFailure;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * A session with a remote server. Runs the request/reply cycle of a service call through the hooks
 * of the connection that implements it: the request is sent, the reply read, and a request that
 * could not be completed on this connection (ExRetry) is sent again.
 */
public abstract class ServerConnection implements ServerSession {

    /**
     * How many times a request is sent before an ExRetry gives up.
     */
    static final int MAX_ATTEMPTS = 3;

    /**
     * Read on every attempt in execute and passed to receiveResponse. 0 means no limit.
     */
    private int timeout;

    protected ServerConnection(RemoteServer server) {
        this.timeout = 0;
    }

    /**
     * Sets the time in milliseconds to wait for a reply; 0 waits for ever.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The name of the remote end, for messages.
     */
    protected abstract String getEndpointName();

    protected abstract boolean isConnected();

    /**
     * execute calls this with (false, false) after a message broke off part way. discard calls it
     * with discard set to true.
     */
    protected abstract void close(boolean graceful, boolean discard) throws IOException;

    /**
     * Sends every record of the request. Besides the network and server failures, any failure of
     * the content writers (terminated, invalid type, interrupted...) comes through here.
     */
    protected abstract void sendRequest(Request request, CancelCheck cancel) throws Exception;

    /**
     * An ExRetry from here, or from sendRequest, makes execute send the whole request again. A
     * timeout ends the call and closes the connection.
     */
    protected abstract Reply receiveResponse(int timeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry, SocketException;

    /**
     * Hands the connection back to its server once a call is done with it.
     */
    protected abstract void propagateConnection(ServerConnection other, boolean copySessionInfo)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException;

    /**
     * Closes the connection for good.
     */
    public void discard() throws IOException {
        close(false, true);
    }

    /**
     * Runs a service without input and returns the result element of its reply.
     */
    public XmlElement invoke(String service, String args)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        try {
            // No ServiceCall is passed, so any content after the reply XML is not kept. The reply
            // is closed before this returns.
            return execute(service, args, null, null, null);
        } finally {
            // Runs on success and on failure, so the connection is always handed back after an
            // invoke.
            done();
        }
    }

    @Override
    public ServerReply call(String service, String args)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        // Goes through invoke, so a call also hands the connection back when it ends.
        return invoke(service, args);
    }

    /**
     * The request XML of a service call.
     */
    static String requestXml(String service, String args) {
        // The service name is escaped, but args is inserted as it is and must already be XML.
        // Example: ("a.b", null) gives <request><service name="a.b"></service></request>.
        return "<request><service name=\"" + XmlElement.escape(service) + "\">" + (args == null ? "" : args)
                + "</service></request>";
    }

    /**
     * One request/reply cycle: record 1 is the request XML, then the input if there is one. The
     * reply's first record is the reply XML; its result element is returned, or its error raised.
     * A record after it goes to the call, if one is given, as its output: the reply is then released
     * when that output is closed.
     */
    @SneakyThrows
    synchronized XmlElement execute(String service, String args, StreamHandle input, CancelCheck cancel,
            ServiceCall call)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {
        final String xml = requestXml(service, args);
        ServerRequest request = new ServerRequest();
        // A new stream on each open, so a retried request sends the XML again.
        request.add(new StreamHandle(DimeRecord.TYPE_MEDIA, "text/xml", null, xml.getBytes(StandardCharsets.UTF_8).length, 1) {
            @Override
            public Stream open() throws IOException {
                return new ByteArrayStream(xml, "UTF-8");
            }
        });
        if (input != null) {
            // The input, if any, is always record 2.
            request.add(input);
        }
        try {
            while (true) {
                // attemptCount counts these calls, so with MAX_ATTEMPTS = 3 a request is sent at
                // most three times.
                request.nextAttempt();
                try {
                    sendRequest(request, cancel);
                    Reply reply = receiveResponse(timeout);
                    try {
                        StreamHandle first = reply.nextRecord();
                        if (first == null) {
                            // This is not an ExServer, so the outer handler closes the connection.
                            throw new ExIO("The reply from " + getEndpointName() + " has no records.");
                        }
                        // An error reply throws ExServer here. The finally block still closes the
                        // reply, and the outer handler keeps the connection open.
                        XmlElement result = result(XmlElement.parse(first.open()));
                        if (call != null && reply.hasMore()) {
                            // The output now owns the reply. Setting reply to null stops the
                            // finally block from closing it, and closing the output releases it.
                            call.output = new LazyStreamEntry(reply, null, -1, null);
                            reply = null;
                        }
                        return result;
                    } finally {
                        if (reply != null) {
                            reply.close();
                        }
                    }
                } catch (ServerClient.ExRetry ex) {
                    if (request.attemptCount() >= MAX_ATTEMPTS) {
                        // The outer handler catches this, closes the connection and rethrows it
                        // unchanged, because it is neither a timeout nor an ExRetry.
                        throw new TransientIOFailure(ex.getCause() == null ? ex : ex.getCause());
                    }
                }
            }
        } catch (ServerClient.ExServer ex) {
            // A whole reply was read: the connection can serve the next call.
            throw ex;
        } catch (Throwable ex) {
            // The request or reply stopped part way (or the reply may still come): the connection
            // cannot carry another message.
            close(false, false);
            // Timeouts reach the caller wrapped in TransientIOFailure. Every other failure keeps
            // its own type.
            if (ex instanceof ServerClient.ExReceiveTimeout || ex instanceof ServerClient.ExRetry) {
                throw new TransientIOFailure(ex);
            }
            // @SneakyThrows lets checked failures from sendRequest, such as InterruptedException,
            // pass out without being declared.
            throw ex;
        }
    }

    /**
     * The result element of a reply, or the server's error as an exception.
     */
    static XmlElement result(XmlElement response) throws ServerClient.ExServer, ExIO {
        // A reply must have a reply child. Its error value, trimmed, becomes an ExServer together
        // with its message value. When there is no result child, an empty result element is
        // returned, so this never returns null.
        XmlElement reply = response.element("reply");
        if (reply == null) {
            throw new ExIO("Not a server reply: " + response.toXml(false));
        }
        String error = reply.value("error");
        if (error != null) {
            throw new ServerClient.ExServer(error.trim(), reply.value("message"));
        }
        XmlElement result = reply.element("result");
        return result == null ? new XmlElement("result") : result;
    }

    /**
     * Called by a service call when it is done with this connection.
     */
    @SneakyThrows
    void done() throws IOException {
        // Passes itself with copySessionInfo false.
        propagateConnection(this, false);
    }
}
