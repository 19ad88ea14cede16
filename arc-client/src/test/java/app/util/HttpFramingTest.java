/*
 * Tests a server connection against a ServerStub over plain HTTP framing, over SSL, and over SSL
 * through an HTTP proxy, and tests that malformed DIME headers are refused. Before each test a
 * fresh stub and an empty temporary trust-store file are made. The SSL tests have the stub write
 * its certificate into that file, and a test trusts it by pointing the javax.net.ssl.trustStore
 * property at it. After each test that property is cleared and the stub closed, so no test
 * inherits another's trust or ports.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import arc.DimeReader;
import arc.http.Http;
import arc.message.DimeRecord;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.transport.TransportLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.ServerStub;

/**
 * The HTTP framing (DIME POSTs), SSL and the HTTP proxy, against the server stand-in.
 */
public class HttpFramingTest
{
    private ServerStub stub;
    /** Where the stand-in writes its SSL key's certificate, for the client to trust. */
    private File trust;

    @Before
    public void startStub() throws IOException
    {
        stub = new ServerStub();
        trust = File.createTempFile("stub-trust", ".jks");
    }

    @After
    public void stopStub() throws IOException
    {
        // The property is process-wide, so leaving it set would let a later test trust the stub's
        // key without setting it up.
        System.clearProperty("javax.net.ssl.trustStore");
        trust.delete();
        stub.close();
    }

    @Test
    public void servicesRunOverTheHttpFraming() throws Throwable
    {
        // Port 0 is handed to the stub; the port it returns is the one the client must use.
        RemoteServer server = RemoteServerCache.getServer("127.0.0.1", stub.startHttp(0), true, false);
        ServerConnection c = new ServerConnection(server, new NoOpListener());
        c.invoke("asset.namespace.create", "<namespace all=\"true\">/http/a</namespace>");
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/http/a</namespace>").value("exists"));
        assertEquals("false", c.invoke("asset.namespace.exists", "<namespace>/http/b</namespace>").value("exists"));
        try
        {
            // The stub has no service of this name, so the call must end in a server error reply
            // rather than a result.
            c.invoke("no.such.service", "");
            fail("an unknown service ran");
        }
        catch (ServerClient.ExServer expected)
        {
        }
        // The error reply was read in full: the connection goes on.
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/http</namespace>").value("exists"));
    }

    @Test
    public void dimeFormatErrorsAreRefused() throws Exception
    {
        // A message whose first record lacks MB, then one whose record's type is of unknown format.
        byte[] noBegin = { 1 << 3 | 2, 1 << 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Both messages are bare 12-byte headers with no options, id, type or data. Reading them
        // can fail only on the header's own fields, not on a short stream.
        byte[] unknownType = { 1 << 3 | 4 | 2, 3 << 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (byte[] message : new byte[][] { noBegin, unknownType })
        {
            try
            {
                // nextRecord reads just the first record; the test expects the format error from
                // that single read.
                new DimeReader(new DataInputStream(new ByteArrayInputStream(message))).nextRecord();
                fail("a bad DIME record was read");
            }
            catch (DimeRecord.ExInvalidDIMEFormat expected)
            {
            }
        }
    }

    /** Records the server chains the trust manager is told of. */
    static class Recorder implements CertificateChecker
    {
        /**
         * Each checkServerTrusted call adds one chain, so the list's size counts the handshakes
         * that reached the trust manager.
         */
        final List<X509Certificate[]> chains = new ArrayList<X509Certificate[]>();

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
            chains.add(certs);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
        }
    }

    @Test
    public void servicesRunOverSslOnceTheServerKeyIsTrusted() throws Throwable
    {
        int port = stub.startSsl(0, trust);
        RemoteServer server = RemoteServerCache.getServer("127.0.0.1", port, true, true);
        try
        {
            // The trust-store property is not yet set, so the stub's self-signed key is unknown to
            // the client and the handshake must fail.
            new ServerConnection(server, new NoOpListener());
            fail("a self-signed key was trusted");
        }
        catch (Exception expected)
        {
            // Any exception is caught and its type asserted, so an unexpected failure shows up
            // through its toString as the assertion message.
            assertTrue(expected.toString(), expected instanceof SSLHandshakeException);
        }

        // Without the peer check the trust manager only records the chain, whatever host it names.
        Recorder recorder = new Recorder();
        // The address is loopback but carries the name "elsewhere", which differs from the
        // certificate's CN=localhost. This lets the host check be tested without a second machine.
        InetAddress elsewhere = InetAddress.getByAddress("elsewhere", new byte[] { 127, 0, 0, 1 });
        TransportLayer[] transports = { SocketTransportLayer.INSTANCE, arc.SocketTransport.INSTANCE };
        for (TransportLayer transport : transports)
        {
            transport.connect(elsewhere, port, true, RemoteServer.createSslContext(false, recorder)).close();
        }
        // One handshake per transport gives two chains; index 1 is the chain seen by
        // arc.SocketTransport.
        assertEquals(2, recorder.chains.size());
        assertEquals("CN=localhost", recorder.chains.get(1)[0].getSubjectX500Principal().getName());

        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        // The trusted key is refused for a host it was not issued for, in both renderings.
        for (TransportLayer transport : transports)
        {
            try
            {
                // With the key now trusted, only the host-name mismatch is left to make each
                // transport's handshake fail.
                transport.connect(elsewhere, port, true, RemoteServer.createSslContext(true, recorder)).close();
                fail("a key issued for localhost was taken for another host");
            }
            catch (SSLHandshakeException expected)
            {
            }
        }
        ServerConnection c = new ServerConnection(server, new NoOpListener());
        c.invoke("asset.namespace.create", "<namespace>/ssl</namespace>");
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/ssl</namespace>").value("exists"));
    }

    /**
     * A loopback HTTP proxy that answers each CONNECT with the next status given and, on 200,
     * tunnels to the target. Keeps the heads it was sent.
     */
    static class ConnectPeer extends Thread
    {
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final List<String> heads = new ArrayList<String>();
        private final int[] statuses;

        ConnectPeer(int... statuses) throws IOException
        {
            this.statuses = statuses;
            setDaemon(true);
            // The thread starts in the constructor, so the socket is already listening once the
            // constructor returns and a client may connect at once.
            start();
        }

        @Override
        public void run()
        {
            try
            {
                // The peer accepts one connection per status, in order; after the last status it
                // stops accepting.
                for (int status : statuses)
                {
                    Socket client = socket.accept();
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // The head is read one byte at a time until the blank line, so no tunnelled
                    // byte after the head is consumed here.
                    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
                        head.write(in.read());
                    String text = head.toString(StandardCharsets.ISO_8859_1);
                    synchronized (heads)
                    {
                        heads.add(text);
                    }
                    OutputStream out = client.getOutputStream();
                    if (status != 200)
                    {
                        // Any status other than 200 gets an empty reply, and that client socket is
                        // closed.
                        out.write(("HTTP/1.0 " + status + " No\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        client.close();
                        continue;
                    }
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    String target = text.substring("CONNECT ".length(), text.indexOf(' ', "CONNECT ".length()));
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
                    // Two pump threads copy each direction at once, so the loop can go on to
                    // accept the next connection.
                    pipe(client.getInputStream(), server.getOutputStream());
                    pipe(server.getInputStream(), client.getOutputStream());
                }
            }
            catch (IOException e)
            {
                // closed
            }
        }

        private static void pipe(InputStream in, OutputStream out)
        {
            Thread t = new Thread(() -> {
                try
                {
                    in.transferTo(out);
                    // Closing a socket's output stream closes that socket, so the end of one
                    // direction ends the tunnel's far side.
                    out.close();
                }
                catch (IOException e)
                {
                    // one side closed
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    @Test
    public void sslGoesThroughAnHttpProxyThatAcceptsTheConnect() throws Throwable
    {
        int port = stub.startSsl(0, trust);
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        // The first CONNECT is answered 407 and the second 200, matching the two connection
        // attempts below.
        ConnectPeer proxy = new ConnectPeer(407, 200);
        RemoteServer server = RemoteServerCache.getServer("127.0.0.1", port, true, true);
        server.setProxy(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.socket.getLocalPort()), "user", "pw");
        try
        {
            new ServerConnection(server, new NoOpListener());
            fail("the proxy's 407 was ignored");
        }
        catch (Exception expected)
        {
            // The 407 must surface as this proxy exception, not as a generic connect failure.
            assertTrue(expected.toString(), expected instanceof Http.ExProxyAuthenticationRequired);
        }
        ServerConnection c = new ServerConnection(server, new NoOpListener());
        c.invoke("asset.namespace.create", "<namespace>/proxied</namespace>");
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/proxied</namespace>").value("exists"));
        // Index 1 is the head of the second, accepted CONNECT, which carries the target and the
        // credentials given to setProxy.
        String head = proxy.heads.get(1);
        assertTrue(head, head.startsWith("CONNECT 127.0.0.1:" + port + " HTTP/1.0\n"));
        assertTrue(head, head.contains("Proxy-Authorization: Basic dXNlcjpwdw==\r\n"));
        proxy.socket.close();
    }
}
