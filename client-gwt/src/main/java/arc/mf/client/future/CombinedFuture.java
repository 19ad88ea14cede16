/*
 * Completes once every wrapped future has delivered a result or an error, using itself as the
 * result, so callers can wait on a group of futures and then read all their results. The
 * constructor attaches a listener to each inner future, and each arrival bumps a counter. When the
 * count reaches the collection size, the first error seen, if any, becomes this future's error.
 * Running it starts each inner future's epoch, and aborting it forwards the abort to every inner
 * future and folds their outcomes into one report.
 */
package arc.mf.client.future;

import arc.mf.client.util.ListUtil;
import arc.mf.client.util.Transform;
import arc.mf.client.util.Transformer;

import java.util.Collection;
import java.util.List;

/**
 * A compound class that is a future, but wraps other futures.
 * 
 * 
 * @param <T>
 *            return type for list of inner futures.
 */
public class CombinedFuture<T> extends AbortableFuture<CombinedFuture<T>> {

    /**
     * The size of this collection is the number of arrivals awaited, so it must not change after
     * construction.
     */
    private Collection<Future<T>> _fs;
    /**
     * Count of inner futures that have arrived, whether with a result or an error.
     */
    private int _nbr;
    /**
     * The first error from any inner future; later errors are dropped, but they still count as
     * arrivals.
     */
    private Throwable _e;

    @SuppressWarnings("unchecked")
    public CombinedFuture(Future<T>... fs) {
        this(ListUtil.list(fs));
    }

    public CombinedFuture(Collection<Future<T>> fs) {
        _fs = fs;
        // With no inner futures nothing would ever arrive, so the result is set at once.
        if (_fs.size() == 0) {
            setResult(this);
        } else {
            try {
                for (Future f : fs) {
                    f.thenNoGo(new FutureResultOrError() {

                        @Override
                        public void result(Object r) {
                            futureHasArrived();
                        }

                        @Override
                        public boolean error(Throwable e) {
                            if (_e == null) {
                                _e = e;
                            }
                            futureHasArrived();
                            return false;
                        }
                    });
                }
            } catch (Throwable t) {
                // If attaching a listener throws, the combined future fails with that exception.
                setError(t);
            }
        }
    }

    private void futureHasArrived() {
        _nbr++;
        // For example, with three futures the first two arrivals return here, and the third
        // settles the combined future.
        if (_nbr != _fs.size()) {
            return;
        }
        if (_e == null) {
            setResult(this);
        } else {
            setError(_e);
        }
    }

    public Collection<? extends Future<T>> futures() {
        return _fs;
    }

    /**
     * List all the internal results.
     * 
     * @return list of all the internal future results.
     */
    public List<T> results() {
        // Maps each inner future to its result, in the collection's iteration order.
        return Transform.transform(_fs, new Transformer<Future<T>, T>() {

            @Override
            protected T doTransform(Future<T> f) throws Throwable {
                return f.result();
            }
        });
    }

    @Override
    protected void doFutureWork() throws Throwable {
        for (Future f : _fs) {
            f.epoch().go();
        }
    }

    /**
     * Aborts every future in a collection and reports a single combined outcome to the listener.
     */
    private static class AbortAll implements FutureAbortListener {

        private Collection<? extends Future> _fs;
        private int _nb = 0;
        private int _nbCompleted = 0;
        private FutureAbortListener _l;

        public AbortAll(Collection<? extends Future> fs, FutureAbortListener l) {
            _fs = fs;
            _l = l;
        }

        public void abort() {
            for (Future f : _fs) {
                f.doAbort(this);
            }
        }

        /**
         * ABORTED and COMPLETED count toward the total, while FAILED and ABORT_NOT_SUPPORTED go
         * straight to the listener uncounted. If any future reports one of those, the total never
         * reaches the size and no final report is sent. Otherwise the final report is COMPLETED
         * only when every future had already completed, and ABORTED if at least one was actually
         * aborted.
         */
        public void aborted(FutureAbortListener.Outcome outcome, Throwable ae) {
            switch (outcome) {
            case ABORTED:
                _nb++;
                break;
            case COMPLETED:
                _nb++;
                _nbCompleted++;
                break;
            case FAILED:
                if (_l != null) {
                    _l.aborted(outcome, ae);
                }
                break;
            case ABORT_NOT_SUPPORTED:
                if (_l != null) {
                    _l.aborted(outcome, ae);
                }
                break;
            }
            if (_nb == _fs.size()) {
                if (_nbCompleted == _nb) {
                    if (_l != null) {
                        _l.aborted(FutureAbortListener.Outcome.COMPLETED, null);
                    }
                } else {
                    if (_l != null) {
                        _l.aborted(FutureAbortListener.Outcome.ABORTED, null);
                    }
                }
            }
        }
    }

    @Override
    protected void doAbortFutureWork(FutureAbortListener l) {
        abortAll(_fs, l);
    }

    protected static void abortAll(Collection<? extends Future> fs, FutureAbortListener l) {
        new AbortAll(fs, l).abort();
    }

    public Future<CombinedFuture<T>> setName(Object name, Object creator) {
        super.setName(name);
        // Builds an internal name of the form "name [combines: ...]" that lists each inner future.
        StringBuffer sb = new StringBuffer(name());
        sb.append(" [combines: ");
        for (Future f : futures()) {
            toStringAppend(sb, f);
        }
        sb.append("]");
        setInternalName(sb.toString());
        return this;
    }

    /**
     * Transform the future to return the list of results in place.
     * @return List of outcomes from the internal futures.
     */
    public Future<List<T>> thenReturn() {
        // Chains a step that, once this future completes, yields the list of inner results.
        return then(new DerivativeFuture<CombinedFuture<T>, List<T>>() {
            @Override
            protected void doFutureWork() throws Throwable {
                setResult(past().result().results());
            }
        });
    }
}
