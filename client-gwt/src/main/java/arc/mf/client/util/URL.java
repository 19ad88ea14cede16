package arc.mf.client.util;

/**
 * The parts of an absolute URL "protocol://host[:port][/path]". Stands in for java.net.URL, which
 * GWT does not emulate.
 */
public class URL {

    private String _protocol;
    private String _host;
    private int _port;

    /**
     * @throws IllegalArgumentException
     *             if the URL has no protocol or host, or its port is not a number.
     */
    public URL(String url) {
        int idx = url.indexOf("://");
        // An idx of 0 means an empty protocol, as in "://host", and that is rejected as well.
        if (idx <= 0) {
            throw new IllegalArgumentException("Not an absolute URL: " + url);
        }
        _protocol = url.substring(0, idx);
        String rest = url.substring(idx + 3);
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char ch = rest.charAt(i);
            // The host part ends at the first path, query or fragment character.
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        String hostPort = rest.substring(0, end);
        int colon = hostPort.lastIndexOf(':');
        // A colon only splits off a port when no ']' follows it. So "[::1]" stays whole, while
        // "[::1]:80" gives port 80.
        if (colon != -1 && hostPort.indexOf(']', colon) == -1) {
            _host = hostPort.substring(0, colon);
            // An empty port, as in "host:", makes parseInt throw NumberFormatException.
            _port = Integer.parseInt(hostPort.substring(colon + 1));
        } else {
            _host = hostPort;
            _port = -1;
        }
        if (_host.length() == 0) {
            throw new IllegalArgumentException("No host in URL: " + url);
        }
    }

    public String protocol() {
        return _protocol;
    }

    public String host() {
        return _host;
    }

    /**
     * The port, or -1 when the URL names none.
     */
    public int port() {
        return _port;
    }
}
