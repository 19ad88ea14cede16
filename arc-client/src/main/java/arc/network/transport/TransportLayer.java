package arc.network.transport;

import app.util.Connection;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * Opens connections to a server: to one of its addresses, or by host name through an HTTP proxy.
 */
public interface TransportLayer
{
    /**
     * A connection could not be opened to the address and port.
     */
    public static class ExConnect extends IOException
    {
        public ExConnect(InetAddress address, int port, Throwable cause)
        {
            // With a null cause the message ends after the port. Otherwise the cause's message is
            // appended and the cause is kept.
            super("Cannot connect to " + address + ":" + port + (cause == null ? "" : ": " + cause.getMessage()), cause);
        }
    }

    /**
     * ExConnect is an IOException, so an IOException handler also catches it.
     */
    Connection connect(InetAddress address, int port, boolean useSsl, SSLContext sslContext)
            throws ExConnect, IOException;

    /**
     * Connects to the host through the proxy at proxyAddress:proxyPort.
     */
    Connection connect(String hostname, int port, InetAddress proxyAddress, int proxyPort, String proxyUsername,
            String proxyPassword, boolean useSsl, SSLContext sslContext) throws ExConnect, IOException;
}
