package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper class for sets backed by a List object.
 * 
 * 
 */
public class ArraySet<T> implements Set<T> {

    /**
     * The wrapped set.
     */
    private ArrayList<T> _set;

    public ArraySet() {
        _set = new ArrayList<T>();
    }

    /**
     * Copies the values once each, in the source collection's order.
     */
    public ArraySet(Collection<T> values) {
        _set = new ArrayList<T>(values.size());
        addAll(values);
    }

    public ArraySet(int size) {
        _set = new ArrayList<T>(size);
    }

    @Override
    public String toString() {
        return _set.toString();
    }

    /**
     * Add the element if it's not in the set. Returns true if the object was
     * added.
     * 
     * @param value
     *            The object to add.
     */
    @Override
    public boolean add(T value) {
        if (contains(value)) {
            return false;
        } else {
            _set.add(value);
            return true;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> o) {
        boolean changed = false;
        Iterator<? extends T> it = o.iterator();
        while (it.hasNext()) {
            T value = it.next();
            if (add(value)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean contains(Object value) {
        return _set.contains(value);
    }

    @Override
    public boolean containsAll(Collection<?> values) {
        return _set.containsAll(values);
    }

    @Override
    public void clear() {
        _set.clear();
    }

    /**
     * Sum of element hash codes with null counted as 0, as Set requires.
     */
    @Override
    public int hashCode() {
        int hc = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            Object value = it.next();
            if (value != null) {
                hc += value.hashCode();
            }
        }
        return hc;
    }

    /**
     * Equal to any Set holding the same values, as Set requires.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Set && ((Set<?>) o).size() == size() && containsAll((Set<?>) o));
    }

    @Override
    public boolean isEmpty() {
        return _set.isEmpty();
    }

    /**
     * Iterator over the set.
     * 
     * @return iterator over the set.
     */
    @Override
    public Iterator<T> iterator() {
        return _set.iterator();
    }

    /**
     * Iterator removal bypasses the uniqueness check, which is only enforced on add.
     */
    @Override
    public boolean remove(Object value) {
        return _set.remove(value);
    }

    @Override
    public boolean removeAll(Collection<?> o) {
        return _set.removeAll(o);
    }

    @Override
    public boolean retainAll(Collection<?> o) {
        return _set.retainAll(o);
    }

    @Override
    public int size() {
        return _set.size();
    }

    @Override
    public Object[] toArray() {
        return _set.toArray();
    }

    @Override
    public Object[] toArray(Object[] a) {
        return _set.toArray(a);
    }

}
