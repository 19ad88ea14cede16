package arc;

/**
 * Joins and splits separated paths such as namespace paths.
 */
public class PathUtil {

    /**
     * Joins two paths with one separator between them, e.g. "/ns" and "a/b" give "/ns/a/b". A
     * null or empty first path gives the second, and the other way round.
     */
    public static String join(String first, String second, String separator) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        boolean endsWith = first.endsWith(separator);
        boolean startsWith = second.startsWith(separator);
        // When both sides carry the separator, one copy is dropped, e.g. "/ns/" and "/a" give
        // "/ns/a".
        if (endsWith && startsWith) {
            return first + second.substring(separator.length());
        }
        if (endsWith || startsWith) {
            // When exactly one side carries the separator, the two are joined as they are.
            return first + second;
        }
        return first + separator + second;
    }

    /**
     * Splits a path at its last separator (or its first when last is false), e.g. "/ns/a/b"
     * gives "/ns/a" and "b". A path without a separator has a null parent; a separator at the
     * start leaves the parent as that separator.
     */
    public static PathParts split(String path, char separator, boolean last) {
        // The path must not be null. A null path throws NullPointerException here.
        int i = last ? path.lastIndexOf(separator) : path.indexOf(separator);
        if (i == -1) {
            return new PathParts(null, path);
        }
        // A separator at index 0 becomes the parent itself, so "/a" splits into "/" and "a" rather
        // than "" and "a".
        String parent = i == 0 ? path.substring(0, 1) : path.substring(0, i);
        return new PathParts(parent, path.substring(i + 1));
    }
}
