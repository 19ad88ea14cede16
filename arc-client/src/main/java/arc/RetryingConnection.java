/*
 * Keeps one transport connection to a remote server and decides when to replace it. The
 * constructor opens it at once, and sendRequest and receiveResponse fetch it through
 * getConnection. They set the shared reconnecting flag when they catch an ExIO or when a TLS reply
 * is the last chunk, so the next send calls connect first. connect closes the old connection,
 * reaches the server through a proxy or its address list, and installs the result through
 * setConnection. After close with discard set, getConnection and setConnection throw; errors on
 * these paths are rethrown unchecked through sneakyThrow.
 */
package arc;

import arc.archive.ArchiveXmlOutput.ExInvalidType;
import arc.file.matching.FileSystemCompiler.ExTerminated;
import arc.message.DimeRecord.ExInvalidDIMEFormat;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailureAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationFailureLocked;
import arc.mf.client.ServerClient.ExAuthenticationFailureZeroAttemptsRemain;
import arc.mf.client.ServerClient.ExAuthenticationPasswordExpired;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExOutputMismatch;
import arc.mf.client.ServerClient.ExRetry;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.network.ExIO;
import arc.network.transport.TransportLayer.ExConnect;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.applet.dti.job.Job;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.DataFormatException;

import javax.net.ssl.SSLContext;

/**
 * Wraps one connection to a remote server and, for a TLS connection, reopens it when a send or receive
 * fails, or the connection has gone stale.
 */
public class RetryingConnection extends ServerConnection {

    final RemoteServer server;
    /**
     * Null before the first successful connect and after each close.
     */
    private Connection connection;
    /**
     * Copied from the last close call; while true, getConnection and setConnection throw.
     */
    private boolean discarded;
    /**
     * Set after a caught ExIO, a last-chunk TLS reply or a stale retried TLS request; only a
     * successful connect clears it.
     */
    private boolean reconnecting;
    /**
     * -1 until the first connect; then refreshed by each connect and each TLS send, and compared
     * with Clock.now in sendRequest.
     */
    private long lastConnectTime;
    private String endpointName;
    /**
     * tls and securityLevel are read once from the server address at construction and never change
     * afterwards.
     */
    private boolean tls;
    private int securityLevel;
    /**
     * Mirrors the held connection's address and is cleared together with it.
     */
    private InetAddress address;

    /**
     * Cleared before each connect and handed to createSslContext, so it holds only the chain from
     * the latest handshake.
     */
    private final CertificateStore certificates;

    /**
     * Opens the connection before returning; a connect failure leaves the constructor as an
     * undeclared exception through sneakyThrow.
     */
    private RetryingConnection(RemoteServer server) {
        super(server);

        // Must be assigned before connect runs below, since connect clears it and passes it to
        // createSslContext.
        this.certificates = new CertificateStore();

        this.server = server;
        this.reconnecting = false;

        this.lastConnectTime = -1;
		this.endpointName = null;
        this.tls = RemoteServer.address(server).isTls();
        this.securityLevel = RemoteServer.address(server).getSecurityLevel();

        // Last step, because connect reads tls, certificates and the server's address settings.
        connect();
    }

    /**
     * The marker is accepted but not used.
     */
    public RetryingConnection(RemoteServer server, AccessMarker marker) {
        this(server);
    }

    /**
     * Updated only by connect: the peer address as text, or the host name when the connection has
     * no address.
     */
    @Override
    synchronized protected String getEndpointName() {
		return this.endpointName;
	}

    @Override
    synchronized protected boolean isConnected() {
        // True only while a connection object is held; whether its socket is still alive is not
        // checked.
        if ( this.connection == null ) {
            return false;
        }
        return true;
    }

    /**
     * The connection is closed first and the discard flag recorded after; close(graceful, false)
     * clears a discard set earlier.
     */
    @Override
    synchronized protected void close(boolean graceful, boolean discard) throws IOException {

        closeConnection();

        this.discarded = discard;
    }

    private synchronized void closeConnection() throws IOException {

        // A second close is harmless, because the field is nulled after the first.
        if (this.connection!=null) {
            this.connection.close();
            this.connection = null;
            this.address = null;
        }
    }

    private synchronized void setConnection(Connection connection) {
        try {
            // Any held connection is closed before the new one replaces it.
            closeConnection();

            if (this.discarded) {
                // A connection arriving after a discard is closed here rather than kept, then the
                // failure is raised.
                connection.close();

                throw new Exception("Connection has been discarded");
            }

            this.connection = connection;
            this.address = connection.getAddress();
        } catch(Throwable t) {
            // Rethrown unchecked, so callers see the plain Exception without a throws clause.
            throw sneakyThrow(t);
        }
    }

    private synchronized Connection getConnection() {
        try {
            // A discarded connection throws; a merely closed one returns null and leaves the
            // caller to decide.
            if (this.discarded) {
                throw new Exception("Connection has been discarded");
            }

            return this.connection;
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends one request, replacing the connection first when a reconnect is pending; on the TLS
     * path the proxy, label and security level go to Transport.sendTls as well.
     */
    @Override
    protected void sendRequest(Request request, CancelCheck cancel)
            throws ArchiveXmlOutput.ExInvalidType,
            FileSystemCompiler.ExTerminated,
            DimeRecord.ExInvalidDIMEFormat, Job.ExTerminated,
            ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence,
            ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExRetry,
            ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError,
            XPath.ExInvalid, IOException, InterruptedException,
            DataFormatException {

        // May be null after close; the reconnect check below decides whether that matters.
        Connection c = getConnection();

        // If the connection hasn't been used for 10 seconds, we will
        // have to reconnect.

        if (!this.reconnecting && this.tls
                && request.attemptCount() > 1 
                && Clock.now() - this.lastConnectTime > 10000) {
            // Only a retried request (attempt count above 1) on a TLS connection idle for
            // more than 10000 ms forces a reconnect. A first attempt never does.
            this.reconnecting = true;
        }

        // A pending reconnect replaces the connection even when c is null; otherwise a null c
        // means closed and is reported as ExRetry so the caller may send again.
        if (this.reconnecting) {
            c = connect();
        } else if (c == null) {
            throw new ServerClient.ExRetry(new RemoteServer.ExConnectionShutdown(this.server));
        }

        try {

            // Stays null when the caller gave no cancel check, so the transport gets no progress
            // callback.
            RequestSource progress = null;

            if (cancel!=null) {
                progress = new RequestSource(this, cancel);
            }

            if (this.tls) {
               
                // The proxy flag is true whenever a proxy address is set; the server's own
                // security label wins over the address label when it is not null.
                Transport.sendTls(
                    RemoteServer.address(this.server).getHost(),
                    RemoteServer.address(this.server).getPort(),
                    this.securityLevel,
                    (RemoteServer.proxyAddress(this.server) != null),
                    RemoteServer.proxyUser( this.server ),
                    RemoteServer.proxyPassword( this.server ),
                    RemoteServer.securityLabel(this.server) == null ? RemoteServer.address(this.server).getLabel() : RemoteServer.securityLabel(this.server),
                    c,
                    request,
                    cancel,
                    progress
                );

                // The idle timer is updated only on the TLS path; without TLS the
                // 10-second check never applies.
                this.lastConnectTime = Clock.now();
            } else {

                // No TLS; send the request.

                Transport.send(c, request, progress);
            }
        } catch (ExIO ex) {

            // Force the generation of a new connection.

            this.reconnecting = true;

            // Only ExIO is caught; any other failure propagates without setting reconnecting.
            throw new ServerClient.ExRetry(ex);
        }
    }

    /**
     * Reads one reply from the held connection, applying the caller's timeout; it never reconnects
     * itself, and only marks the connection for sendRequest to replace.
     */
    @Override
    protected Reply receiveResponse(int timeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry,
            SocketException {

        Connection c = getConnection();

        if (c == null) {
            throw new ServerClient.ExRetry(new RemoteServer.ExConnectionShutdown(this.server));
        }

        // Applied on every call, so each receive uses the timeout passed in.
        c.setTimeout(timeout);

        try {
            // On the plain path no ExIO is caught, so reconnecting is left as it was.
            if (!this.tls) {

                // No TLS; just return the response.

                return Transport.receive(c.getInputStream());
            }

            try {

                Reply reply = Transport.receiveTls(c.getInputStream());
                // A reply after which the server ends the connection is still returned to the
                // caller; it only marks the connection for replacement.
                if (reply.isLastChunk()) {

                    // The end of input forces a reconnect before the next
                    // request is sent.

                    this.reconnecting = true;
                }
                return reply;
            } catch (ExIO ex) {

                // Force a reconnect before the next request.

                this.reconnecting = true;

                throw new ServerClient.ExRetry(ex);
            }
        } catch (SocketTimeoutException ex) {
            // A timeout leaves reconnecting unchanged, so the same connection stays in use for the
            // next request.
            throw new ServerClient.ExReceiveTimeout();
        }
    }

    @Override
    protected void propagateConnection( ServerConnection other, boolean copySessionInfo )
			throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
                   ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
                   ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
                   ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, 
                   ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid, 
                   XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException {

        // When connection reuse is off this method does nothing.
        if ( !ServerClient.reuseConnections() ) {
            return;
        }

        this.server.releaseConnection(other,false);

    }

    /**
     * Open a connection.
     */
    private Connection connect() {
        // The outer try rethrows every failure unchecked; the inner one maps a
        // TransportLayer.ExConnect to RemoteServer.ExConnect keeping the cause.
        try {
            try {
                // The old connection is closed before any new attempt, so a failed connect leaves
                // none held.
                closeConnection();

                InetSocketAddress addr = RemoteServer.proxyAddress(this.server);
                Connection newconn = null;

                this.certificates.clear();

                SSLContext sslContext = null;

                // Only an encrypted address gets an SSL context; otherwise null is passed to the
                // transport layer.
                if ( RemoteServer.address(this.server).isEncrypted() ) {
                    sslContext = RemoteServer.createSslContext(RemoteServer.address(this.server).isVerifyPeer(),this.certificates);
                }

                // A proxy address skips the address list and its failure marks.
                if ( ( addr != null ) ) {

                    // connect through the proxy
                    newconn = RemoteServer.transportLayer(this.server).
                                                connect(
                                                    RemoteServer.address(this.server).getHost(),
                                                    RemoteServer.address(this.server).getPort(),
                                                    addr.getAddress(),
                                                    addr.getPort(),
                                                    RemoteServer.proxyUser( this.server ),
                                                    RemoteServer.proxyPassword( this.server ),
                                                    RemoteServer.address(this.server).isEncrypted(),
                                                    sslContext
                                                );

                } else {

                    // lastex keeps the first failure of this call, loops counts addresses actually
                    // tried, and now is taken once so every failure mark and back-off check shares
                    // one time.
                    Throwable lastex = null;
                    int loops = 0;
                    long now = Clock.now();

                    int naddrs = RemoteServer.address(this.server).getAddressCount();
    
                    // First pass skips addresses already marked failed. Example: with 3 addresses
                    // and #1 marked, only #0 and #2 are tried, so loops ends at 2.
                    for ( int i = 0; i < naddrs; ++i) {

                        try {
                            if (!RemoteServer.address(this.server).isFailed(i)) {
                                ++loops;

                                // Try each address in order, stopping at
                                // the first success.

                                addr = RemoteServer.address(this.server).getSocketAddress(i);
                                newconn = RemoteServer.transportLayer(this.server).
                                                        connect(
                                                            addr.getAddress(),
                                                            addr.getPort(),
                                                            RemoteServer.address(this.server).isEncrypted(),
                                                            sslContext
                                                        );

                                // A success wipes any earlier failure from this pass, so it is not
                                // thrown.
                                lastex = null;
                                RemoteServer.address(this.server).markOk(i);
                                break;
                            }
                        } catch(Throwable thr) {
                            // Only the first failure is stored as the address's last error; later
                            // ones just mark their address.
                            if (lastex == null) {
                                lastex = thr;
                                RemoteServer.address(this.server).setLastError(lastex);
                            }

                            RemoteServer.address(this.server).markFailed(i,now);
                        }
                    }

                    // A second pass runs only if nothing connected and some address was skipped;
                    // in the example, loops 2 against naddrs 3 triggers it.
                    if ((newconn == null) && (loops != naddrs)) {
                        // Some addresses were skipped; try the ones that
                        // may be retried, stopping at the first success.

                        for ( int i = 0; i < naddrs; ++i) {

                            // Every index is checked again, including ones that failed moments ago
                            // in the first pass and were marked with the same now.
                            try {
                                // A skipped address is retried only if isBackedOff allows it at the
                                // time taken above.
                                if (RemoteServer.address(this.server).isBackedOff(i,now)) {
                                    addr = RemoteServer.address(this.server).getSocketAddress(i);
                                    newconn = RemoteServer.transportLayer(this.server).connect(
                                        addr.getAddress(),
                                        addr.getPort(),
                                        RemoteServer.address(this.server).isEncrypted(),
                                        sslContext
                                    );

                                    lastex = null;
                                    RemoteServer.address(this.server).markOk(i);
                                    break;
                                }
                            } catch(Throwable thr) {
                                if (lastex == null) {
                                    lastex = thr;
                                    RemoteServer.address(this.server).setLastError(lastex);
                                }
                                RemoteServer.address(this.server).markFailed(i,now);
                            }
                        }
                    }

                    // With no connection, lastex is replaced by the error the address reports
                    // through getLastError.
                    if (newconn == null) {

                        // Report the last recorded error.

                        lastex = RemoteServer.address(this.server).getLastError();
                    }

                    if (lastex != null) {
                        throw lastex;
                    }

                    if (newconn == null) {
                        // Reached when nothing connected and no error was ever recorded, for
                        // example when getAddressCount is 0.
                        throw new RemoteServer.ExConnect(RemoteServer.address(this.server),null);
                    }
                }

                // The address the new connection reached, or the host name when it has none (as
                // through a proxy).
                this.endpointName = (newconn.getAddress() == null) 
                    ? RemoteServer.address(this.server).getHost() 
                    : newconn.getAddress().toString();

                // A successful open clears the reconnect flag and restarts the idle timer that
                // sendRequest's 10-second check reads.
                this.reconnecting = false;
                this.lastConnectTime = Clock.now();

                // Throws if the connection was discarded meanwhile, after closing newconn.
                setConnection(newconn);

                return newconn;
            } catch( TransportLayer.ExConnect exconnect ) {
                throw new RemoteServer.ExConnect(RemoteServer.address(this.server),exconnect.getCause());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t), and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
