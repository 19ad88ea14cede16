/*
 * Sends service requests to the local DTI agent and tells the page whether that agent is
 * available. Each request goes out either over AJAX or through the applet; the transport is chosen
 * once from the browser and then reused. Before use, sendServerAddressToAgent tells the agent
 * which server this page came from. On an HTTPS page it first pings the agent over plain HTTP,
 * then over HTTPS, and if both fail it asks the user to accept the agent's security credentials.
 * Errors go to an installed handler or, without one, to a global report, and pluggable handlers
 * supply proxy credentials and the secure-agent prompt.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.URL;
import arc.mf.client.util.UnhandledException;
import arc.mf.client.util.UserAgent;
import arc.mf.client.xhr.ExCommunicationFailure;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.List;

public class LocalAgent {

    /**
     * Used when DTI gives no service URL for the agent, so no request can be sent.
     */
    public static class ExNotAvailable extends Throwable {

        public ExNotAvailable() {
            super("The local agent is not running. Cannot send requests.");
        }
    }

    /**
     * Describes a refused cross-domain request and names the URL in its message.
     */
    public static class ExCrossDomain extends Throwable {

        public ExCrossDomain(String url) {
            super("Cross-domain request to " + url + " not permitted: access denied");
        }
    }

    /**
     * Service name for checking proxy credentials; handleError drops errors under this context, so
     * a failed check reaches only its ProxyAuthResponse.
     */
    private static final String ROUTE_PROXY_CREDS_CHECK = "route.proxy.credentials.set";

    /**
     * Transport codes stored in _send; SEND_UNKNOWN means no transport has been chosen yet.
     */
    private static final int SEND_UNKNOWN = 0;
    private static final int SEND_AJAX = 1;
    private static final int SEND_APPLET = 2;

    /**
     * Sequence value passed to both transports; nothing in this class changes it, so it stays 1.
     */
    private static int _seq = 1;

    /**
     * Null means agent errors are sent to UnhandledException.report instead.
     */
    private static ErrorHandler _errorHandler = null;

    /**
     * Null means a proxy-auth route error is reported at once as a failure, with no credentials
     * prompt.
     */
    private static ProxyAuthHandler _paHandler = null;

    /**
     * Null means the HTTPS failure is shown with a browser alert, followed at once by a redirect.
     */
    private static SecureAgentHandler _saHandler = null;

    /**
     * Cached transport; it starts as SEND_UNKNOWN and sendMethod sets it on its first call.
     */
    private static int _send = SEND_UNKNOWN;

    public static void setErrorHandler(ErrorHandler eh) {
        _errorHandler = eh;
    }

    public static void setProxyAuthenticationHandler(ProxyAuthHandler pah) {
        _paHandler = pah;
    }

    public static void setSecureAgentHandler(SecureAgentHandler sah) {
        _saHandler = sah;
    }

    /**
     * Reports whether DTI is active; open returns false when it is not.
     */
    public static boolean enabled() {
        return DTI.enabled();
    }

    /**
     * Created on the first addReadyListener call; until then it is null, which removeReadyListener
     * treats as nothing to remove.
     */
    private static List<LocalAgentReadyListener> _rls = null;

    /**
     * Both a failed start and a deactivation map to disabled(), and activation maps to enabled().
     * Listeners are notified in the order they were added, and a listener added twice is notified
     * twice, because the list keeps duplicates.
     */
    public static void addReadyListener(LocalAgentReadyListener l) {
        if (_rls == null) {
            /*
             * Register with DTI once; all local agent listeners are notified from this
             * single callback.
             */
            _rls = new ArrayList<LocalAgentReadyListener>();
            _rls.add(l);
            DTI.addReadyListener(new DTIReadyListener() {

                @Override
                public void failed(String reason) {
                    for (LocalAgentReadyListener l : _rls) {
                        l.disabled();
                    }

                }

                @Override
                public void activated() {
                    for (LocalAgentReadyListener l : _rls) {
                        l.enabled();
                    }

                }

                @Override
                public void deactivated() {
                    for (LocalAgentReadyListener l : _rls) {
                        l.disabled();
                    }

                }
            });
        } else {
            _rls.add(l);
        }
    }

    /**
     * Removes only the first matching entry; the DTI callback stays registered even when the list
     * becomes empty.
     */
    public static void removeReadyListener(LocalAgentReadyListener l) {
        if (_rls == null) {
            return;
        }
        _rls.remove(l);
    }

    /**
     * Sends the current server address to the local user agent.
     */
    public static void sendServerAddressToAgent(boolean checkConnectivity, ResponseHandler rh) {
        // Without DTI the handler gets a null response instead of an error, so the caller sees
        // success with no data.
        if (!DTI.enabled()) {
            rh.processResponse(null, null);
            return;
        }
        // An HTTPS page first probes the agent over plain HTTP and then over HTTPS; a plain HTTP
        // page sends the address straight away.
        if (usingHTTPS()) {
            probeHttpOnlyAndSendServerAddressToAgent(checkConnectivity, rh);
        } else {
            sendServerAddressToAgentNow(checkConnectivity, rh);
        }
    }

    private static boolean usingHTTPS() {
        String url = GWT.getHostPageBaseURL();
        int idx = url.indexOf(':');
        if (idx == -1) {
            return false;
        }
        String proto = url.substring(0, idx);
        if (proto.equalsIgnoreCase("https")) {
            return true;
        }
        return false;
    }

    /**
     * Pings the agent at its HTTP-only URL with error display off, so a failed probe shows no
     * popup. On success DTI is switched to HTTP-only before the address is sent; any error or
     * thrown exception falls back to the HTTPS probe.
     */
    private static void probeHttpOnlyAndSendServerAddressToAgent(final boolean checkConnectivity,
            final ResponseHandler rh) {
        try {
            String url = DTI.serviceURL(true);
            // No HTTP URL means the agent is absent, so the caller gets ExNotAvailable and the
            // HTTPS probe is not tried.
            if (url == null) {
                rh.processError(new ExNotAvailable());
                return;
            }
            sendAJAXRequest(url, "agent.ping", null, 0, new ResponseHandler() {

                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    // Marks DTI as HTTP-only before route.create is sent.
                    DTI.setUseHTTPOnly(true);
                    sendServerAddressToAgentNow(checkConnectivity, rh);
                }

                @Override
                public void processError(Throwable se) {
                    probeHttpsAndSendServerAddressToAgent(checkConnectivity, rh);
                }
            }, false);
        } catch (Throwable t) {
            /* Try with HTTPS */
            probeHttpsAndSendServerAddressToAgent(checkConnectivity, rh);
        }
    }

    /**
     * Pings through the normal service URL with error display off; success sends the address,
     * while an error or exception leads to the credential-acceptance prompt.
     */
    private static void probeHttpsAndSendServerAddressToAgent(final boolean checkConnectivity,
            final ResponseHandler rh) {
        try {
            execute("agent.ping", null, 0, new ResponseHandler() {

                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    sendServerAddressToAgentNow(checkConnectivity, rh);
                }

                @Override
                public void processError(Throwable se) {
                    requestToSecureAgent(checkConnectivity, rh);
                }
            }, false);
        } catch (Throwable t) {
            requestToSecureAgent(checkConnectivity, rh);
        }
    }

    /**
     * Builds a message explaining the HTTPS failure and sends the user to the agent's security
     * URL. With a SecureAgentHandler, the handler gets securityURL(false) and the message, and the
     * redirect to securityURL(true) happens only when it calls proceed. Without one, an alert is
     * shown and the redirect follows at once. rh is never called on this path.
     */
    private static void requestToSecureAgent(final boolean checkConnectivity, final ResponseHandler rh) {
        String bs = null;
        UserAgent ua = UserAgent.agent();
        switch (ua.browser()) {
        default:
            break;
        }
        String msg = "It appears that we are unable to communicate with the local DTI agent using HTTPS.";
        msg += "\n\nYour browser may have security settings that are preventing this.";
        if (bs != null) {
            msg += "\n" + bs;
        }
        msg += "\n\nYou will be redirected to a page to accept the security credentials for the local agent.";
        msg += "\n\nAdd the exception (permanently) and then you will be returned to this page.";
        if (_saHandler == null) {
            Window.alert(msg);
            Window.Location.assign(DTI.securityURL(true));
        } else {
            _saHandler.requestToSecureAgent(DTI.securityURL(false), msg, new SecureAgentResponse() {

                @Override
                public void proceed() {
                    Window.Location.assign(DTI.securityURL(true));
                }
            });
        }
    }

    /**
     * Describes the host page's server to the agent as route.create arguments: protocol, host, an
     * optional port, the proxy host and port when DTI has a proxy, and the DTI cookie when it is
     * not empty. Any exception while building or sending the request goes to rh.processError.
     */
    private static void sendServerAddressToAgentNow(final boolean checkConnectivity, final ResponseHandler rh) {
        try {
            URL url = new URL(GWT.getHostPageBaseURL());
            XmlStringWriter w = new XmlStringWriter();
            w.add("protocol", url.protocol());
            w.add("host", url.host());
            // -1 means the page URL gave no port, so no port element is written.
            if (url.port() != -1) {
                w.add("port", url.port());
            }
            String proxyHost = DTI.proxyHost();
            if (proxyHost != null) {
                w.push("proxy");
                w.add("host", proxyHost);
                w.add("port", DTI.proxyPort());
                w.pop();
            }
            String ck = DTI.cookie();
            if (ck != null && !ck.isEmpty()) {
                w.add("cookie", ck);
            }

            // Without a connectivity check, the caller's handler receives the route.create reply
            // unchanged.
            ResponseHandler erh = rh;
            if (checkConnectivity) {
                w.add("check", checkConnectivity);
                // With a check, the reply is inspected for a route/error element, and the type of
                // that element decides which error is reported.
                erh = new ResponseHandler() {

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        // No route/error element means the agent reached the server, so the reply
                        // is passed straight through.
                        XmlElement ee = xe.element("route/error");
                        if (ee == null) {
                            if (rh != null) {
                                rh.processResponse(xe, outputs);
                            }
                            return;
                        }

                        // px adds the proxy to each message; e.g. proxy host "p" with port 8080
                        // gives " (via proxy p:8080)". Without a proxy, px is empty.
                        String proxyHost = DTI.proxyHost();
                        int proxyPort = DTI.proxyPort();
                        String px;
                        if (proxyHost != null) {
                            px = " (via proxy " + proxyHost + ":" + proxyPort + ")";
                        } else {
                            px = "";
                        }

                        String type = ee.value("@type");
                        // The host name could not be resolved; without a proxy, a proxy/firewall
                        // hint replaces the empty suffix.
                        if (type.equalsIgnoreCase("resolve")) {
                            if (px.length() == 0) {
                                px = ". This may mean the host environment must be using a secure proxy and/or firewall.";
                            }
                            rh.processError(new Exception("Could not resolve host name: " + url.host() + px));
                        } else if (type.equalsIgnoreCase("connect")) {
                            String ip = xe.value("route/@ip");
                            String port = xe.value("route/@port");
                            String msg = xe.value("route/error/message");
                            String stack = xe.value("route/error/stack");
                            if (px.length() == 0) {
                                msg += " This may mean the host environment must be using a secure proxy and/or firewall.";
                            }
                            if (stack != null) {
                                msg += "\n" + stack;
                            }
                            rh.processError(new Exception(
                                    "Could not connect to host: " + url.host() + " [ip=" + ip + ", port=" + port + "]"
                                            + px + ": " + msg));
                        } else if (type.equalsIgnoreCase("proxy-auth")) {
                            // Proxy authentication is required: the credentials handler is asked,
                            // and on success the original reply is passed on as if the route had
                            // worked.
                            String ip = xe.value("route/@ip");
                            String port = xe.value("route/@port");
                            String msg = xe.value("route/error/message");
                            requestProxyCredentials(url.host(), ip, port, proxyHost, px, msg, rh, xe);
                        } else if (type.equalsIgnoreCase("ping")) {
                            String ip = xe.value("route/@ip");
                            String port = xe.value("route/@port");
                            String msg = xe.value("route/error/message");
                            rh.processError(
                                    new Exception("Could not send data to host: " + url.host() + " [ip=" + ip + ", port="
                                            + port + "]" + px + ": " + msg));
                        }

                    }

                    @Override
                    public void processError(Throwable se) {
                        rh.processError(se);
                    }
                };
            }

            // nbOutputs is 0 because route.create returns only XML.
            execute("route.create", w.document(), 0, erh);
        } catch (Throwable t) {
            rh.processError(t);
        }
    }

    /**
     * Sends the proxy user name, the password and the save flag to the agent. Any response counts
     * as success and any error as failure, and handleError stays silent for this service.
     */
    public static void checkProxyCredentials(String user, String password, boolean save, final ProxyAuthResponse par) {
        XmlStringWriter w = new XmlStringWriter();
        w.add("user", user);
        w.add("password", password);
        w.add("save", save);
        execute(ROUTE_PROXY_CREDS_CHECK, w.document(), 0, new ResponseHandler() {

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                par.succedded();
            }

            @Override
            public void processError(Throwable se) {
                par.failed();
            }
        });
    }

    /**
     * Without a ProxyAuthHandler the route error is reported straight away. Otherwise the handler
     * collects credentials; success replays the original route.create reply xe with no outputs,
     * and failure reports the same failMsg.
     */
    private static void requestProxyCredentials(String host, String ip, String port, String proxyHost, String px,
            String msg, final ResponseHandler rh, final XmlElement xe) {
        final String failMsg = "Could not connect to host (no proxy credentials handler): " + host + " [ip=" + ip
                + ", port=" + port + "]" + px + ": " + msg;
        if (_paHandler == null) {
            rh.processError(new Exception(failMsg));
            return;
        }
        _paHandler.requestProxyCredentials(proxyHost, new ProxyAuthResponse() {

            @Override
            public void succedded() {
                rh.processResponse(xe, null);
            }

            @Override
            public void failed() {
                // we are done. nothing we can do about it
                rh.processError(new Exception(failMsg));
            }
        });

    }

    /**
     * Shorthand for a call with no arguments and no outputs, with errors displayed.
     */
    public static ServiceRequest execute(String service, ResponseHandler rh) {
        return execute(service, null, 0, rh);
    }

    /**
     * Sends a request to the local agent only.
     */
    public static ServiceRequest executeRemoteService(String service, String args, LocalFile in, LocalFile out,
            ResponseHandler rh) {
        // Wraps the target service as remote.service arguments: args are nested under an args
        // element as given, and the input and output files are passed by path.
        XmlStringWriter w = new XmlStringWriter();
        w.add("service", service);
        if (args != null) {
            w.push("args");
            w.setValue(args, false);
            w.pop();
        }
        if (in != null) {
            w.add("input", in.path());
        }
        if (out != null) {
            w.add("output", out.path());
        }
        return execute("remote.service", w.document(), 0, rh);
    }

    /**
     * Sends to the server's specified target (or the client's default server) using
     * the local agent as a proxy.
     */
    public static ServiceRequest executeRemoteService(ServerRoute route, String service, String args,
            List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        // A null route leaves out the target, so the service element alone names the call;
        // otherwise the element carries route.target() as its target.
        XmlStringWriter w = new XmlStringWriter();
        if (route == null) {
            w.add("service", service);
        } else {
            w.add("service", new String[] { "target", route.target() }, service);
        }
        if (args != null) {
            w.push("args");
            w.setValue(args, false);
            w.pop();
        }
        // Each input file path becomes its own input element, in list order.
        if (inputs != null) {
            for (LocalFile in : inputs) {
                w.add("input", in.path());
            }
        }
        return execute("remote.service", w.document(), nbOutputs, rh);
    }

    public static ServiceRequest execute(String service, String args, ResponseHandler rh) {
        return execute(service, args, 0, rh);
    }

    public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh) {
        return execute(service, args, nbOutputs, rh, true);
    }

    /**
     * Resolves the agent URL, then sends the request by the cached transport. When there is no
     * URL, the error is both reported and passed to rh, whatever displayErrors says, and null is
     * returned instead of a request.
     */
    public static ServiceRequest execute(final String service, final String args, final int nbOutputs,
            final ResponseHandler rh, boolean displayErrors) {
        String url = DTI.serviceURL();
        if (url == null) {
            handleError(service, new ExNotAvailable());
            if (rh != null) {
                rh.processError(new ExNotAvailable());
            }
            return null;
        }
        // sendMethod returns only SEND_AJAX or SEND_APPLET, so the default branch cannot be
        // reached.
        switch (sendMethod()) {
        case SEND_AJAX:
            return sendAJAXRequest(url, service, args, nbOutputs, rh, displayErrors);
        case SEND_APPLET:
            return sendAppletRequest(url, service, args, nbOutputs, rh, displayErrors);
        default:
            throw new AssertionError("Invalid send method!");
        }
    }

    /**
     * Works like execute but targets the agent's HTTP-only URL and sends no arguments or outputs;
     * rh must be non-null, since it is called without a check when the agent is missing.
     */
    public static ServiceRequest executeViaHTTPOnly(final String service, final ResponseHandler rh,
            boolean displayErrors) {
        String url = DTI.serviceURL(true);
        if (url == null) {
            handleError(service, new ExNotAvailable());
            rh.processError(new ExNotAvailable());
            return null;
        }
        switch (sendMethod()) {
        case SEND_AJAX:
            return sendAJAXRequest(url, service, null, 0, rh, displayErrors);
        case SEND_APPLET:
            return sendAppletRequest(url, service, null, 0, rh, displayErrors);
        default:
            throw new AssertionError("Invalid send method!");
        }
    }

    /**
     * Decides the transport once and caches it in _send; after the first call, the browser is not
     * checked again.
     */
    private static final int sendMethod() {
        switch (_send) {
        case SEND_UNKNOWN:
            UserAgent ua = UserAgent.agent();
            if (ua.browser().equals(UserAgent.Browser.IE) && ua.version().is(7)) {
                /*
                 * For IE7 send via the applet.
                 */
                _send = SEND_APPLET;
            } else {
                _send = SEND_AJAX;
            }
        }
        return _send;
    }

    /**
     * Uses the server AJAX path but sends to the agent URL, reusing the current session id and
     * identity token. rh is wrapped so that errors can be reported before they are passed on.
     */
    private static ServiceRequest sendAJAXRequest(final String url, String service, String args, final int nbOutputs,
            final ResponseHandler rh, final boolean displayErrors) {
        return RemoteServer.sendAJAXRequestToServer(url, true, null, RemoteServer.sessionId(),
                RemoteServer.identityToken(), _seq, null, service, args, null, nbOutputs, null, new ResponseHandler() {

                    @Override
                    public void processError(Throwable se) {
                        // The class must match exactly, so a subclass of ExCommunicationFailure
                        // takes the normal reporting path. A failure after the agent has ended
                        // goes only to rh, even when displayErrors is true.
                        if (se != null && se.getClass().equals(ExCommunicationFailure.class)) {
                            // check if agent is alive still
                            if (DTI.checkIfAgentHasTerminated()) {
                                // agent is gone. don't show error popup
                                if (rh != null) {
                                    rh.processError(se);
                                }
                                return;
                            }
                        }
                        // The error is reported before it is passed to rh.
                        if (displayErrors) {
                            handleError(service, se);
                        }
                        if (rh != null) {
                            rh.processError(se);
                        }
                    }

                    @Override
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        if (rh != null) {
                            rh.processResponse(xe, outputs);
                        }
                    }
                });
    }

    /**
     * Applet counterpart of sendAJAXRequest: errors are reported when displayErrors is set and
     * then passed to rh, with no check for an ended agent.
     */
    private static ServiceRequest sendAppletRequest(final String url, String service, String args, final int nbOutputs,
            final ResponseHandler rh, final boolean displayErrors) {
        return DTI.sendRequestToApplet(null, _seq, service, args, nbOutputs, new ResponseHandler() {

            @Override
            public void processError(Throwable se) {
                if (displayErrors) {
                    handleError(service, se);
                }
                if (rh != null) {
                    rh.processError(se);
                }
            }

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                if (rh != null) {
                    rh.processResponse(xe, outputs);
                }
            }
        });
    }

    /**
     * Returns false only when the agent is disabled; a null file returns true with nothing sent.
     * file.open runs with no response handler, so its errors show up only through handleError.
     */
    public static boolean open(LocalFile file) {
        if (!enabled()) {
            return false;
        }
        if (file == null) {
            return true;
        }
        XmlStringWriter w = new XmlStringWriter();
        w.add("file", file.path());
        execute("file.open", w.document(), null);
        return true;
    }

    /**
     * context must not be null, since equals is called on it. Proxy-credential check errors are
     * dropped; all others go to the installed ErrorHandler or, without one, to UnhandledException
     * with the service name in the text.
     */
    public static void handleError(String context, Throwable t) {
        if (context.equals(ROUTE_PROXY_CREDS_CHECK)) {
            // ignore
            return;
        }
        if (_errorHandler != null) {
            _errorHandler.report(context, t);
        } else {
            UnhandledException.report("Local agent error during: " + context, t);
        }
    }

    /**
     * Callback that a SecureAgentHandler calls to go on to the agent's security page.
     */
    public static interface SecureAgentResponse {
        public void proceed();
    }

    /**
     * Lets the page show its own prompt instead of an alert; url comes from
     * DTI.securityURL(false).
     */
    public static interface SecureAgentHandler {
        public void requestToSecureAgent(String url, String message, SecureAgentResponse sar);
    }

    /**
     * Outcome of a proxy credential prompt or check.
     */
    public static interface ProxyAuthResponse {

        public void succedded();

        public void failed();
    }

    /**
     * Asks for credentials for the named proxy host and answers through par.
     */
    public static interface ProxyAuthHandler {
        public void requestProxyCredentials(String proxyHost, ProxyAuthResponse par);
    }

    /**
     * Receives each reported agent error except those from the proxy-credential check, with the
     * service name as context.
     */
    public static interface ErrorHandler {

        public void report(String context, Throwable t);
    }

}
