package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.xhr.AjaxRequest;
import arc.mf.client.xhr.ExCommunicationFailure;
import arc.mf.client.xhr.XMLHttpRequest;
import arc.mf.client.xml.JavaScriptXmlElement;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.user.client.Cookies;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs services on the server the page came from: each request is posted as XML with an
 * XMLHttpRequest, and the reply XML is handed to the request's ResponseHandler.
 * <p>
 * Request: {@code <request session="SID" token="TOKEN" seq="N"><service name="NAME" outputs="N"
 * [target="T"]>ARGS</service></request>}. Reply: {@code <response><reply><result>...</result>
 * <output id="OID" type="MIME"/>...</reply></response>}, or
 * {@code <response><reply><error>CLASS</error><message>TEXT</message></reply></response>}.
 */
public class RemoteServer {

    /**
     * Where the page's server takes service requests.
     */
    public static final String SERVICE_URL = "/mflux/service.mfjp";

    /**
     * The cookies in which the server keeps the page's session id and identity token.
     */
    public static final String SESSION_COOKIE = "_skey";
    /**
     * Both cookies are read again on every send, so a changed session takes effect on the next
     * request.
     */
    public static final String IDENTITY_TOKEN_COOKIE = "_itoken";

    /**
     * Control services are sent as separate requests that name the target request by its sequence
     * id.
     */
    public static final String ABORT_SERVICE = "service.abort";
    public static final String STATUS_SERVICE = "service.status";

    /**
     * An error reply that is not one of the client's own exceptions.
     */
    public static class ExServer extends Throwable {

        private String _class;

        public ExServer(String errorClass, String message) {
            // Example: class "a.B" with message "oops" gives "a.B: oops"; with a null message it
            // gives "a.B".
            super(message == null ? errorClass : errorClass + ": " + message);
            _class = errorClass;
        }

        /**
         * The server's exception class.
         */
        public String errorClass() {
            return _class;
        }
    }

    /**
     * The last sequence id given to a request of this page.
     */
    private static long _seq = 0;

    public static String sessionId() {
        // Null when the cookie is absent, for example before the page's first reply.
        return Cookies.getCookie(SESSION_COOKIE);
    }

    public static String identityToken() {
        return Cookies.getCookie(IDENTITY_TOKEN_COOKIE);
    }

    /**
     * Runs a service on the page's server.
     */
    public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, int nbOutputs,
            ResponseHandler rh) {
        ServiceRequest sr = new ServiceRequest(SERVICE_URL, false, null, service, args, inputs, nbOutputs, null, rh);
        sr.execute();
        return sr;
    }

    /**
     * Sends the request with the page's session and the next sequence id.
     */
    public static void execute(ServiceRequest sr) {
        // Pre-increment: the first request gets seq 1, so 0 is never sent from here.
        send(sr, sessionId(), identityToken(), ++_seq);
    }

    /**
     * Sends a request to the given URL (the server, or a peer such as the local agent) with the
     * given session, identity token and sequence id.
     */
    public static ServiceRequest sendAJAXRequestToServer(String url, boolean crossDomain, ServerRoute route,
            String sessionId, String identityToken, long seq, ServiceContext context, String service, String args,
            List<LocalFile> inputs, int nbOutputs, ProgressHandler ph, ResponseHandler rh) {
        ServiceRequest sr = new ServiceRequest(url, crossDomain, route, service, args, inputs, nbOutputs, ph, rh);
        // The context must be set before send, because send starts the transfer.
        sr.setContext(context);
        send(sr, sessionId, identityToken, seq);
        return sr;
    }

    /**
     * Aborts the service on the server. The handler, if any, gets ABORTED, or FAILED with the error.
     */
    public static void abort(ServiceRequest sr, final ServiceAbortHandler ah) {
        // Sends a separate service.abort request; the original request's XHR is left running.
        control(sr, ABORT_SERVICE, new ResponseHandler() {

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                if (ah != null) {
                    ah.abort(ServiceAbortHandler.Outcome.ABORTED, null);
                }
            }

            @Override
            public void processError(Throwable t) {
                if (ah != null) {
                    ah.abort(ServiceAbortHandler.Outcome.FAILED, t);
                }
            }
        });
    }

    /**
     * Fetches the server's status of the request: the handler gets the reply's result, whose
     * "status" is the request's state, or null when the status could not be fetched.
     */
    public static void status(ServiceRequest sr, final ServiceStatusHandler sh) {
        control(sr, STATUS_SERVICE, new ResponseHandler() {

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                // sh is called without a null check, unlike ah in abort, so it must be non-null.
                sh.status(xe);
            }

            @Override
            public void processError(Throwable t) {
                sh.status(null);
            }
        });
    }

    /**
     * Has the browser save the content at the URL under the file name.
     */
    public static native void download(String url, String filename) /*-{
        var a = $doc.createElement("a");
        a.href = url;
        a.download = filename;
        a.style.display = "none";
        $doc.body.appendChild(a);
        a.click();
        $doc.body.removeChild(a);
    }-*/;

    private static void control(ServiceRequest sr, String service, ResponseHandler rh) {
        XmlStringWriter w = new XmlStringWriter();
        w.add("seq", String.valueOf(sr.sequenceId()));
        // Goes to the original request's URL and route, but with the page's current session and
        // token.
        sendAJAXRequestToServer(sr.url(), sr.crossDomain(), sr.target(), sessionId(), identityToken(), sr.sequenceId(),
                null, service, w.document(), null, 0, null, rh);
    }

    private static void send(final ServiceRequest sr, final String sessionId, String identityToken, long seq) {
        final ResponseHandler rh = sr.responseHandler();
        // Inputs are rejected before any XHR exists. The handler hears the error synchronously,
        // before send returns, and the request is already complete.
        if (sr.inputs() != null && !sr.inputs().isEmpty()) {
            sr.setComplete();
            rh.processError(new IllegalArgumentException("Service inputs are not supported: " + sr.service()));
            return;
        }
        final XMLHttpRequest xhr = XMLHttpRequest.create();
        xhr.open("POST", sr.url());
        xhr.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
        if (sr.progressHandler() != null) {
            xhr.setOnProgress(sr.progressHandler());
        }
        xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {

            @Override
            public void onReadyStateChange(com.google.gwt.xhr.client.XMLHttpRequest x) {
                if (x.getReadyState() != com.google.gwt.xhr.client.XMLHttpRequest.DONE) {
                    return;
                }
                // Cleared at DONE so the handler runs at most once per transfer.
                x.clearOnReadyStateChange();
                // A reply that arrives after the request was aborted is dropped with no callback.
                if (sr.aborted()) {
                    return;
                }
                sr.setComplete();
                if (x.getStatus() != 200) {
                    rh.processError(new ExCommunicationFailure("Communication error: (code=" + x.getStatus() + ") "
                            + x.getStatusText() + " from " + sr.url()));
                    return;
                }
                XmlElement reply;
                try {
                    // Parse failures reach the handler as they were thrown.
                    reply = JavaScriptXmlElement.parse(x.getResponseText()).element("reply");
                } catch (Throwable t) {
                    rh.processError(t);
                    return;
                }
                if (reply == null) {
                    rh.processError(new ExCommunicationFailure("Not a service reply from " + sr.url()));
                    return;
                }
                // An error element wins even if the reply also has a result.
                String error = reply.value("error");
                if (error != null) {
                    rh.processError(exception(error, reply.value("message")));
                    return;
                }
                // A page's first request gets its session with the reply (the cookie).
                rh.processResponse(reply.element("result"), outputs(reply, sessionId == null ? sessionId() : sessionId));
            }
        });
        // The handle is set first: setXHR aborts a previous transfer of the request with its old
        // sequence id.
        sr.setXHR(new AjaxRequest(xhr));
        // The sequence id is set before sending, so abort and status can name the request as soon
        // as it is in flight.
        sr.setSequenceId(seq);
        xhr.send(requestXml(sr, sessionId, identityToken, seq));
    }

    private static String requestXml(ServiceRequest sr, String sessionId, String identityToken, long seq) {
        XmlStringWriter w = new XmlStringWriter();
        w.push("request", new String[] { "session", sessionId, "token", identityToken, "seq", String.valueOf(seq) });
        w.push("service", new String[] { "name", sr.service(), "outputs", String.valueOf(sr.nbOutputs()), "target",
                sr.target() == null ? null : sr.target().target() });
        if (sr.arguments() != null) {
            w.setValue(sr.arguments(), false);
        }
        return w.document();
    }

    /**
     * The client exception for the server's error class: one of the ExAuthentication* classes when
     * the class is its SERVER_EXCEPTION, ExServer otherwise.
     */
    static Throwable exception(String errorClass, String message) {
        // errorClass must be non-null; here it always comes from a present error element.
        if (errorClass.equals(ExAuthenticationFailure.SERVER_EXCEPTION)) {
            return new ExAuthenticationFailure();
        }
        if (errorClass.equals(ExAuthenticationFailureAttemptsRemain.SERVER_EXCEPTION)) {
            // The server's message gives the count as the client's does: "... - 2 attempts remaining."
            int end = message == null ? -1 : message.lastIndexOf(" attempt");
            int start = end;
            // Walks back over the digits just before " attempt". Example: "... - 12 attempts
            // remaining." gives end at the space and start two characters back, so the count is
            // 12. With no digits, start equals end and the count is 0; a null message, or one
            // without " attempt", gives -1 for both and also 0.
            while (start > 0 && Character.isDigit(message.charAt(start - 1))) {
                start--;
            }
            return new ExAuthenticationFailureAttemptsRemain(start < end ? Integer.parseInt(message.substring(start, end)) : 0);
        }
        if (errorClass.equals(ExAuthenticationFailureZeroAttemptsRemain.SERVER_EXCEPTION)) {
            return new ExAuthenticationFailureZeroAttemptsRemain();
        }
        if (errorClass.equals(ExAuthenticationPasswordExpired.SERVER_EXCEPTION)) {
            return new ExAuthenticationPasswordExpired();
        }
        return new ExServer(errorClass, message);
    }

    /**
     * The reply's outputs, served at Output.url() under the session; null when there are none.
     */
    private static List<Output> outputs(XmlElement reply, String sessionId) {
        List<XmlElement> oes = reply.elements("output");
        // No outputs gives null rather than an empty list.
        if (oes.isEmpty()) {
            return null;
        }
        List<Output> outputs = new ArrayList<Output>(oes.size());
        for (XmlElement oe : oes) {
            // A missing or non-numeric @id throws NumberFormatException out of the ready-state
            // handler, so rh is never called for that reply.
            outputs.add(new Output(sessionId, Long.parseLong(oe.value("@id")), oe.value("@type")));
        }
        return outputs;
    }
}
