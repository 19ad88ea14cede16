package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.xhr.AjaxRequest;

import java.util.List;

/**
 * Utility class to build up an asynchronous XMLHttpRequest request to execute a
 * Mediaflux Aterm service.
 */
public class ServiceRequest {

    private String _url;
    private boolean _crossDomain;
    private ServiceContext _context;
    private ServerRoute _route;
    private String _service;
    private String _args;
    private List<LocalFile> _inputs;
    private int _nbOutputs;
    private ProgressHandler _ph;
    private ResponseHandler _rh;
    private long _seq;
    private boolean _aborted;
    private AjaxRequest _xr;

    public ServiceRequest(String url, boolean crossDomain, ServerRoute route,
            String service, String args, List<LocalFile> inputs,
            int nbOutputs, ProgressHandler ph, ResponseHandler rh) {

        _url = url;
        _crossDomain = crossDomain;
        _context = null;
        _route = route;
        _service = service;
        _args = args;
        _inputs = inputs;
        _nbOutputs = nbOutputs;
        _ph = ph;
        _rh = rh;
        _seq = -1;
        _xr = null;
        _aborted = false;
    }

    /**
     * The server URL to post the service request to.
     * 
     * @return
     */
    public String url() {

        return _url;
    }

    /**
     * Indicates cross domain support. Should be true if the server is being
     * accessed through a different domain than that which the client webpage
     * was loaded from.
     * 
     * @return
     */
    public boolean crossDomain() {

        return _crossDomain;
    }

    /**
     * Returns the service context for this request.
     * 
     * @return
     */
    public ServiceContext context() {

        return _context;
    }

    /**
     * Sets the service context for this request. Should be run before
     * execute().
     * 
     * @param context
     */
    public void setContext(ServiceContext context) {

        _context = context;
    }

    /**
     * Returns the target routing for this request.
     * 
     * @return
     */
    public ServerRoute target() {

        return _route;
    }

    /**
     * Returns the namespaced name of the service to execution.
     * 
     * @return
     */
    public String service() {

        return _service;
    }

    /**
     * Returns the aterm formatted arguments for the service.
     * 
     * @return
     */
    public String arguments() {

        return _args;
    }

    /**
     * Returns the list of local files to inload into service. This will be null
     * if no inputs.
     * 
     * @return
     */
    public List<LocalFile> inputs() {

        return _inputs;
    }

    /**
     * Returns the number of outputs expected.
     * 
     * @return
     */
    public int nbOutputs() {

        return _nbOutputs;
    }

    /**
     * Returns an optional callback to receive transfer progress of inputs and
     * outputs. Will return null if one has not been set.
     * 
     * @return
     */
    public ProgressHandler progressHandler() {

        return _ph;
    }

    /**
     * Returns the response handler callback.
     * 
     * @return
     */
    public ResponseHandler responseHandler() {

        return _rh;
    }

    /**
     * Returns the status of this service request. The handler receives null
     * if no sequence id has been assigned yet.
     * 
     * @param sh
     *            Handler to receive message when status is fetched
     */
    public void status(ServiceStatusHandler sh) {

        // -1 means the server has not yet assigned a sequence id, so there is nothing to query.
        if (_seq == -1) {
            sh.status(null);
            return;
        }
        RemoteServer.status(this, sh);
    }

    /**
     * Abort this request. Does nothing if the request has already been aborted
     * or its transfer has not started.
     */
    public void abort() {

        abort(null);
    }

    /**
     * Abort this request. Does nothing if the request has already been aborted
     * or its transfer has not started.
     * 
     * @param ah
     */
    public void abort(ServiceAbortHandler ah) {

        if (_aborted) {
            return;
        }
        // With no XHR set, the transfer has not started and there is nothing to cancel. The
        // _aborted flag stays false.
        if (_xr == null) {
            return;
        }
        abortCurrentRequest(ah);
    }

    /**
     * Whether this service request has been aborted.
     * 
     * @return
     */
    public boolean aborted() {

        return _aborted;
    }

    /**
     * Flags that the request has been processed.
     */
    protected void setComplete() {

        // Completion reuses the aborted flag, so later execute() and abort() calls become no-ops.
        // aborted() also returns true after normal completion.
        _aborted = true;
    }

    /**
     * Starts execution of this request's transfer asynchronously.
     */
    public void execute() {

        if (_aborted) {
            return;
        }
        RemoteServer.execute(this);
    }

    /**
     * Aborts the current transfer, and the service on the server if a sequence
     * id has been assigned.
     * 
     * @param ah
     */
    protected void abortCurrentRequest(ServiceAbortHandler ah) {

        if (_xr != null) {
            // The flag is set before the XHR abort, so a reentrant abort call returns immediately.
            _aborted = true;
            _xr.abort();
            // The server-side abort is sent only once the server has issued a sequence id. Before
            // that, closing the connection is enough.
            if (_seq != -1) {
                RemoteServer.abort(this, ah);
            }
        }
    }

    /**
     * Returns the service assigned sequence id of this request. This will be
     * -1 if the request has not been submitted yet.
     * 
     * @return
     */
    protected long sequenceId() {

        return _seq;
    }

    /**
     * Sets the sequence id for this transfer.
     * 
     * @param sid
     */
    protected void setSequenceId(long sid) {

        _seq = sid;
    }

    /**
     * Keep a handle to the xml http request allowing us to cancel the
     * connection/request. Any current request is aborted first.
     * 
     * @param xhr
     */
    protected void setXHR(AjaxRequest xhr) {

        // Any previous XHR is cancelled first so two connections never stay live for one request.
        // _aborted is then reset so the new transfer counts as active.
        abortCurrentRequest(null);
        _xr = xhr;
        _aborted = false;
    }
}
