/*
 * Plain JUnit checks of ListUtil, CollectionUtil, Transform, SetUtil and ArraySet: moving an
 * element within a list, ordered versus unordered equality, transforming and filtering by
 * predicate or class, and sets that keep one of each value. abcd builds a new list on each call
 * because move changes its list in place.
 */
package arc.mf.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CollectionHelpersTest {

    private static List<String> abcd() {
        return ListUtil.list("a", "b", "c", "d");
    }

    @Test
    public void moveInsertsBeforeTheTargetIndex() {
        List<String> l = abcd();
        // Moving from 0 to 3 takes "a" out and inserts it before "d", the element that was at
        // index 3, giving b, c, a, d.
        ListUtil.move(l, 0, 3);
        assertEquals(Arrays.asList("b", "c", "a", "d"), l);
        l = abcd();
        // Moving from 3 to 1 takes "d" out and puts it at index 1, giving a, d, b, c.
        ListUtil.move(l, 3, 1);
        assertEquals(Arrays.asList("a", "d", "b", "c"), l);
        // Moving any element to its own index leaves the list as it was.
        for (int i = 0; i < 4; i++) {
            l = abcd();
            ListUtil.move(l, i, i);
            assertEquals(abcd(), l);
        }
    }

    @Test
    public void listEqualityIsOrderedCollectionEqualityIsNot() {
        assertTrue(ListUtil.equals(abcd(), abcd()));
        assertFalse(ListUtil.equals(abcd(), ListUtil.list("b", "a", "c", "d")));
        // CollectionUtil ignores order but not size, and null is unequal to a list.
        assertTrue(CollectionUtil.equals(abcd(), ListUtil.list("d", "c", "b", "a")));
        assertFalse(CollectionUtil.equals(abcd(), ListUtil.list("a", "b", "c")));
        assertFalse(CollectionUtil.equals(null, abcd()));
    }

    @Test
    public void transformDropsNullResultsAndAppliesThePredicateFirst() {
        Transformer<String, Integer> vowelIndex = new Transformer<String, Integer>() {
            @Override
            protected Integer doTransform(String s) {
                // The whole string is searched in "aeiou", so only "a" finds an index (0); every
                // other letter gives null.
                int i = "aeiou".indexOf(s);
                return i < 0 ? null : i;
            }
        };
        // The null results are dropped, so only the 0 for "a" is left.
        assertEquals(Arrays.asList(0), Transform.transform(abcd(), vowelIndex));
        Predicate<String> notA = new Predicate<String>() {
            @Override
            protected boolean doEval(String s) {
                return !s.equals("a");
            }
        };
        assertEquals(Arrays.asList("b", "c", "d"), Transform.filter(abcd(), notA));
        // The predicate runs first and removes "a", so nothing is left to map to an index.
        assertEquals(Arrays.asList(), Transform.transform(abcd(), notA, vowelIndex));
        // A null list gives null, not an empty list.
        assertNull(Transform.transform((List<String>) null, vowelIndex));
    }

    @Test(expected = RuntimeException.class)
    public void aCheckedErrorInAPredicateComesOutUnchecked() {
        Transform.filter(abcd(), new Predicate<String>() {
            @Override
            protected boolean doEval(String s) throws Throwable {
                // The checked exception from doEval has to come out of filter as a
                // RuntimeException.
                throw new Exception(s);
            }
        });
    }

    @Test
    public void filterByClassKeepsInstancesOfTheClassAndItsSubclasses() {
        List<Object> os = ListUtil.<Object>list("x", 1, 2.5, 3L);
        // Integer, Double and Long all pass as subclasses of Number, and they keep their order in
        // the list.
        assertEquals(Arrays.asList(1, 2.5, 3L), Transform.filter(os, Number.class));
        assertEquals(Arrays.asList("x"), Transform.filter(os, String.class));
    }

    @Test
    public void setsKeepOneOfEachValue() {
        Set<String> s = SetUtil.asSet("a", "b", "a");
        assertEquals(2, s.size());
        Set<String> d = SetUtil.subtract(new HashSet<String>(abcd()), s);
        // subtract returns an ArraySet holding only c and d.
        assertTrue(d instanceof ArraySet);
        assertEquals(new HashSet<String>(Arrays.asList("c", "d")), new HashSet<String>(d));

        ArraySet<String> as = new ArraySet<String>();
        assertTrue(as.add("a"));
        // add returns false for a value already held; addAll returns true because b, c and d are
        // new.
        assertFalse(as.add("a"));
        assertTrue(as.addAll(abcd()));
        // toString follows the order of insertion, and hashCode equals that of a HashSet with the
        // same values.
        assertEquals("[a, b, c, d]", as.toString());
        assertEquals(new HashSet<String>(abcd()).hashCode(), as.hashCode());
    }

    @Test
    public void arraySetFromACollectionKeepsOneOfEachValue() {
        ArraySet<String> as = new ArraySet<String>(ListUtil.list("a", "b", "a"));
        assertEquals(2, as.size());
        // Building from a list with "a" twice keeps one "a", so a single remove leaves none.
        as.remove("a");
        assertFalse(as.contains("a"));
    }

    @Test
    public void arraySetEqualsAnySetOfTheSameValues() {
        ArraySet<String> as = new ArraySet<String>(abcd());
        assertTrue(as.equals(new HashSet<String>(abcd())));
        // Equality ignores order, but a set with fewer values is unequal.
        assertTrue(as.equals(new ArraySet<String>(ListUtil.list("d", "c", "b", "a"))));
        assertFalse(as.equals(new ArraySet<String>(ListUtil.list("a", "b", "c"))));
    }
}
