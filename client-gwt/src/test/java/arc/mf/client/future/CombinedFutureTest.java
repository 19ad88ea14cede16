/*
 * Checks CombinedFuture with parts that the test completes by hand. Results come back in the order
 * the parts were given, not the order they arrived, and an error is held back until every part has
 * arrived. An empty combination is done at once, and an abort reports a single outcome that sums
 * up the parts. Pending stands in for a request waiting for its reply, and Outcomes records each
 * outcome its listener is given.
 */
package arc.mf.client.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CombinedFutureTest {

    /**
     * Ends only when the test says so, like a request waiting for its reply.
     */
    private static class Pending extends AbortableFuture<String> {
        /**
         * Set by doFutureWork, so a test can see that go on the combination started this part.
         */
        boolean started;
        boolean abortable = true;

        @Override
        protected void doFutureWork() {
            started = true;
        }

        @Override
        protected void doAbortFutureWork(FutureAbortListener l) {
            // When abortable is true, the part also ends with an error before it reports ABORTED;
            // when false, it reports only ABORT_NOT_SUPPORTED.
            if (abortable) {
                setError(new Exception("aborted"));
                l.aborted(FutureAbortListener.Outcome.ABORTED, null);
            } else {
                l.aborted(FutureAbortListener.Outcome.ABORT_NOT_SUPPORTED, null);
            }
        }

        void arrive(String r) {
            setResult(r);
        }
    }

    private static class Outcomes implements FutureAbortListener {
        List<Outcome> list = new ArrayList<Outcome>();

        @Override
        public void aborted(Outcome outcome, Throwable ae) {
            list.add(outcome);
        }
    }

    @Test
    public void waitsForAllThenGivesTheResultsInOrder() throws Throwable {
        Pending a = new Pending(), b = new Pending();
        @SuppressWarnings("unchecked")
        CombinedFuture<String> c = new CombinedFuture<String>(a, b);
        // thenReturn gives a future of the list of results, and go on it starts both parts.
        Future<List<String>> all = c.thenReturn();
        all.go();
        assertTrue(a.started && b.started);
        b.arrive("B");
        // With only b arrived, the combination is not done yet.
        assertFalse(c.done());
        a.arrive("A");
        // The combination's own result is itself, and the list keeps a before b even though b
        // arrived first.
        assertSame(c, c.result());
        assertEquals(Arrays.asList("A", "B"), all.result());
    }

    @Test
    public void anErrorIsGivenOnceAllHaveArrived() throws Throwable {
        Pending a = new Pending(), b = new Pending();
        @SuppressWarnings("unchecked")
        Future<List<String>> all = new CombinedFuture<String>(a, b).thenReturn();
        Exception e = new Exception("a failed");
        // a fails first, but all stays not done until b arrives; result then rethrows that same
        // exception.
        a.setError(e);
        assertFalse(all.done());
        b.arrive("B");
        try {
            all.result();
        } catch (Exception t) {
            assertSame(e, t);
            return;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void anEmptyCombinationHasArrivedAtOnce() throws Throwable {
        // With no parts, the result is there without any call to go.
        CombinedFuture<String> c = new CombinedFuture<String>(new ArrayList<Future<String>>());
        assertSame(c, c.result());
    }

    @Test
    public void abortAllSummarisesTheOutcomes() {
        Pending a = new Pending(), b = new Pending();
        @SuppressWarnings("unchecked")
        CombinedFuture<String> c = new CombinedFuture<String>(a, b);
        a.arrive("A");
        Outcomes o = new Outcomes();
        // a has already arrived and b is pending, so the single outcome reported is ABORTED.
        c.doAbort(o);
        assertEquals(Arrays.asList(FutureAbortListener.Outcome.ABORTED), o.list);

        Pending d = new Pending(), e = new Pending();
        @SuppressWarnings("unchecked")
        CombinedFuture<String> both = new CombinedFuture<String>(d, e);
        d.arrive("D");
        e.arrive("E");
        o = new Outcomes();
        // Both parts have arrived, so abortAll reports COMPLETED.
        CombinedFuture.abortAll(both.futures(), o);
        assertEquals(Arrays.asList(FutureAbortListener.Outcome.COMPLETED), o.list);

        Pending f = new Pending();
        f.abortable = false;
        @SuppressWarnings("unchecked")
        CombinedFuture<String> cf = new CombinedFuture<String>(f);
        o = new Outcomes();
        // One part that cannot be aborted makes the summary ABORT_NOT_SUPPORTED.
        cf.doAbort(o);
        assertEquals(Arrays.asList(FutureAbortListener.Outcome.ABORT_NOT_SUPPORTED), o.list);
    }
}
