package arc.mf.client.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SetUtil {

    /**
     * Returns a new Set containing the elements in items.
     * 
     * @param items
     *            The elements.
     * @return The set.
     */
    public static <T> Set<T> asSet(T... items) {
        Set<T> set = new HashSet<T>();
        // Duplicate items collapse, and a null items array fails in Arrays.asList.
        set.addAll(Arrays.asList(items));
        return set;
    }

    /**
     * Subtracts the set b from the set a. Returns a new set holding the
     * elements of a that are not in b, or a itself if either set is null.
     * 
     * @param a
     *            A set.
     * @param b
     *            Another set.
     * @return a-b
     */
    public static <T> Set<T> subtract(Set<T> a, Set<T> b) {
        if (a == null || b == null) {
            // If either set is null, a itself is returned and not a copy.
            return a;
        }
        // The result is a new ArraySet, so a is not modified.
        Set<T> c = new ArraySet<T>(a);
        c.removeAll(b);
        return c;
    }

}
