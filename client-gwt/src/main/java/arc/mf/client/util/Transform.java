/*
 * Maps and filters collections or iterators into new lists or sets through a Transformer and a
 * Predicate. The overloads that return a list or set give null for null input and build a fresh
 * output. They then pass the loop to the iterator-based transform, which appends each result that
 * is not null, so a transformer can drop an element by returning null. The filter-by-class method
 * relies on this: it turns each element that fails the superclass check into null, and that null
 * is then discarded.
 */
package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Transform {

    public static <I, O> List<O> transform(Collection<I> input,
            Transformer<I, O> transformer) {
        if (input == null) {
            return null;
        }
        // The list is sized to the input, since each element yields at most one output.
        List<O> output = new ArrayList<O>(input.size());
        transform(input, transformer, output);
        return output;
    }

    public static <I, O> List<O> transform(Collection<I> input,
            Predicate<I> predicate, Transformer<I, O> transformer) {
        if (input == null) {
            return null;
        }
        List<O> output = new ArrayList<O>();
        I value;
        O outputValue;
        for (Iterator<I> iterator = input.iterator(); iterator.hasNext();) {
            value = iterator.next();
            // The predicate runs before the transformer, so rejected elements are never
            // transformed; null results from accepted elements are still dropped.
            if (predicate.eval(value)) {
                outputValue = transformer.transform(value);
                if (outputValue != null) {
                    output.add(outputValue);
                }
            }
        }
        return output;
    }

    /**
     * Unlike the Transformer overloads, this one adds every transformTo result even when it is
     * null, so the output size matches the input size.
     */
    public static <T> List<T> transform(
            Collection<? extends CanTransformTo<T>> input, Class<T> cl) {
        if (input == null) {
            return null;
        }
        List<T> output = new ArrayList<T>(input.size());
        for (CanTransformTo<T> ct : input) {
            output.add(ct.transformTo(cl));
        }
        return output;
    }

    public static <I, O> List<O> transform(Iterator<I> input,
            Transformer<I, O> transformer) {
        if (input == null) {
            return null;
        }
        List<O> output = new ArrayList<O>();
        transform(input, transformer, output);
        return output;
    }

    public static <I, O> Set<O> transform(Set<I> input,
            Transformer<I, O> transformer) {
        if (input == null) {
            return null;
        }
        // A HashSet merges equal results, so the output can hold fewer elements than the input.
        Set<O> output = new HashSet<O>(input.size());
        transform(input, transformer, output);
        return output;
    }

    /**
     * The input must not be null here; the overloads that return a list or set check for null
     * before they reach this call.
     */
    public static <I, O> void transform(Collection<I> input,
            Transformer<I, O> transformer, Collection<O> output) {
        transform(input.iterator(), transformer, output);
    }

    /**
     * The iterator is consumed to its end, so it cannot be reused for a second pass.
     */
    public static <I, O> void transform(Iterator<I> iterator,
            Transformer<I, O> transformer, Collection<O> output) {
        while (iterator.hasNext()) {
            I value = iterator.next();
            O outputValue = transformer.transform(value);
            if (outputValue != null) {
                output.add(outputValue);
            }
        }
    }

    public static <I> List<I> filter(Collection<I> input,
            Predicate<I> predicate) {
        if (input == null) {
            return null;
        }

        // Half the input size is only an initial capacity; the list grows as more matches are
        // added.
        List<I> output = new ArrayList<I>(input.size() / 2);
        for (Iterator<I> iterator = input.iterator(); iterator.hasNext();) {
            I value = iterator.next();
            if (predicate.eval(value)) {
                output.add(value);
            }
        }
        return output;
    }

    public static <I> List<I> filter(Iterator<I> input,
            Predicate<I> predicate) {
        if (input == null) {
            return null;
        }

        List<I> output = new ArrayList<I>();
        while (input.hasNext()) {
            I value = input.next();
            if (predicate.eval(value)) {
                output.add(value);
            }
        }
        return output;
    }

    /**
     * Keeps the elements whose runtime class is cl or a subclass of it. Matching follows the
     * superclass chain only, so when cl is an interface, an object that merely implements it is
     * dropped.
     */
    public static <T> List<T> filter(List<Object> os, final Class<T> cl) {
        return transform(os, new Transformer<Object, T>() {

            @SuppressWarnings("unchecked")
            @Override
            protected T doTransform(Object o) throws Throwable {
                if (isAssignableTo(cl, o.getClass())) {
                    return (T) o;
                } else {
                    return null;
                }
            }

        });
    }

    /**
     * Starts at b and walks up its getSuperclass chain, comparing each class with a. Recursion
     * stops at a match or when getSuperclass returns null, as it does past Object.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static boolean isAssignableTo(Class a, Class b) {
        if (a.equals(b)) {
            return true;
        } else {
            Class sc = b.getSuperclass();
            if (sc == null) {
                return false;
            } else {
                return isAssignableTo(a, sc);
            }
        }
    }

}
