/*
 * Lets separately compiled GWT modules on one page share one server connection through window
 * globals. The module that runs initialize publishes __mfsServerExecute and the __mfsSession
 * functions, which lead into this class's static methods there and on to RemoteServer. A caller's
 * execute sends its inputs as transferable-state objects, with JavaScript callbacks, through that
 * global. The receiving side runs the request and returns the XML and outputs through those
 * callbacks as plain JavaScript objects, with a handle whose abort function reaches its
 * ServiceRequest.
 */
package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.file.LocalFilePath;
import arc.mf.client.transferable.TransferableObject;
import arc.mf.client.transferable.TransferableState;
import arc.mf.client.xml.JavaScriptXmlElement;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.ArrayList;
import java.util.List;

public class PluginRemoteServer {

    /**
     * Set on the first initialize call and used as its guard, so the globals are installed at most
     * once per module instance.
     */
    private static JavaScriptObject _prs = null;
    /**
     * Created on the first execute and reused; they expose this module's response and error
     * handling as plain JavaScript functions the other side can call.
     */
    private static JavaScriptObject _pr = null;
    private static JavaScriptObject _pe = null;
    /**
     * Created lazily by doExecute and shared by every request handle it returns.
     */
    private static JavaScriptObject _abort = null;
    private static JavaScriptObject _sid = null;
    private static JavaScriptObject _identityToken = null;
    private static Boolean _isPE = null;

    /**
     * execute relies on __mfsServerExecute having been installed by an initialize call in some
     * module on the page.
     */
    protected static void initialize() {

        if (_prs != null) {
            return;
        }
        _prs = createGlobalServerExecuteFn();

        // The session-id function must be created first, because creating it builds the
        // __mfsSession object that the identity-token function is attached to.
        _sid = createGlobalSessionIdFn();
        _identityToken = createGlobalIdentityTokenFn();
    }

    public static ServiceRequest execute(String service, String args,
            List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {

        JavaScriptObject[] ins = null;
        if (inputs != null) {
            ins = new JavaScriptObject[inputs.size()];
            int i = 0;
            for (LocalFile f : inputs) {
                TransferableObject to;
                // Inputs that are not already transferable are rewrapped by path, so each crosses
                // the bridge as its transferable state object rather than as a Java object of this
                // module.
                if (f instanceof TransferableObject) {
                    to = (TransferableObject) f;
                } else {
                    to = new LocalFilePath(f.path());
                }
                ins[i++] = to.transferableState().jso();
            }
        }

        if (_pr == null) {
            _pr = createProcessResponseFn();
            _pe = createProcessErrorFn();
        }

        // Calls whichever module's doExecute installed the global, possibly this one; the result
        // is the handle built by createRequestHandle.
        JavaScriptObject sr = executeViaBridge(service, args, ins, nbOutputs,
                _pr, _pe, rh);

        return new PluginServiceRequest(sr);
    }

    /**
     * The parameter list must stay in step with doExecute's seven parameters; the function returns
     * that method's request handle.
     */
    private static native JavaScriptObject createGlobalServerExecuteFn() /*-{
		return $wnd.__mfsServerExecute = function(service, args,
				inputTransferStates, nbOutputs, processResponse, processError, rh) {
			return @arc.mf.client.PluginRemoteServer::doExecute(Ljava/lang/String;
																											Ljava/lang/String;
																											[Lcom/google/gwt/core/client/JavaScriptObject;
																											I
																											Lcom/google/gwt/core/client/JavaScriptObject;
																											Lcom/google/gwt/core/client/JavaScriptObject;
																											Lcom/google/gwt/core/client/JavaScriptObject;)(
					service, args, inputTransferStates, nbOutputs,
					processResponse, processError, rh);
		};
    }-*/;

    private static native JavaScriptObject createGlobalSessionIdFn() /*-{
		return ($wnd.__mfsSession = {}).sid = function() {
			return @arc.mf.client.PluginRemoteServer::doSessionId()();
		};
    }-*/;

    private static native JavaScriptObject createGlobalIdentityTokenFn() /*-{
		return $wnd.__mfsSession.oneTimeToken = function() {
			return @arc.mf.client.PluginRemoteServer::doIdentityToken()();
		};
    }-*/;

    /**
     * The closure calls back into this module's processResponseWithOutputs, so a response produced
     * on the other side reaches the requesting module's handler.
     */
    private static native JavaScriptObject createProcessResponseFn() /*-{
        return function(rh, doc, xml, outs) {
            @arc.mf.client.PluginRemoteServer::processResponseWithOutputs(Larc/mf/client/ResponseHandler;
                                                               Lcom/google/gwt/core/client/JavaScriptObject;
                                                               Lcom/google/gwt/core/client/JavaScriptObject;
                                                               [Lcom/google/gwt/core/client/JavaScriptObject;) (rh, doc, xml, outs);
        }
    }-*/;

    /**
     * A null or missing response function makes this a no-op.
     */
    private static native void processResponse(JavaScriptObject responseFn,
            JavaScriptObject rh, JavaScriptObject doc, JavaScriptObject xml,
            JavaScriptObject[] outs) /*-{
                                     if (responseFn) {
                                     responseFn(rh, doc, xml, outs);
                                     }
                                     }-*/;

    /**
     * Rebuilds Output objects from the plain objects made by createResponseOutput; a null outs
     * array gives the handler a null output list, not an empty one.
     */
    private static void processResponseWithOutputs(ResponseHandler rh,
            JavaScriptObject doc, JavaScriptObject xml, JavaScriptObject[] outs) {
        List<Output> outputs = null;
        if (outs != null) {
            outputs = new ArrayList<Output>(outs.length);
            for (int i = 0; i < outs.length; i++) {
                JavaScriptObject o = outs[i];
                String sid = outputSessionId(o);
                String type = outputMimeType(o);
                // Object ids cross as JavaScript numbers, so they arrive as double and are
                // narrowed here; for example 42.0 becomes 42.
                long oid = (long) outputObjectId(o);
                outputs.add(new Output(sid, oid, type));
            }
        }
        rh.processResponse(new JavaScriptXmlElement(doc, xml), outputs);
    }

    private static native JavaScriptObject createProcessErrorFn() /*-{
        return function(rh, message) {
            @arc.mf.client.PluginRemoteServer::processError(Larc/mf/client/ResponseHandler;Ljava/lang/String;) (rh, message);
        }
    }-*/;

    /**
     * Errors from the bridge arrive as their message, since the host's Throwable is an object of
     * another module.
     */
    private static void processError(ResponseHandler rh, String message) {
        rh.processError(new Exception(message));
    }

    /**
     * Hands the message to the requesting module's error closure, which rebuilds an Exception on
     * that side.
     */
    private static native void processError(JavaScriptObject errorFn,
            JavaScriptObject rh, String message) /*-{
                                                 errorFn(rh, message);
                                                 }-*/;

    private static final native String outputSessionId(JavaScriptObject output) /*-{
        return output.sid;
    }-*/;

    private static final native String outputMimeType(JavaScriptObject output) /*-{
        return output.type;
    }-*/;

    private static final native double outputObjectId(JavaScriptObject output) /*-{
        return output.oid;
    }-*/;

    /**
     * Builds the plain object whose sid, oid and type fields the output readers above read back on
     * the requesting side.
     */
    private static final native JavaScriptObject createResponseOutput(
            String sid, double id, String type) /*-{
                                              return {
                                              sid: sid,
                                              oid: id,
                                              type: type
                                              };
                                              }-*/;

    private static native JavaScriptObject executeViaBridge(String service,
            String args, JavaScriptObject[] ins, int nbOutputs,
            JavaScriptObject processResponse, JavaScriptObject processError,
            ResponseHandler rh) /*-{
                                return $wnd.__mfsServerExecute(service, args, ins, nbOutputs,
                                processResponse, processError, rh);
                                }-*/;

    /**
     * Reached through the __mfsServerExecute global, in the module that installed it.
     */
    @SuppressWarnings("unused")
    private static JavaScriptObject doExecute(String service, String args,
            JavaScriptObject[] ins, int nbOutputs,
            final JavaScriptObject processResponse,
            final JavaScriptObject processError, final JavaScriptObject rh) {

        List<LocalFile> inputs = null;
        if (ins != null) {
            inputs = new ArrayList<LocalFile>(ins.length);
            for (int i = 0; i < ins.length; i++) {
                // Each transferable state resolves to the object it was created from; an object
                // that is not a LocalFile fails the cast.
                TransferableState ts = new TransferableState(ins[i]);
                TransferableObject to = (TransferableObject) ts.object();
                inputs.add((LocalFile) to);
            }
        }

        ServiceRequest sr = RemoteServer.execute(service, args, inputs,
                nbOutputs, new ResponseHandler() {

                    @Override
                    public void processResponse(XmlElement xe,
                            List<Output> outputs) {
                        // Only a JavaScriptXmlElement is forwarded, since it exposes the raw
                        // document and xml objects that can cross modules; other element types
                        // produce no callback.
                        if (xe instanceof JavaScriptXmlElement) {

                            JavaScriptXmlElement jse = (JavaScriptXmlElement) xe;
                            JavaScriptObject[] outs = null;

                            if (outputs != null) {
                                outs = new JavaScriptObject[outputs.size()];
                                int i = 0;
                                for (Output o : outputs) {
                                    outs[i++] = createResponseOutput(o.sid(),
                                            o.id(), o.type());
                                }
                            }

                            PluginRemoteServer.processResponse(processResponse,
                                    rh, jse.document(), jse.xml(), outs);
                        }
                    }

                    @Override
                    public void processError(Throwable t) {
                        // Only the message crosses, so the exception's type and stack stay on this
                        // side.
                        PluginRemoteServer.processError(processError, rh, t.getMessage());
                    }
                });

        // One abort function serves every handle because it reads the ServiceRequest from the
        // handle it is given.
        if (_abort == null) {
            _abort = createAbortFn();
        }

        return createRequestHandle(_abort, sr);
    }

    /**
     * The Java ServiceRequest travels as an opaque field, so the requesting module acts on it only
     * through __abort.
     */
    private static final native JavaScriptObject createRequestHandle(
            JavaScriptObject abortFn, ServiceRequest sr) /*-{
                                                         return {
                                                         __sr: sr,
                                                         __abort: abortFn
                                                         };
                                                         }-*/;

    private static final native JavaScriptObject createAbortFn() /*-{
		return function(h) {
			@arc.mf.client.PluginRemoteServer::abort(Larc/mf/client/ServiceRequest;)(h.__sr);
		};
    }-*/;

    /**
     * Calls the handle's own abort function with the handle, so the abort runs in the module that
     * created the request.
     */
    protected native static void abort(JavaScriptObject request) /*-{
		(request.__abort)(request);
    }-*/;

    @SuppressWarnings("unused")
    private static void abort(ServiceRequest sr) {
        sr.abort();
    }

    /**
     * Returns null when no module on the page has run initialize, since __mfsSession is then
     * absent.
     */
    protected native static String sessionId() /*-{
		return $wnd.__mfsSession == null ? null : $wnd.__mfsSession.sid();
    }-*/;

    protected native static String identityToken() /*-{
		return $wnd.__mfsSession == null ? null : $wnd.__mfsSession.oneTimeToken();
    }-*/;

    /**
     * Targets of the __mfsSession functions, reporting this module's RemoteServer session values.
     */
    @SuppressWarnings("unused")
    private static String doSessionId() {
        return RemoteServer.sessionId();
    }

    @SuppressWarnings("unused")
    private static String doIdentityToken() {
        return RemoteServer.identityToken();
    }
}
