package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtil {

    /**
     * Compare two collections for equality.
     * 
     * @param a
     * @param b
     * @return true if the two lists contain the same objects.
     */
    public static <T> boolean equals(Collection<T> a, Collection<T> b) {
        // Two nulls are equal; a null and a non-null collection are not.
        if (a == null) {
            if (b == null) {
                return true;
            } else {
                return false;
            }
        }
        if (b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        // Checking both directions as well as size still does not compare duplicate counts:
        // [a,a,b] equals [a,b,b].
        if (!a.containsAll(b)) {
            return false;
        }
        if (!b.containsAll(a)) {
            return false;
        }
        return true;
    }

    /**
     * Add a value to a collection.
     * 
     * @param l
     *            The collection.
     * @param v
     *            The value
     * @return The collection of values, possibly newly created if l was null.
     *         The calling code must keep this returned collection.
     */
    public static <T> Collection<T> addTo(Collection<T> l, T v) {
        // Null values are skipped, and no collection is created for them.
        if (v == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(v);
        return l;
    }

    /**
     * Add a list of values to an existing list.
     * 
     * @param l
     *            list to add to
     * @param v
     *            values to add
     * @return the updated list, possibly newly created if l was null. The
     *         calling code must keep this returned list.
     */
    public static <T> Collection<T> addAllTo(Collection<T> l, Collection<T> v) {
        // A null source returns l unchanged, which may itself still be null.
        if (v == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.addAll(v);
        return l;
    }

    public static <T> boolean isEmpty(Collection<T> l) {
        if (l == null) {
            return true;
        }
        if (l.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Invert of {@link CollectionUtil#isEmpty}.
     */
    public static <T> boolean isNotEmpty(Collection<T> l) {
        if (l == null) {
            return false;
        }
        if (l.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Remove v from l. Returns false if l is null.
     * 
     * @param l
     *            The List
     * @param v
     *            The Value to remove
     * @return true if the value was removed.
     */
    public static <T> boolean removeFrom(Collection<T> l, T v) {
        if (l == null) {
            return false;
        }
        return l.remove(v);
    }

    public static <T> int size(Collection<T> l) {
        if (l == null) {
            return 0;
        } else {
            return l.size();
        }
    }

    public static <T> void clear(Collection<T> l) {
        if (l == null) {
            return;
        }
        l.clear();
    }

    /**
     * Return the collection of elements in a not b.
     * 
     * @param a
     *            The first collection.
     * @param b
     *            The second collection.
     * @return A new collection containing elements in a not b, or a itself if
     *         either collection is null.
     */
    public static <T> Collection<T> removeAll(Collection<T> a, Collection<T> b) {
        if ((a == null) || (b == null)) {
            return a;
        }
        // Copies a so the caller's collection is left unmodified.
        Collection<T> c = new ArrayList<T>(a);
        c.removeAll(b);
        return c;
    }

    /**
     * List to string with a separator.
     * 
     * @param collection
     *            the collection
     * @param separator
     *            The separator
     * @return joined string.
     */
    public static <T> String toString(Collection<T> collection, String separator) {
        // A null collection gives "". Null elements throw, because toString() is called on each
        // one.
        String listString = "";
        if (collection != null) {
            int i = 0;
            for (T t : collection) {
                if (i > 0) {
                    listString += separator;
                }
                listString += t.toString();
                i++;
            }
        }
        return listString;
    }

    /**
     * List to string with default separator, ", "
     * 
     * @param collection
     *            the Collection to join.
     * @return Default joined
     */
    public static <T> String toString(Collection<T> collection) {
        return toString(collection, ", ");
    }

}
