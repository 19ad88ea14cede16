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
     * This has no ServiceAbortHandler parameter, so it does not override
     * abortCurrentRequest(ServiceAbortHandler). abort() still runs the base-class logic.
     */
    protected void abortCurrentRequest() {

        PluginRemoteServer.abort(_sr);
    }
}
