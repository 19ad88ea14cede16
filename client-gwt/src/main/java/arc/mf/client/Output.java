/*
 * Refers to one output of a service call by its session key and output id, and builds the download
 * URL from both.
 */
package arc.mf.client;

public class Output {

    private static final String BASE_URL = "/mflux/output.mfjp?_skey=";

    private String _sid;
    private long _oid;
    private String _type;

    protected Output(String sid, long oid, String type) {
        _sid = sid;
        _oid = oid;
        _type = type;
    }

    protected String sid() {
        return _sid;
    }

    public long id() {
        return _oid;
    }

    public String type() {
        return _type;
    }

    /**
     * Appends the session key and then "&id=" with the output id, so the URL carries both query
     * values.
     */
    public String url() {
        return BASE_URL + _sid + "&id=" + _oid;
    }

    public void download(String filename) {
        RemoteServer.download(url(), filename);
    }
}
