package arc.mf.client.util;

public class StringUtil {

    /**
     * A string of only whitespace counts as not empty.
     */
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Joins the strings with the separator between them, e.g. {"a", "b"} and " " give "a b". A
     * null array gives null.
     */
    public static String join(String[] ss, String separator) {
        if (ss == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ss.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null element is appended as the text "null".
            sb.append(ss[i]);
        }
        return sb.toString();
    }
}
