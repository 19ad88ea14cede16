/*
 * Null-tolerant helpers for lists and collections: most of them treat a null list as absent and
 * return null, zero, false or a fresh ArrayList instead of throwing. Copies made by list, reverse,
 * duplicate and copyOf are new ArrayLists, so changing them leaves the source untouched. By
 * contrast, addTo, addAllTo, move, removeFrom and clear change the list passed in. The two addTo
 * helpers can also create a list when given null, so callers must keep the list they return.
 */
package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListUtil {

    /**
     * A null varargs array gives null, while a call with no arguments gives an empty list.
     */
    public static <T> List<T> list(T... ts) {

        if (ts == null) {
            return null;
        }
        List<T> tss = new ArrayList<T>(ts.length);
        for (T t : ts) {
            tss.add(t);
        }
        return tss;
    }

    /**
     * Two null lists count as equal and one null never matches a non-null list; otherwise the
     * lists match only when their sizes are equal and ObjectUtil.equals holds at every index, so
     * order matters.
     */
    public static <T> boolean equals(List<T> a, List<T> b) {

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
        for (int i = 0; i < a.size(); i++) {
            if (!ObjectUtil.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removing first shifts the later elements left, so a forward move inserts at to - 1. For
     * example, moving index 0 to 3 in [a, b, c, d] gives [b, c, a, d], which places the element
     * just before the one that was at index 3.
     */
    public static <T> void move(List<T> l, int from, int to) {

        T v = l.remove(from);
        if (to <= from) {
            l.add(to, v);
        } else {
            l.add(to - 1, v);
        }
    }

    public static <T> List<T> reverse(List<T> l) {

        if (l == null) {
            return null;
        }
        List<T> ll = new ArrayList<T>(l);
        Collections.reverse(ll);
        return ll;
    }

    /**
     * A null value leaves the list unchanged. A null list is replaced by a new ArrayList, which is
     * why the result must be used rather than the argument.
     */
    public static <T> List<T> addTo(List<T> l, T v) {

        if (v == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(v);
        return l;
    }

    public static <T> List<T> addAllTo(List<T> l, List<T> v) {

        if (v == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.addAll(v);
        return l;
    }

    /**
     * When l is null, the result is a new ArrayList seeded from vs; otherwise vs is appended to l
     * in place.
     */
    public static <T> List<T> addAllTo(List<T> l, Collection<T> vs) {

        if (vs == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>(vs);
        } else {
            l.addAll(vs);
        }
        return l;
    }

    public static <T> boolean isEmpty(Collection<T> l) {

        if (l == null || l.isEmpty()) {
            return true;
        }
        return false;
    }

    public static <T> boolean isNotEmpty(Collection<T> l) {

        if (l == null || l.isEmpty()) {
            return false;
        }
        return true;
    }

    public static <T> List<T> duplicate(List<T> l) {

        if (l == null) {
            return null;
        }
        return new ArrayList<T>(l);
    }

    /**
     * Only the first equal element is removed; the result is false when the list is null or holds
     * no match.
     */
    public static <T> boolean removeFrom(List<T> l, T v) {

        if (l == null) {
            return false;
        }
        return l.remove(v);
    }

    public static <T> int size(List<T> l) {

        if (l == null) {
            return 0;
        }
        return l.size();
    }

    /**
     * Removes all of the elements from this list (optional operation). The list
     * will be empty after this call returns.
     */
    public static <T> void clear(List<T> l) {
        if (l == null) {
            return;
        }
        l.clear();
    }
    
    /**
     * Returns a new List instance containing the elements of collection l.
     */
    public static <T> List<T> copyOf(Collection<T> l) {
        if (l == null) {
            return null;
        }
        return new ArrayList<T>(l);
    }
}
