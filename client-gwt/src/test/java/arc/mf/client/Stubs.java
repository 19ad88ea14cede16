package arc.mf.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

/**
 * The stand-ins behind the GWT tests' server (arc.mf.test.StubsServlet): the page's server is the
 * server stand-in, and the page's "dti" setting points at the agent stand-in.
 */
class Stubs {

    interface Text {
        void received(String text);
    }

    /**
     * Starts the stand-ins (once), sets the page's agent address, and passes on their ports:
     * "AGENT_PORT SERVER_PORT CLOSED_PORT PROXY_PORT INPUT_PATH".
     */
    static void start(final Text ports) {
        get(GWT.getModuleBaseURL() + "stubs/ports", new Text() {

            @Override
            public void received(String text) {
                setAgent("http://127.0.0.1:" + text.split(" ")[0] + "/");
                ports.received(text);
            }
        });
    }

    /**
     * The text at the URL; anything but 200 fails the test.
     */
    static void get(String url, final Text t) {
        try {
            new RequestBuilder(RequestBuilder.GET, url).sendRequest(null, new RequestCallback() {

                @Override
                public void onResponseReceived(Request request, Response response) {
                    // An exception thrown here, in the request callback, fails the running GWT
                    // test.
                    if (response.getStatusCode() != 200) {
                        throw new AssertionError("GET: " + response.getStatusCode() + " " + response.getText());
                    }
                    t.received(response.getText());
                }

                @Override
                public void onError(Request request, Throwable exception) {
                    throw new AssertionError(exception);
                }
            });
        } catch (RequestException e) {
            // RequestException comes from sendRequest itself, before any callback.
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps an existing dti object, so other settings on it, such as the proxy, stay. setProxy
     * relies on this object existing, so start must run first.
     */
    private static native void setAgent(String url) /*-{
        $wnd.dti = $wnd.dti || {};
        $wnd.dti.url = url;
    }-*/;

    /**
     * Sets the page's proxy between the agent and the server; null host for none.
     */
    static native void setProxy(String host, String port) /*-{
        if (host == null) {
            delete $wnd.dti.proxyHost;
            delete $wnd.dti.proxyPort;
        } else {
            $wnd.dti.proxyHost = host;
            $wnd.dti.proxyPort = port;
        }
    }-*/;
}
