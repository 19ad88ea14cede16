/*
 * Runs the client's plain connection against a stub server, which startStub brings up on a free
 * port before each test and stopStub closes after it. Most tests send calls through
 * ServerConnection.invoke, ServerCall or ServiceCall with attached content, or the two
 * NamespaceCreator helpers, and then look for the effect in the stub's store. The others open
 * their own loopback sockets. These check that a host name is reached directly, that addresses are
 * marked failed and tried again, that a reset connection is reopened, that a receive timeout ends
 * a call, and that flush sends what the stream holds. The only state shared between the helpers
 * and the tests is the port the stub bound.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import arc.AssetOptions;
import arc.ServiceCall;
import arc.StreamHandle;
import arc.exception.TransientIOFailure;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.ServerStub;

/**
 * The plain framing, service calls and namespace creation against the server stand-in, started on a
 * free loopback port.
 */
public class PlainConnectionTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own stub and its
     * own store.
     */
    private final ServerStub stub = new ServerStub();
    private int port;

    @Before
    public void startStub() throws IOException
    {
        // Port 0 lets the stub take any free port, and the port it bound is kept for connect.
        port = stub.startPlain(0);
    }

    @After
    public void stopStub() throws IOException
    {
        // JUnit runs this even when a test fails, so the stub's port is freed every time.
        stub.close();
    }

    private ServerConnection connect() throws IOException
    {
        // Can only be called after startStub has set port to the stub's bound port.
        return new ServerConnection(RemoteServerCache.getServer("127.0.0.1", port, false, false), new NoOpListener());
    }

    @Test
    public void servicesRunAndAnErrorReplyRaisesExServer() throws Throwable
    {
        ServerConnection c = connect();
        // With all="true" the missing parent is created as well, which is why /p exists on the
        // next line.
        c.invoke("asset.namespace.create", "<namespace all=\"true\">/p/q</namespace>");
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/p</namespace>").value("exists"));
        try
        {
            // This second create has no all attribute and targets an existing namespace, so the
            // stub answers with an error reply, which the client raises as ExServer.
            c.invoke("asset.namespace.create", "<namespace>/p/q</namespace>");
            fail("an existing namespace was created again");
        }
        catch (ServerClient.ExServer expected)
        {
            // The class name of the server-side exception and its message both come back in the
            // error reply.
            assertEquals("arc.mf.server.Services$ExNamespaceExists", expected.serverClass());
            assertEquals("The namespace '/p/q' already exists", expected.getMessage());
        }
        // The error reply was read in full: the connection goes on.
        assertEquals("false", c.invoke("asset.namespace.exists", "<namespace>/r</namespace>").value("exists"));
    }

    @Test
    public void contentGoesWithItsTypeAndComesBackThroughTheCall() throws Throwable
    {
        // A server made by hand, not by RemoteServerCache: its connection serves every call.
        ServerConnection c = new ServerConnection(new RemoteServer("127.0.0.1", port, false, false), new NoOpListener());
        final byte[] bytes = "some content".getBytes(StandardCharsets.UTF_8);
        // ServerCall sends content with the request, which setOutput supplies below.
        ServerCall create = new ServerCall(c, "asset.create", "<namespace create=\"true\">/c</namespace>", 1);
        // The writer declares the name, the MIME type text/plain and the length up front, and
        // writeTo then writes exactly that many bytes.
        create.setOutput(new AbstractOutputWriter("n", null, "text/plain", bytes.length, null)
        {
            @Override
            protected void writeTo(OutputStream out, CopyMonitor monitor) throws IOException
            {
                out.write(bytes);
            }
        });
        // The reply carries the id of the new asset. The store then shows that the declared MIME
        // type travelled with the content.
        String id = create.execute().getString("id");
        create.close();
        assertEquals("text/plain", stub.store.asset(id).mimeType);

        ServiceCall get = new ServiceCall(c, "asset.get", "<id>" + id + "</id>", 0);
        // The reply's content value is the byte count, here 12 for "some content".
        assertEquals(String.valueOf(bytes.length), get.execute().value("content"));
        // The content is read through the handle from getOutput, and the handle and the call are
        // both released before the next invoke.
        StreamHandle content = get.getOutput();
        assertArrayEquals(bytes, content.open().readAllBytes());
        content.close();
        get.release();
        // Closing the content released the reply: the connection goes on.
        assertEquals("true", c.invoke("asset.namespace.exists", "<namespace>/c</namespace>").value("exists"));
    }

    private static InetAddress loopback(int last) throws IOException
    {
        // Builds 127.0.0.last. Tests use .2 where nothing listens and .3 where they bind their own
        // listener.
        return InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte)last });
    }

    @Test
    public void aHostNameWithNoProxyIsConnectedToThatHost() throws Throwable
    {
        // Nothing listens on 127.0.0.1 at this port: the host is reached by its name alone.
        try (ServerSocket target = new ServerSocket(0, 1, loopback(3)))
        {
            SocketTransportLayer.INSTANCE.connect("127.0.0.3", target.getLocalPort(), null, -1, null, null, false, null).close();
            target.accept().close();
            // The same check for the arc.SocketTransport rendering. The backlog of 1 is why each
            // connection is accepted before the next connect.
            arc.SocketTransport.INSTANCE.connect("127.0.0.3", target.getLocalPort(), null, -1, null, null, false, null).close();
            target.accept().close();
        }
    }

    @Test
    public void failsOverToTheNextAddressAndRetriesFailedOnesLater() throws Throwable
    {
        // Nothing listens on 127.0.0.2 (loopback): the first address refuses.
        ServerAddress address = new ServerAddress(Arrays.asList(loopback(2), loopback(1)), null, port, 0, false, null,
                false, false);
        new ServerConnection(new RemoteServer(address), new NoOpListener())
                .invoke("asset.namespace.exists", "<namespace>/</namespace>");
        assertTrue(address.isFailed(0));
        assertFalse(address.isFailed(1));

        ServerAddress none = new ServerAddress(Arrays.asList(loopback(2), loopback(3)), null, port, 0, false, null,
                false, false);
        RemoteServer server = new RemoteServer(none);
        try
        {
            // Both addresses refuse here, so construction fails and both entries are marked.
            new ServerConnection(server, new NoOpListener());
            fail("connected with no address listening");
        }
        catch (Exception expected)
        {
            // The constructor connects, and throws its failure undeclared.
            assertTrue(expected instanceof RemoteServer.ExConnect);
        }
        assertTrue(none.isFailed(0) && none.isFailed(1));

        // Every address is marked failed: those that failed before this attempt are tried again.
        Thread.sleep(5);
        try (ServerSocket back = new ServerSocket(port, 1, loopback(3)))
        {
            new ServerConnection(server, new NoOpListener()).discard();
        }
        assertTrue(none.isFailed(0));
        assertFalse(none.isFailed(1));
    }

    @Test
    public void namespacesAreCreatedOnceInBothRenderings() throws Throwable
    {
        ServerConnection c = connect();
        // With no parent options, "ns/a" lands as /ns/a. Once that namespace exists, the helper
        // returns null instead of a call.
        ServerCall call = NamespaceCreator.createNamespace(c, null, "ns/a");
        call.execute();
        call.close();
        assertTrue(stub.store.namespaceExists("/ns/a"));
        assertNull(NamespaceCreator.createNamespace(c, null, "ns/a"));

        // With parent /ns, "a" resolves to the existing /ns/a and gives null, while "b" is new and
        // gets a call.
        AssetOptions parent = new AssetOptions();
        parent.setNamespace("/ns");
        assertNull(arc.NamespaceCreator.createNamespace(c, parent, "a"));
        ServiceCall created = arc.NamespaceCreator.createNamespace(c, parent, "b");
        created.execute();
        created.release();
        assertTrue(stub.store.namespaceExists("/ns/b"));
    }

    @Test
    public void aDroppedConnectionIsReopenedAndAReceiveTimeoutEndsTheCall() throws Throwable
    {
        // This socket accepts connections but never writes, so every call made against it can only
        // time out.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
        {
            ServerConnection c = new ServerConnection(
                    RemoteServerCache.getServer("127.0.0.1", silent.getLocalPort(), false, false), new NoOpListener());
            // The timeout set here is what ends each invoke below.
            c.setTimeout(200);
            // The server resets the connection before the first call: its request goes on a new one.
            Socket dropped = silent.accept();
            // SO_LINGER on with a zero delay makes close send a TCP reset instead of a normal
            // close.
            dropped.setSoLinger(true, 0);
            dropped.close();
            // There are two rounds. In each, the call fails with TransientIOFailure wrapping
            // ExReceiveTimeout, and the request is found on a freshly accepted connection.
            for (int call = 0; call < 2; call++)
            {
                try
                {
                    c.invoke("asset.namespace.exists", "<namespace>/</namespace>");
                    fail("a reply came from a silent server");
                }
                catch (TransientIOFailure expected)
                {
                    assertTrue(expected.getCause() instanceof ServerClient.ExReceiveTimeout);
                }
                // The request came on a new connection, which the timeout closed.
                Socket accepted = silent.accept();
                // readAllBytes returns only once the client closes its end, and the 1000 ms socket
                // timeout fails the test if it never does. A non-empty result shows the request
                // was sent.
                accepted.setSoTimeout(1000);
                assertTrue(accepted.getInputStream().readAllBytes().length > 0);
            }
        }
    }

    @Test
    public void theSocketTransportsFlushSendsWhatItsStreamHolds() throws Throwable
    {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // This connect overload takes an InetAddress. The bytes are written and flushed before
            // the test accepts, because the pending connection already sits in the listener's
            // queue.
            arc.Connection c = arc.SocketTransport.INSTANCE.connect(peer.getInetAddress(), peer.getLocalPort(), false, null);
            c.getOutputStream(-1).write("ok".getBytes(StandardCharsets.UTF_8));
            c.flush();
            try (Socket accepted = peer.accept())
            {
                accepted.setSoTimeout(1000);
                // The first byte arriving as 'o' shows that flush pushed the buffered data onto
                // the socket.
                assertEquals('o', accepted.getInputStream().read());
            }
            c.close();
        }
    }
}
