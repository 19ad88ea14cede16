package arc;

/**
 * This utility class provides the version information of this package.
 */
public class VersionInfo {

    /**
     * Get the current version of this package.
     */
    public static String getVersion() {
        // Fixed value returned on every call.
        return "4.2.043";
    }

    /**
     * Get the time stamp when this package was made.
     */
    public static String getBuildDate() {
        // Fixed text value, not a parsed date.
        return "14-Jun-2015 08:56:29 EST";
    }
}
