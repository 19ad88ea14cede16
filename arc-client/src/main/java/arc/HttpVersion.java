package arc;

/**
 * The version of an HTTP message, for example 1.1.
 */
public class HttpVersion {

    private final int major;
    private final int minor;

    public HttpVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        // For example, major 1 and minor 1 give "HTTP/1.1".
        return "HTTP/" + major + "." + minor;
    }
}
