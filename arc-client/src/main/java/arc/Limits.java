package arc;

/**
 * This class holds constant limits used by this package.
 *
 */
public class Limits {

    /**
     * The maximum port number. This is 65535.
     */
    public static int maxPort = 65535;

    /**
     * Get the current version of this package.
     */
    public static String getVersion() {
        return "0.1";
    }
}
