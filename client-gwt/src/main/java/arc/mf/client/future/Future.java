package arc.mf.client.future;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that arrives later. go() starts the chain from its epoch; each future's work
 * (doFutureWork) ends by calling setResult or setError, and the listeners then hear of it once
 * (later ones at once).
 */
public abstract class Future<T> {

    /**
     * _done is set once, and after that the result, error and listeners never change.
     */
    private boolean _started;
    private boolean _done;
    private T _result;
    private Throwable _error;
    private List<FutureResultOrError<T>> _listeners = new ArrayList<FutureResultOrError<T>>();
    private Object _name;
    private String _internalName;

    protected abstract void doFutureWork() throws Throwable;

    public Future<T> go() {
        // Starting the epoch runs the chain from its first step; each derivative starts when its
        // past's result arrives.
        epoch().start();
        return this;
    }

    /**
     * Does the work, once; a Throwable from it becomes the error.
     */
    void start() {
        // A second go() or start() does nothing, so the work runs at most once.
        if (!_started) {
            _started = true;
            try {
                doFutureWork();
            } catch (Throwable t) {
                // If the work already ended the future before throwing, this error is dropped,
                // because end ignores a second call.
                setError(t);
            }
        }
    }

    /**
     * The future whose go() starts the chain this one is in.
     */
    public Future<?> epoch() {
        return this;
    }

    boolean done() {
        return _done;
    }

    /**
     * Adds a listener without starting the work.
     */
    public void thenNoGo(FutureResultOrError<T> l) {
        // After the end, the listener is told at once, inside this call.
        if (_done) {
            tell(l);
        } else {
            _listeners.add(l);
        }
    }

    /**
     * Returns d, which does its work on this future's result, or takes its error.
     */
    public <R> Future<R> then(final DerivativeFuture<T, R> d) {
        d.setPast(this);
        thenNoGo(new FutureResultOrError<T>() {
            @Override
            public void result(T r) {
                // d does its work only after this future's result has arrived; it reads that
                // result through past().
                d.start();
            }

            @Override
            public boolean error(Throwable e) {
                // A failure passes down the chain without running d's work.
                d.setError(e);
                return true;
            }
        });
        return d;
    }

    /**
     * Throws the error if the future failed, or IllegalStateException if it has not ended.
     */
    public T result() throws Throwable {
        if (!_done) {
            throw new IllegalStateException("Future " + this + " has not completed");
        }
        if (_error != null) {
            throw _error;
        }
        return _result;
    }

    protected void setResult(T r) {
        end(r, null);
    }

    protected void setError(Throwable e) {
        end(null, e);
    }

    private void end(T r, Throwable e) {
        // Only the first setResult or setError counts.
        if (_done) {
            return;
        }
        _done = true;
        _result = r;
        _error = e;
        List<FutureResultOrError<T>> ls = _listeners;
        // Set to null after the end. thenNoGo checks _done first, so no listener is added later.
        _listeners = null;
        for (FutureResultOrError<T> l : ls) {
            tell(l);
        }
    }

    private void tell(FutureResultOrError<T> l) {
        // A null error means success, so setError(null) is reported as a result of null.
        if (_error == null) {
            l.result(_result);
        } else {
            l.error(_error);
        }
    }

    /**
     * A plain future cannot be aborted: the listener hears COMPLETED if it has ended, and
     * ABORT_NOT_SUPPORTED otherwise.
     */
    public void doAbort(FutureAbortListener l) {
        if (l != null) {
            l.aborted(_done ? FutureAbortListener.Outcome.COMPLETED
                    : FutureAbortListener.Outcome.ABORT_NOT_SUPPORTED, null);
        }
    }

    public Future<T> setName(Object name) {
        _name = name;
        return this;
    }

    public String name() {
        return _name == null ? null : _name.toString();
    }

    protected void setInternalName(String name) {
        _internalName = name;
    }

    /**
     * Appends f to a list being built in sb, after ", " unless sb ends with a space.
     */
    protected void toStringAppend(StringBuffer sb, Future f) {
        // For example, appending A then B gives "A, B", but after text ending in a space no comma
        // is added.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
            sb.append(", ");
        }
        sb.append(f);
    }

    @Override
    public String toString() {
        // An internal name takes precedence over the name set with setName.
        if (_internalName != null) {
            return _internalName;
        }
        return _name == null ? super.toString() : name();
    }
}
