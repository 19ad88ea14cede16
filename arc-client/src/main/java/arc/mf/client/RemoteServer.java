package arc.mf.client;

import app.util.ServerAddress;
import app.util.ServerAddressBuilder;
import app.util.SocketTransportLayer;
import app.util.TrustStoreHolder;
import arc.SocketTransport;
import arc.TrustManagerCallback;
import arc.network.transport.TransportLayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A server the client talks to: its address, the optional HTTP proxy in front of it, and the
 * connections to it. A connection stays open once a call is done with it, for its next call.
 */
public class RemoteServer
{
    /**
     * The connection to the server has been shut down.
     */
    public static class ExConnectionShutdown extends IOException
    {
        public ExConnectionShutdown(RemoteServer server)
        {
            super("The connection to " + server.address + " has been shut down");
        }
    }

    /**
     * No connection could be opened to any address of the server.
     */
    public static class ExConnect extends ConnectException
    {
        public ExConnect(ServerAddress address, Throwable cause)
        {
            // ConnectException has no constructor taking a cause, so it is set with initCause.
            // With a null cause the message ends after the address.
            super("Cannot connect to " + address + (cause == null ? "" : ": " + cause.getMessage()));
            initCause(cause);
        }
    }

    public RemoteServer(String host, int port, boolean tls, boolean encrypted)
    {
        // Only builds the address; no connection is opened here.
        this(new ServerAddressBuilder().setHostname(host).setPort(port).setTls(tls).setEncrypted(encrypted).build());
    }

    public RemoteServer(ServerAddress address)
    {
        this.address = address;
    }

    public String getHost()
    {
        return address.getHost();
    }

    public int getPort()
    {
        return address.getPort();
    }

    public boolean isTls()
    {
        return address.isTls();
    }

    public boolean isEncrypted()
    {
        return address.isEncrypted();
    }

    /**
     * Released connections stay open on every server: nothing to set.
     */
    public void setShared(boolean shared)
    {
    }

    /**
     * Connections go to the server through the HTTP proxy at proxy, with the user and password
     * when the user is not empty.
     */
    public synchronized void setProxy(InetSocketAddress proxy, String user, String password)
    {
        this.proxy = proxy;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    /**
     * Released connections stay open on every server: nothing to start.
     */
    public void start()
    {
    }

    /**
     * Takes back a connection a call is done with: it is left open for the next call, or with
     * discard closed for good.
     */
    public synchronized void releaseConnection(arc.ServerConnection connection, boolean discard)
            throws IOException
    {
        if (discard)
            connection.discard();
    }

    public static ServerAddress address(RemoteServer server)
    {
        return server.address;
    }

    public static TransportLayer transport(RemoteServer server)
    {
        return SocketTransportLayer.INSTANCE;
    }

    /**
     * The HTTP proxy's address, or null to connect directly.
     */
    public static synchronized InetSocketAddress proxyAddress(RemoteServer server)
    {
        return server.proxy;
    }

    public static synchronized String proxyUser(RemoteServer server)
    {
        return server.proxyUser;
    }

    public static synchronized String proxyPassword(RemoteServer server)
    {
        return server.proxyPassword;
    }

    /**
     * The label sent in place of the address's own: none on this client, so the address's label is sent.
     */
    public static String securityLabel(RemoteServer server)
    {
        return null;
    }

    /**
     * A TLS context whose trust manager tells the checker of each server chain and, with
     * verifyPeer, checks it against the default trust store and, where the socket asks for it,
     * checks that it was issued for the host connected to; without verifyPeer any chain is taken.
     */
    public static SSLContext createSslContext(final boolean verifyPeer, final TrustManagerCallback checker)
            throws GeneralSecurityException
    {
        // getTrustManager must return an X509ExtendedTrustManager, or this cast throws
        // ClassCastException.
        final X509ExtendedTrustManager trusted = (X509ExtendedTrustManager) new TrustStoreHolder(null).getTrustManager();
        // An extended manager: the socket's host check is left to it, so it applies only with verifyPeer.
        X509ExtendedTrustManager manager = new X509ExtendedTrustManager()
        {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                // With no socket there is nothing to ask for a host check, so this path checks the
                // chain alone.
                checkServerTrusted(chain, authType, (Socket) null);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException
            {
                // The checker is told of the chain before verification, so it also sees chains
                // that verification then rejects.
                checker.storeServerChain(chain, authType);
                if (verifyPeer)
                    trusted.checkServerTrusted(chain, authType, socket);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException
            {
                checker.storeServerChain(chain, authType);
                if (verifyPeer)
                    trusted.checkServerTrusted(chain, authType, engine);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
                // Client chains are only handed to the checker; nothing here rejects them.
                checker.acceptClientChain(chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            {
                // The socket and engine variants delegate here, so the checker sees each client
                // chain once.
                checkClientTrusted(chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            {
                checkClientTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                // The issuers come from the default trust store, whatever verifyPeer is.
                return trusted.getAcceptedIssuers();
            }
        };
        // Only this trust manager is installed; the null key managers and null random leave those
        // to the provider's defaults.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { manager }, null);
        return context;
    }

    /**
     * The transport RetryingConnection connects through.
     */
    public static SocketTransport transportLayer(RemoteServer server)
    {
        return SocketTransport.INSTANCE;
    }

    private final ServerAddress address;
    private InetSocketAddress proxy;
    private String proxyUser;
    private String proxyPassword;
}
