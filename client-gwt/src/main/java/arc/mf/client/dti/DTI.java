package arc.mf.client.dti;

import arc.mf.client.AppletServiceRequest;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

/**
 * The local transfer agent (DTI) as this page sees it. Where the agent listens is a setting of the
 * page: the JavaScript object "dti" of the host page, with string values, e.g.
 * {@code var dti = { url: "http://127.0.0.1:8480/", secureUrl: "https://127.0.0.1:8481/" };}
 * and optionally proxyHost and proxyPort (the proxy between the agent and the server). The first
 * use pings the agent at its URL; the ready listeners hear the outcome.
 */
public class DTI {

    public static final String SETTINGS = "dti";

    /**
     * States of the ping. UNKNOWN lasts until first use, PROBING while the ping is out, then
     * ACTIVE or FAILED. Nothing moves the state back to UNKNOWN, so a failed ping is never
     * retried.
     */
    private static final int UNKNOWN = 0;
    private static final int PROBING = 1;
    private static final int ACTIVE = 2;
    private static final int FAILED = 3;

    private static int _state = UNKNOWN;
    private static String _failure = null;
    private static boolean _httpOnly = false;
    /**
     * Listeners are kept after they are told, so each one also hears later changes such as
     * deactivated.
     */
    private static List<DTIReadyListener> _rls = new ArrayList<DTIReadyListener>();

    /**
     * True once the agent has answered a ping. The first call starts the ping.
     */
    public static boolean enabled() {
        probe();
        return _state == ACTIVE;
    }

    /**
     * The listener hears at once if the agent's state is known, or when the ping ends.
     */
    public static void addReadyListener(DTIReadyListener l) {
        // The listener is added before probe runs, so it also hears a failure that probe reports
        // at once, such as a missing setting.
        _rls.add(l);
        if (_state == ACTIVE) {
            l.activated();
        } else if (_state == FAILED) {
            l.failed(_failure);
        } else {
            // While PROBING, probe returns at once and the listener waits for the answer to the
            // ping.
            probe();
        }
    }

    /**
     * Where requests to the agent go, or null when the agent is not available. Over an HTTPS page
     * this is the agent's HTTPS URL unless setUseHTTPOnly(true) was called.
     */
    public static String serviceURL() {
        return serviceURL(_httpOnly);
    }

    /**
     * @param httpOnly
     *            True for the agent's plain HTTP URL.
     */
    public static String serviceURL(boolean httpOnly) {
        if (_state != ACTIVE) {
            return null;
        }
        return agentURL(httpOnly);
    }

    public static void setUseHTTPOnly(boolean httpOnly) {
        _httpOnly = httpOnly;
    }

    /**
     * The agent's page for accepting its certificate.
     * 
     * @param returnToPage
     *            True to have the agent's page send the user back to this page.
     */
    public static String securityURL(boolean returnToPage) {
        String url = setting("secureUrl");
        if (url == null) {
            url = setting("url");
        }
        if (returnToPage) {
            url += "?return=" + URL.encodeQueryString(Window.Location.getHref());
        }
        return url;
    }

    /**
     * The proxy the agent must use to reach the server, or null for none.
     */
    public static String proxyHost() {
        return setting("proxyHost");
    }

    public static int proxyPort() {
        String port = setting("proxyPort");
        // Gives -1 when unset. A setting that is not a number throws NumberFormatException.
        return port == null ? -1 : Integer.parseInt(port);
    }

    /**
     * The page's cookies for the server, which the agent sends with its requests to the server.
     */
    public static native String cookie() /*-{
        return $doc.cookie;
    }-*/;

    /**
     * Checks, waiting for the answer, whether the agent still answers. If not, the agent is marked
     * unavailable and the ready listeners are told.
     */
    public static boolean checkIfAgentHasTerminated() {
        // This GET is synchronous, so the page waits for the answer. It uses the configured URL
        // whatever the state.
        if (answers(agentURL(_httpOnly))) {
            return false;
        }
        // deactivated is sent only on the change from ACTIVE to FAILED, so repeated checks do not
        // repeat it.
        if (_state == ACTIVE) {
            _state = FAILED;
            _failure = "The local agent has terminated.";
            for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_rls)) {
                l.deactivated();
            }
        }
        return true;
    }

    /**
     * Sends the request through the DTI applet (IE7). With sr null, a new request is made.
     */
    public static ServiceRequest sendRequestToApplet(ServiceRequest sr, int seq, String service, String args,
            int nbOutputs, ResponseHandler rh) {
        if (sr == null) {
            // The new request gets serviceURL(), which is null unless the ping succeeded.
            sr = new AppletServiceRequest(serviceURL(), true, service, args, nbOutputs, rh);
        }
        DTIApplet.Request ar = DTIApplet.send(seq, service, args, nbOutputs, rh);
        // Only an AppletServiceRequest can hold the applet's request; any other sr is returned
        // unchanged.
        if (sr instanceof AppletServiceRequest) {
            ((AppletServiceRequest) sr).setRequest(ar);
        }
        return sr;
    }

    private static void probe() {
        if (_state != UNKNOWN) {
            return;
        }
        // The URL follows the HTTP-only flag as it is now. Calling setUseHTTPOnly after the first
        // use does not change which URL was pinged.
        String url = agentURL(_httpOnly);
        if (url == null) {
            failed("The page has no setting for the local agent (" + SETTINGS + ".url).");
            return;
        }
        // The state is set before sending, so a call made while the reply is pending sends no
        // second ping.
        _state = PROBING;
        RemoteServer.sendAJAXRequestToServer(url, true, null, RemoteServer.sessionId(), RemoteServer.identityToken(), 1,
                null, "agent.ping", null, null, 0, null, new ResponseHandler() {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        _state = ACTIVE;
                        for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_rls)) {
                            l.activated();
                        }
                    }

                    @Override
                    public void processError(Throwable t) {
                        failed(t.getMessage());
                    }
                });
    }

    private static void failed(String reason) {
        _state = FAILED;
        _failure = reason;
        // Iterating over a copy lets a listener add listeners while it is being told.
        for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_rls)) {
            l.failed(reason);
        }
    }

    private static String agentURL(boolean httpOnly) {
        // Only an HTTPS page prefers secureUrl, and it falls back to url when secureUrl is unset.
        if (!httpOnly && Window.Location.getProtocol().equals("https:")) {
            String url = setting("secureUrl");
            if (url != null) {
                return url;
            }
        }
        return setting("url");
    }

    private static String setting(String key) {
        try {
            Dictionary d = Dictionary.getDictionary(SETTINGS);
            // A missing key gives null instead of the exception Dictionary.get would throw.
            return d.keySet().contains(key) ? d.get(key) : null;
        } catch (MissingResourceException e) {
            // The host page has no "dti" object.
            return null;
        }
    }

    /**
     * True when a GET of the URL gets any HTTP answer.
     */
    private static native boolean answers(String url) /*-{
        try {
            var xhr = new $wnd.XMLHttpRequest();
            xhr.open("GET", url, false);
            xhr.send();
            return xhr.status != 0;
        } catch (e) {
            return false;
        }
    }-*/;
}
