/*
 * Holds one transport connection to a RemoteServer, sends requests over it and reads replies,
 * using the TLS message protocol or the plain one according to the server address. The connection
 * is opened in the constructor. It is replaced whenever needsReconnect is set, which happens on
 * disconnect, on transport I/O errors, when a TLS reply marks end of input, and when a retried TLS
 * request finds the link idle. Without a proxy, connecting walks the server's resolved addresses
 * in two passes, using per-address failure times. After a disconnect with discard, every later
 * attach or connection lookup throws.
 */
package app.util;

import arc.Clock;
import arc.archive.ArchiveXmlOutput;
import arc.file.matching.FileSystemCompiler;
import arc.message.DimeRecord;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.ExIO;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.DataFormatException;

import javax.net.ssl.SSLContext;

public class ServerConnection extends AbstractServerConnection
{
    /**
     * Snapshots the TLS flag and security level from the server address, then connects at once.
     * The trust manager must exist first because connect resets it and hands it to the SSL
     * context, and any connect failure escapes the constructor unchecked.
     */
    private ServerConnection(RemoteServer server)
    {
        super(server);
        this.server = server;
        trustManager = new CertificateTrustManager();
        needsReconnect = false;
        lastUsedTime = -1L;
        remoteName = null;
        tls = RemoteServer.address(server).isTls();
        securityLevel = RemoteServer.address(server).getSecurityLevel();
        connect();
    }

    /**
     * Delegates to the private constructor, so it connects immediately.
     */
    public ServerConnection(RemoteServer server, NoOpListener listener)
    {
        this(server);
    }

    @Override
    protected synchronized String getRemoteName()
    {
        return remoteName;
    }

    /**
     * Only checks that a connection is attached; it does not probe the socket.
     */
    @Override
    protected synchronized boolean isConnected()
    {
    	boolean result;
        if (connection == null)
        	result = false;
        else
        	result = true;
        return result;
        
    }

    /**
     * Closes the current connection, records the discard flag and makes the next send reconnect;
     * with discard true, later sends throw instead, until a call with false clears it.
     */
    @Override
    protected synchronized void disconnect(boolean force, boolean discard)
            throws IOException
    {
        detach();
        discarded = discard;
        needsReconnect = true;
    }

    /**
     * Closes any previous connection before adopting the new one. If this object was discarded,
     * the new connection is closed and an exception thrown, so a discarded object keeps no live
     * connection.
     */
    private synchronized void attach(Connection connection)
    {
        try
        {
            detach();
            if (discarded)
            {
                connection.close();
                throw new Exception("Connection has been discarded");
            }
            this.connection = connection;
            remoteAddress = connection.getAddress();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Does nothing when no connection is attached, so callers can invoke it unconditionally.
     */
    private synchronized void detach()
            throws IOException
    {
        if (connection != null)
        {
            connection.close();
            connection = null;
            remoteAddress = null;
        }
    }

    /**
     * Throws once discarded; otherwise it may return null when no connection is attached.
     */
    private synchronized Connection currentConnection()
    {
        try
        {
            if (discarded)
                throw new Exception("Connection has been discarded");
            else
                return connection;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void sendRequest(ServerRequest request, arc.CancelCheck cancel)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, DimeRecord.ExInvalidDIMEFormat,
            ServerClient.ExAuthenticationFailure, ServerClient.ExAuthenticationFailureAttemptsRemain,
            ServerClient.ExAuthenticationFailureLocked, ServerClient.ExAuthenticationFailureZeroAttemptsRemain,
            ServerClient.ExAuthenticationPasswordExpired, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExOutputMismatch, ServerClient.ExRetry, ServerClient.ExServer,
            ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException,
            InterruptedException, DataFormatException
    {
        Connection connection = currentConnection();
        // Reconnect a TLS connection that has been idle for more than ten seconds.
        if (!needsReconnect && tls && request.getAttempt() > 1 && Clock.now() - lastUsedTime > 10000L)
            needsReconnect = true;
        // A pending reconnect replaces the local connection; otherwise a missing connection is
        // reported as a retryable shutdown.
        if (needsReconnect)
            connection = connect();
        else
        if (connection == null)
            throw new ServerClient.ExRetry(new RemoteServer.ExConnectionShutdown(server));
        try
        {
            // The payload exists only when a cancel check is given, letting the protocol poll for
            // abort; otherwise null is passed.
            RequestPayload payload = null;
            if (cancel != null)
                payload = new RequestPayload(this, cancel);
            if (tls)
            {
                // Host and port come from the server address even with a proxy, which only sets
                // the viaProxy flag and credentials here.
                boolean viaProxy = RemoteServer.proxyAddress(server) != null;
                String host = RemoteServer.address(server).getHost();
                int port = RemoteServer.address(server).getPort();
                String label;
                // A server-level security label takes precedence over the address label.
                if (RemoteServer.securityLabel(server) == null)
                    label = RemoteServer.address(server).getLabel();
                else
                    label = RemoteServer.securityLabel(server);
                MessageProtocol.sendTls(host, port, securityLevel, viaProxy, RemoteServer.proxyUser(server),
                        RemoteServer.proxyPassword(server), label, connection, request, cancel, payload);
                // Only the TLS path updates the last-used time, which feeds the idle check above.
                lastUsedTime = Clock.now();
            } else
            {
                MessageProtocol.send(connection, request, payload);
            }
        }
        catch (ExIO ex)
        {
            // Transport I/O errors force a reconnect on the next send and are reported as
            // retryable; other exceptions leave the connection in place.
            needsReconnect = true;
            throw new ServerClient.ExRetry(ex);
        }
    }

    /**
     * Applies the timeout before reading. A socket timeout becomes a receive timeout for either
     * protocol, while the mapping from I/O error to retry covers only the TLS reader.
     */
    @Override
    protected MessageReader receiveResponse(int timeout)
            throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry, SocketException
    {
        Connection connection = currentConnection();
        if (connection == null)
            throw new ServerClient.ExRetry(new RemoteServer.ExConnectionShutdown(server));
        connection.setTimeout(timeout);
        try
        {
            if (!tls)
                return MessageProtocol.receive(connection.getInputStream());
            try
            {
                MessageReader result = MessageProtocol.receiveTls(connection.getInputStream());
                // A TLS reply flagged as end of input makes the next send open a fresh connection.
                if (result.isEndOfInput())
                    needsReconnect = true;
                return result;
            }
            catch (ExIO ex)
            {
                needsReconnect = true;
                throw new ServerClient.ExRetry(ex);
            }
        }
        catch (SocketTimeoutException ex)
        {
            throw new ServerClient.ExReceiveTimeout();
        }
    }

    /**
     * Returns the given connection to the server pool only when connection reuse is enabled;
     * otherwise nothing happens.
     */
    @Override
    protected void release(AbstractServerConnection connection, boolean bool)
            throws DimeRecord.ExInvalidDIMEFormat, ServerClient.ExAuthenticationFailure,
            ServerClient.ExAuthenticationFailureAttemptsRemain, ServerClient.ExAuthenticationFailureLocked,
            ServerClient.ExAuthenticationFailureZeroAttemptsRemain, ServerClient.ExAuthenticationPasswordExpired,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected,
            ServerClient.ExOutputMismatch, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid, IOException
    {
        if (ServerClient.reuseConnections())
            server.releaseConnection(connection, false);
    }

    /**
     * Replaces the current connection with a new one and returns it. The old connection is closed
     * first and the trust manager cleared, so it holds only this handshake's chain; an SSL context
     * is built only for encrypted addresses.
     */
    private Connection connect()
    {
        try
        {
            detach();
            InetSocketAddress proxy = RemoteServer.proxyAddress(server);
            trustManager.reset();
            SSLContext context = null;
            if (RemoteServer.address(server).isEncrypted())
                context = RemoteServer.createSslContext(RemoteServer.address(server).isVerifyPeer(), trustManager);
            Connection connection = null;
            try
            {
                if (proxy == null)
                {
                    Throwable error = null;
                    int attempts = 0;
                    // Every failure in this call is stamped with this one start time, which the
                    // second pass relies on.
                    long now = Clock.now();
                    int count = RemoteServer.address(server).getAddressCount();
                    // First pass: try every address that has not failed before.
                    for (int idx = 0; idx < count; idx++)
                    {
                        try
                        {
                            // Addresses still marked failed from earlier calls are skipped and not
                            // counted in attempts.
                            if (RemoteServer.address(server).isFailed(idx))
                                continue;
                            attempts++;
                            InetSocketAddress socketAddr = RemoteServer.address(server).getSocketAddress(idx);
                            connection = RemoteServer.transport(server).connect(socketAddr.getAddress(),
                                    socketAddr.getPort(), RemoteServer.address(server).isEncrypted(), context);
                            error = null;
                            RemoteServer.address(server).markOk(idx);
                            break;
                        }
                        catch (Throwable e)
                        {
                            // Only the first error of the call becomes the address's last error.
                            if (error == null)
                            {
                                error = e;
                                RemoteServer.address(server).setLastError(error);
                            }
                            RemoteServer.address(server).markFailed(idx, now);
                        }
                    }
                    if (connection == null)
                    {
                        // Second pass: retry addresses that failed before this attempt.
                        if (attempts != count)
                        {
                            for (int idx = 0; idx < count; idx++)
                            {
                                try
                                {
                                    // Only times before now count, so addresses stamped in the
                                    // first pass are skipped. Example: three addresses, where
                                    // index 0 failed earlier at 100 and now is 500. Indexes 1 and
                                    // 2 fail at 500 and attempts is 2 of 3, so only index 0 is
                                    // retried, since 100 < 500 but 500 < 500 is false.
                                    if (RemoteServer.address(server).isBackedOff(idx, now))
                                    {
                                        InetSocketAddress socketAddr =
                                                RemoteServer.address(server).getSocketAddress(idx);
                                        connection = RemoteServer.transport(server).connect(socketAddr.getAddress(),
                                                socketAddr.getPort(), RemoteServer.address(server).isEncrypted(),
                                                context);
                                        error = null;
                                        RemoteServer.address(server).markOk(idx);
                                        break;
                                    }
                                }
                                catch (Throwable e)
                                {
                                    if (error == null)
                                    {
                                        error = e;
                                        RemoteServer.address(server).setLastError(error);
                                    }
                                    RemoteServer.address(server).markFailed(idx, now);
                                }
                            }
                        }
                        // With no connection, the reported error is the address's last error,
                        // which after a call with no attempts may come from an earlier call.
                        if (connection == null)
                            error = RemoteServer.address(server).getLastError();
                        // A thrown TransportLayer.ExConnect is caught below and rewrapped; any
                        // other error leaves unchanged through the outer handler.
                        if (error != null)
                            throw error;
                        if (connection == null)
                            throw new RemoteServer.ExConnect(RemoteServer.address(server), null);
                    }
                }
                else
                {
                    // Through a proxy only the host name is connected, with no address iteration
                    // or failure marking.
                    connection = RemoteServer.transport(server).connect(RemoteServer.address(server).getHost(),
                            RemoteServer.address(server).getPort(), proxy.getAddress(), proxy.getPort(),
                            RemoteServer.proxyUser(server), RemoteServer.proxyPassword(server),
                            RemoteServer.address(server).isEncrypted(), context);
                }
            }
            catch (TransportLayer.ExConnect ex)
            {
                // Rewraps transport connect failures with the server address and the original
                // cause.
                throw new RemoteServer.ExConnect(RemoteServer.address(server), ex.getCause());
            }
            // Falls back to the configured host name when the connection reports no address.
            remoteName = connection.getAddress() == null ? RemoteServer.address(server).getHost() : connection.getAddress().toString();
            // The reconnect flag and idle clock are reset before attach, which still throws and
            // closes the new connection if this object was discarded.
            needsReconnect = false;
            lastUsedTime = Clock.now();
            attach(connection);
            return connection;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked throwable leave without a throws clause; the return
        // type lets callers write throw for flow analysis.
        throw (T) thrown;
    }

    private Connection connection;
    private final RemoteServer server;
    private final CertificateTrustManager trustManager;
    private InetAddress remoteAddress;
    /**
     * Set by disconnect; while true, attach and currentConnection throw.
     */
    private boolean discarded;
    private String remoteName;
    private boolean tls;
    private int securityLevel;
    /**
     * Set by disconnect, transport I/O errors, end-of-input TLS replies and the idle check;
     * cleared by a successful connect.
     */
    private boolean needsReconnect;
    /**
     * Holds -1 until the first connect, then is compared with Clock.now for the ten-second idle
     * rule.
     */
    private long lastUsedTime;
}
