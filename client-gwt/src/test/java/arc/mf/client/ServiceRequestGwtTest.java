package arc.mf.client;

import arc.mf.client.xml.XmlElement;

import com.google.gwt.junit.client.GWTTestCase;

import java.util.List;

/**
 * Services of the page's server (the server stand-in) run from the page.
 */
public class ServiceRequestGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "arc.mf.ClientTest";
    }

    public void testServiceOutputAndStatus() {
        delayTestFinish(60000);
        Stubs.start(ports -> {
            // The request is held in a one-element array because the handler is built inside the
            // call that returns it, and it still needs the request later to ask for its status.
            final ServiceRequest[] sr = new ServiceRequest[1];
            sr[0] = RemoteServer.execute("asset.get", "<id>path=/gwt/hello.txt</id>", null, 1, new ResponseHandler() {

                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    assertEquals("hello.txt", xe.value("name"));
                    assertEquals("text/plain", outputs.get(0).type());
                    Stubs.get(outputs.get(0).url(), text -> {
                        assertEquals("hello", text);
                        // The status is asked only after the content has been read, so by then the
                        // request is expected to report completed.
                        sr[0].status(status -> {
                            assertEquals("completed", status.value("status"));
                            finishTest();
                        });
                    });
                }

                @Override
                public void processError(Throwable t) {
                    // Any error is turned into an AssertionError, so the test fails.
                    throw new AssertionError(t);
                }
            });
        });
    }

    /**
     * Aborted at once: the server is told, and reports the request aborted. The servlet never
     * passes a test.unforwarded request on, so the abort cannot come after the request's end.
     */
    public void testAbort() {
        delayTestFinish(60000);
        Stubs.start(ports -> {
            final ServiceRequest sr = RemoteServer.execute("test.unforwarded", null, null, 0,
                    new ResponseHandler() {

                        @Override
                        public void processResponse(XmlElement xe, List<Output> outputs) {
                            fail("the request was aborted");
                        }

                        @Override
                        public void processError(Throwable t) {
                            throw new AssertionError(t);
                        }
                    });
            // The abort is sent right after execute, before any reply can come, and its outcome
            // must be ABORTED.
            sr.abort((outcome, error) -> {
                assertEquals(ServiceAbortHandler.Outcome.ABORTED, outcome);
                // The server then reports the request as aborted.
                sr.status(status -> {
                    assertEquals("aborted", status.value("status"));
                    finishTest();
                });
            });
        });
    }

    public void testErrorReplyReachesProcessError() {
        delayTestFinish(60000);
        Stubs.start(ports -> RemoteServer.execute("asset.get", "<id>path=/gwt/none.txt</id>", null, 0,
                new ResponseHandler() {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        fail("an error reply was expected: " + xe);
                    }

                    @Override
                    public void processError(Throwable t) {
                        // The error reaches processError as a RemoteServer.ExServer whose
                        // errorClass names the server's missing-asset exception; any other
                        // Throwable makes the cast throw ClassCastException.
                        assertEquals("arc.mf.server.Services$ExNoAsset", ((RemoteServer.ExServer) t).errorClass());
                        finishTest();
                    }
                }));
    }
}
