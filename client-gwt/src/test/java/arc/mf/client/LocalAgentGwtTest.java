package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.file.LocalFilePath;
import arc.mf.client.util.ListUtil;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.junit.client.GWTTestCase;

import java.util.List;

/**
 * The page registers its server with the local agent (the agent stand-in) and runs a server
 * service through it.
 */
public class LocalAgentGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "arc.mf.ClientTest";
    }

    /**
     * Runs r once the agent has answered its ping.
     */
    private static void whenReady(final Stubs.Text r) {
        Stubs.start(ports -> {
            if (LocalAgent.enabled()) {
                r.received(ports);
                return;
            }
            LocalAgent.addReadyListener(new LocalAgentReadyListener() {

                @Override
                public void enabled() {
                    r.received(ports);
                }

                @Override
                public void disabled() {
                    fail("the agent stand-in did not answer");
                }
            });
        });
    }

    public void testRouteAndRemoteService() {
        delayTestFinish(60000);
        whenReady(ports -> LocalAgent.sendServerAddressToAgent(true, new Handler() {

            @Override
            public void processResponse(XmlElement route, List<Output> outputs) {
                // No route/error element means the agent accepted the server address.
                assertNull(route.element("route/error"));
                LocalAgent.executeRemoteService(null, "asset.get", "<id>path=/gwt/hello.txt</id>", null, 1, new Handler() {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        assertEquals("hello.txt", xe.value("name"));
                        assertEquals("text/plain", outputs.get(0).type());
                        finishTest();
                    }
                });
            }
        }));
    }

    /**
     * The agent reads the local file and sends it as the service's input: the server keeps it as
     * the asset's content.
     */
    public void testRemoteServiceSendsInput() {
        delayTestFinish(60000);
        whenReady(ports -> LocalAgent.sendServerAddressToAgent(true, new Handler() {

            @Override
            public void processResponse(XmlElement route, List<Output> outputs) {
                LocalAgent.executeRemoteService(null, "asset.create", "<namespace>/gwt</namespace><name>in.txt</name>",
                        ListUtil.<LocalFile>list(new LocalFilePath(ports.split(" ")[4])), 0, new Handler() {

                            @Override
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                LocalAgent.executeRemoteService(null, "asset.get", "<id>" + xe.value("id") + "</id>",
                                        null, 0, new Handler() {

                                            @Override
                                            public void processResponse(XmlElement a, List<Output> outputs) {
                                                // The asset's content value is the size of the
                                                // stored input: 14, the length of "from the agent".
                                                assertEquals(String.valueOf("from the agent".length()),
                                                        a.value("content"));
                                                finishTest();
                                            }
                                        });
                            }
                        });
            }
        }));
    }

    /**
     * Through the page's proxy setting: a host that cannot be resolved, a port nothing listens on,
     * then a proxy that asks for credentials (the handler has them checked by the agent) and then
     * tunnels to nothing.
     */
    public void testRouteErrors() {
        delayTestFinish(60000);
        whenReady(ports -> {
            final String[] p = ports.split(" ");
            // The handler answers the proxy's challenge with "u" and "pw", which the agent checks.
            LocalAgent.setProxyAuthenticationHandler((host, par) -> LocalAgent.checkProxyCredentials("u", "pw", false,
                    par));
            // "[::zz]" is not a valid IPv6 literal, so resolving it fails before port "1" is used.
            // p[2] is CLOSED_PORT, which nothing listens on.
            routeError("[::zz]", "1", "Could not resolve host name: ", () -> routeError("127.0.0.1", p[2],
                    "Could not connect to host: ", () -> {
                        Stubs.setProxy("127.0.0.1", p[3]);
                        LocalAgent.sendServerAddressToAgent(true, new Handler() {

                            @Override
                            public void processResponse(XmlElement xe, List<Output> outputs) {
                                // The credentials challenge comes back as a route error of type
                                // "proxy-auth" in the reply, not through processError.
                                assertEquals("proxy-auth", xe.value("route/error/@type"));
                                routeError("127.0.0.1", p[3], "Could not send data to host: ", () -> {
                                    // The proxy and handler are cleared so later tests in the same
                                    // page reach the server directly.
                                    Stubs.setProxy(null, null);
                                    LocalAgent.setProxyAuthenticationHandler(null);
                                    finishTest();
                                });
                            }
                        });
                    }));
        });
    }

    /**
     * Registers the page's server through the proxy; the error's message starts with the text.
     */
    private static void routeError(String proxyHost, String proxyPort, final String expected, final Runnable next) {
        Stubs.setProxy(proxyHost, proxyPort);
        LocalAgent.sendServerAddressToAgent(true, new Handler() {

            @Override
            public void processError(Throwable t) {
                // The actual message is used as the assertion text so a mismatch shows what the
                // agent reported.
                assertTrue(t.getMessage(), t.getMessage().startsWith(expected));
                next.run();
            }
        });
    }

    /**
     * Fails the test on any answer it does not expect.
     */
    private static class Handler implements ResponseHandler {

        @Override
        public void processResponse(XmlElement xe, List<Output> outputs) {
            // Subclasses override only the callback they expect; reaching either default fails the
            // test.
            fail("unexpected reply: " + xe);
        }

        @Override
        public void processError(Throwable t) {
            throw new AssertionError(t);
        }
    }
}
