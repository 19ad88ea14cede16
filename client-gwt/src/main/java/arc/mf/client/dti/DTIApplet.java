package arc.mf.client.dti;

import arc.mf.client.ResponseHandler;

/**
 * The DTI applet, the way to the local agent in IE7. No applet can be had here: this stand-in
 * reports that it is not available.
 */
public class DTIApplet {

    /**
     * A request in the applet.
     */
    public static class Request {

        public void abort() {
        }
    }

    /**
     * Sends the request through the applet: here it fails at once.
     */
    public static Request send(long seq, String service, String args, int nbOutputs, ResponseHandler rh) {
        Request r = new Request();
        // The handler hears the error before send returns, so processError runs before the caller
        // has the Request.
        rh.processError(new Exception("The DTI applet is not available: cannot send " + service));
        return r;
    }
}
