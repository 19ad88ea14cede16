package arc.mf.client.xhr;

/**
 * One transfer in progress: the handle a ServiceRequest keeps to cancel it.
 */
public class AjaxRequest {

    private XMLHttpRequest _xhr;

    public AjaxRequest(XMLHttpRequest xhr) {
        _xhr = xhr;
    }

    /**
     * Closes the connection; the request's handler is not called.
     */
    public void abort() {
        // The handler is cleared first so that the state change from abort never reaches it.
        _xhr.clearOnReadyStateChange();
        _xhr.abort();
    }
}
