package arc;

import arc.network.transport.TransportLayer;
import arc.network.transport.TransportLayer.ExConnect;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * This creates the TCP/IP socket connection used by the services.
 *
 */
public class SocketTransport implements TransportLayer {

    /**
     * The default instance of this class.
     */
    public final static SocketTransport INSTANCE = new SocketTransport();

    /**
     * Connect to a remote location. The address must be a socket based
     * address.
     *
     * @param remote This is the address of the remote location.
     * @param remotePort The port of the remote location.
     * @exception TransportLayer.ExConnect If the connection is
     *                unsuccessfully. The inner implementation will specify
     *                the reason.
     * @exception IOException If an IO failure occurred whilst obtaining the
     *                connection. This is arises typically when connecting to
     *                over SSL.
     */
    @Override
    public Connection connect(InetAddress remote,
                        int remotePort,
                        boolean isSecure,
                        SSLContext context)
            throws TransportLayer.ExConnect, IOException {
        // Direct connection, so the remote host name and all proxy fields are empty.
        return connectInternal(remote, null, remotePort, null, -1, null, null, isSecure, context);
    }

    /**
     * Same as connect, but we need to connect through a proxy.
     *
     * @param proxyHost This is the name of the proxy host.
     * @param proxyPort This is the port number for the proxy.
     * @param proxyUser If a username is required to log into the proxy, this
     *                is supplied here. If no user name is required this should
     *                be the empty string.
     * @param proxyPass If a username is required to log into the proxy, this
     *                is supplied here. If no password is required, this should
     *                be the empty string.
     */
    @Override
    public Connection connect(String remoteHost,
                        int remotePort,
                        InetAddress proxyHost,
                        int proxyPort,
                        String proxyUser,
                        String proxyPass,
                        boolean isSecure,
                        SSLContext context)
            throws TransportLayer.ExConnect, IOException {
        // The remote side is only named by host; the connection later gets a null address for it.
        return connectInternal(null, remoteHost, remotePort, proxyHost, proxyPort, proxyUser, proxyPass, isSecure, context);
    }

    private Connection connectInternal(InetAddress remoteAddr,
                                       String remoteHost,
                                       int remotePort,
                                       InetAddress proxyAddr,
                                       int proxyPort,
                                       String proxyUser,
                                       String proxyPass,
                                       boolean isSecure,
                                       SSLContext context)
            throws TransportLayer.ExConnect, IOException {
        boolean proxied = false;
        Socket socket = null;
        if (proxyAddr != null) {
            proxied = true;
        }
        // Over a proxy, the CONNECT tunnel must be made on the plain socket before TLS is layered
        // on top; the true flag closes the plain socket together with the SSL one.
        if (isSecure) {
            SSLSocketFactory sslFactory = context.getSocketFactory();
            SSLSocket sslSocket = null;
            if (proxied) {
                Socket plain = new Socket(proxyAddr, proxyPort);
                try {
                    // send a CONNECT command.
                    sendConnectRequest(plain, remoteHost, remotePort, proxyUser, proxyPass);
                } catch (Throwable e) {
                    // The plain socket is closed if the proxy exchange fails, so it is not left
                    // open.
                    plain.close();
                    throw e;
                }
                // upgrade to SSL
                sslSocket = (SSLSocket) sslFactory.createSocket(plain, remoteHost, remotePort, true);
            } else {
                // connect in secure mode to the address
                sslSocket = (SSLSocket) (remoteAddr != null ? sslFactory.createSocket(remoteAddr, remotePort)
                                                            : sslFactory.createSocket(remoteHost, remotePort));
            }
            // The server's certificate must be issued for the host connected to; an extended trust manager
            // (RemoteServer.createSslContext's) makes this check only where it verifies the peer.
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            try {
                // The handshake is forced here, so TLS failures show up while connecting rather
                // than on the first write.
                sslSocket.startHandshake();
                socket = sslSocket;
            } catch (Throwable e) {
                // A failed handshake closes the SSL socket, and with it a proxy socket beneath.
                sslSocket.close();
                throw e;
            }
        } else {
            // retain a pointer to the socket (used to create the connection
            // instance)
            socket = new Socket();
            InetSocketAddress target = null;
            // step one, determine the address and port to use
            if (proxied) {
                // Without TLS, a proxy address only changes where the socket connects; no CONNECT
                // request is sent.
                target = new InetSocketAddress(proxyAddr, proxyPort);
            } else {
                target = remoteAddr != null ? new InetSocketAddress(remoteAddr, remotePort) : new InetSocketAddress(remoteHost, remotePort);
            }
            // try to connect to the designated host
            try {
                socket.connect(target);
            } catch (ConnectException e) {
                // Only a refused connection is wrapped; other IOExceptions pass through unchanged.
                throw new TransportLayer.ExConnect(remoteAddr, remotePort, e);
            }
        }

        // configure the connection settings. Bandwidth is favoured over
        // latency and connection time.
        socket.setPerformancePreferences(0, 1, 2);
        socket.setReuseAddress(true);

        socket.setKeepAlive(true);

        // now create the socket instance we are going to use to transfer
        // data on
        return new SocketConnection(socket, remoteAddr, remotePort);
    }

    /**
     * Send a CONNECT request to the proxy server and read its response.
     */
    private void sendConnectRequest(Socket plain,
                                    String remoteHost,
                                    int remotePort,
                                    String proxyUser,
                                    String proxyPass)
            throws IOException {
        // build the output stream
        RawWriter writer = new RawWriter(plain.getOutputStream());
        // build the user and password
        String upBase64 = null;
        // Basic credentials are sent only for a non-empty user; a null password becomes empty, so
        // "u" turns into "u:".
        if ((proxyUser != null) && !proxyUser.isEmpty()) {
            String userPass = proxyUser + ":" + ((proxyPass != null) ? proxyPass : "");
            upBase64 = Base64Util.encode(userPass);
        }
        // the most basic request is
        String req = "CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0\n";
        if (upBase64 != null) {
            req += "Proxy-Authorization: Basic " + upBase64 + "\r\n";
        }
        String agent = HttpURLConnection.userAgent;
        req += "User-Agent: " + agent + "\r\n";
        writer.print(req + "\r\n");
        writer.send();
        // read in the stream and see what we got
        ResponseStream ris = new ResponseStream(plain.getInputStream());
        // The response must be read in full before the TLS upgrade, so the handshake does not read
        // proxy headers.
        ResponseReader.readResponse(ris);
    }
}
