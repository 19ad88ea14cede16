/*
 * Runs a service call through the DTI applet rather than over HTTP, and keeps the applet's own
 * request handle so that a later abort can cancel it.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIApplet;

public class AppletServiceRequest extends ServiceRequest {

    /**
     * Handle of the applet request that is in flight; it stays null until setRequest is called,
     * and abort does nothing while it is null.
     */
    private DTIApplet.Request _ar;

    public AppletServiceRequest(String url, boolean crossDomain, String service, String args, int nbOutputs,
            ResponseHandler rh) {
        super(url, crossDomain, null, service, args, null, nbOutputs, null, rh);
    }

    public void setRequest(DTIApplet.Request ar) {
        _ar = ar;
    }

    @Override
    public void abort(ServiceAbortHandler ah) {
        if (aborted()) {
            return;
        }
        if (_ar == null) {
            return;
        }
        _ar.abort();
        _ar = null;
        setComplete();
        if (ah != null) {
            ah.abort(ServiceAbortHandler.Outcome.ABORTED, null);
        }
    }

    @Override
    public void execute() {
        if (aborted()) {
            return;
        }
        DTI.sendRequestToApplet(this, 1, service(), arguments(), nbOutputs(), responseHandler());
    }
}
