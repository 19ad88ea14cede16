package arc.mf.client.future;

/**
 * A future whose work can be aborted until it has ended.
 */
public abstract class AbortableFuture<T> extends Future<T> {

    @Override
    protected abstract void doFutureWork() throws Throwable;

    /**
     * Stops the work and tells l the outcome.
     */
    protected abstract void doAbortFutureWork(FutureAbortListener l);

    @Override
    public void doAbort(FutureAbortListener l) {
        // Once the work has ended there is nothing to stop, so the listener hears COMPLETED as for
        // a plain future.
        if (done()) {
            super.doAbort(l);
        } else {
            doAbortFutureWork(l);
        }
    }
}
