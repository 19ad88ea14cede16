/*
 * Opens TCP or TLS sockets, either directly or through an HTTP proxy, and wraps each one in a
 * SocketConnection. Both public connect methods call openSocket: the address form never uses a
 * proxy, while the hostname form passes proxy details along. For TLS over a proxy,
 * sendConnectRequest first asks the proxy for a tunnel on a plain socket, and TLS is then layered
 * over that tunnel; every TLS socket completes its handshake before it is returned.
 */
package app.util;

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

public class SocketTransportLayer implements TransportLayer
{
  /**
   * A shared instance; the class keeps no state of its own.
   */
  public static final SocketTransportLayer INSTANCE = new SocketTransportLayer();


  @Override
  public Connection connect( InetAddress address, int port, boolean useSsl, SSLContext sslContext ) throws TransportLayer.ExConnect, IOException
  {
    return openSocket( address, null, port, null, -1, null, null, useSsl, sslContext );
  }


  @Override
  public Connection connect( String hostname, int port, InetAddress proxyAddress, int proxyPort,
                             String proxyUsername, String proxyPassword, boolean useSsl,
                             SSLContext sslContext ) throws TransportLayer.ExConnect, IOException
  {
    return openSocket( null, hostname, port, proxyAddress, proxyPort, proxyUsername, proxyPassword, useSsl, sslContext );
  }


  private Connection openSocket( InetAddress address, String hostname, int port,
                                 InetAddress proxyAddress, int proxyPort,
                                 String proxyUsername, String proxyPassword,
                                 boolean useSsl, SSLContext sslContext ) throws TransportLayer.ExConnect, IOException
  {
    boolean useProxy = false;
    Socket socket;

    // A non-null proxy address on its own selects the proxy path.
    if ( proxyAddress != null )
    {
      useProxy = true;
    }

    if ( useSsl )
    {
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      SSLSocket sslSocket;
      if ( useProxy )
      {
        // Tunnel through the proxy first, then layer TLS over the tunnel.
        Socket proxySocket = new Socket( proxyAddress, proxyPort );
        try
        {
          sendConnectRequest( proxySocket, hostname, port, proxyUsername, proxyPassword );
        }
        catch ( Throwable e )
        {
          proxySocket.close();
          throw e;
        }
        // Passing hostname and port here makes the TLS layer treat the target server, not the
        // proxy, as its peer.
        sslSocket = (SSLSocket) sslSocketFactory.createSocket( proxySocket, hostname, port, true );
      }
      else
      {
        // Without a proxy, an explicit address takes precedence over the hostname.
        sslSocket = (SSLSocket) ( address != null ? sslSocketFactory.createSocket( address, port )
                                                  : sslSocketFactory.createSocket( hostname, port ) );
      }
      // The server's certificate must be issued for the host connected to; an extended trust manager
      // (RemoteServer.createSslContext's) makes this check only where it verifies the peer.
      SSLParameters sslParameters = sslSocket.getSSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm( "HTTPS" );
      sslSocket.setSSLParameters( sslParameters );
      // The handshake runs here so certificate and protocol failures surface from connect rather
      // than on the first read or write; a failed one closes the socket, and a proxy socket beneath.
      try
      {
        sslSocket.startHandshake();
      }
      catch ( Throwable e )
      {
        sslSocket.close();
        throw e;
      }
      socket = sslSocket;
    }
    else
    {
      socket = new Socket();
      InetSocketAddress socketAddress;
      if ( useProxy )
      {
        // Plain proxy connections connect straight to the proxy's address and port.
        socketAddress = new InetSocketAddress( proxyAddress, proxyPort );
      }
      else
      {
        socketAddress = address != null ? new InetSocketAddress( address, port ) : new InetSocketAddress( hostname, port );
      }

      try
      {
        socket.connect( socketAddress );
      }
      catch ( ConnectException e )
      {
        // Only a ConnectException becomes ExConnect; other IOExceptions and all TLS failures
        // propagate unchanged.
        throw new TransportLayer.ExConnect( address, port, e );
      }
    }

    socket.setPerformancePreferences( 0, 1, 2 );
    socket.setReuseAddress( true );
    // Keep-alive and the other options are set on the final socket, whether it is TLS or plain.
    socket.setKeepAlive( true );

    // The connection records the given address, which is null for the hostname form.
    return new SocketConnection( socket, address, port );
  }


  /**
   * Writes an HTTP CONNECT for hostname:port (host h with port 443 gives CONNECT h:443). It adds
   * Basic proxy credentials when a username is given, then a User-Agent header and a blank line,
   * and finally reads the proxy's response headers so that the socket is positioned past them.
   */
  private void sendConnectRequest( Socket socket, String hostname, int port,
                                   String proxyUsername, String proxyPassword ) throws IOException
  {
    HttpRequestWriter writer = new HttpRequestWriter( socket.getOutputStream() );
    String encodedAuth = null;

    if ( proxyUsername != null && !proxyUsername.isEmpty() )
    {
      // Credentials are user:password encoded in Base64; a null password counts as empty, and a
      // null or empty username sends no header.
      encodedAuth = Base64Encoder.encode( proxyUsername + ":" + ( proxyPassword != null ? proxyPassword : "" ) );
    }

    String request = "CONNECT " + hostname + ":" + port + " HTTP/1.0\n";
    if ( encodedAuth != null )
    {
      request += "Proxy-Authorization: Basic " + encodedAuth + "\r\n";
    }
    request += "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";

    writer.print( request );
    writer.flush();
    HttpHeaderReader.readHeaders( new HttpResponseStream( socket.getInputStream() ) );
  }
}
