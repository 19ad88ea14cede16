package arc.mf.client;

import com.google.gwt.core.client.JavaScriptObject;

public class PluginServiceRequest extends ServiceRequest {

    private JavaScriptObject _sr = null;

    public PluginServiceRequest(JavaScriptObject sr) {

        // The request is a proxy with no local URL, route or handlers, so all real work goes
        // through the bridge handle.
        super(null, false, null, null, null, null, 0, null, null);
        _sr = sr;
    }

    /**
     * A plugin request has no XHR of its own for the base-class abort to check, so it is
     * aborted through the bridge handle; it then reads as aborted and its handler hears ABORTED.
     */
    public void abort(ServiceAbortHandler ah) {

        if (aborted()) {
            return;
        }
        PluginRemoteServer.abort(_sr);
        setComplete();
        if (ah != null) {
            ah.abort(ServiceAbortHandler.Outcome.ABORTED, null);
        }
    }
}
