package arc.mf.client.util;

public class ObjectUtil {

    /**
     * True when both are null, or a equals b.
     */
    public static boolean equals(Object a, Object b) {
        // Here a is not null, so the result is whatever a's equals method decides.
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
