package arc.mf.client.future;

/**
 * A future that does its work on the result of another (its past), once that has arrived; see
 * Future.then.
 */
public abstract class DerivativeFuture<P, R> extends Future<R> {

    private Future<P> _past;

    void setPast(Future<P> past) {
        _past = past;
    }

    public Future<P> past() {
        return _past;
    }

    @Override
    public Future<?> epoch() {
        // Walks back to the first future of the chain. _past must already be set, as then() does.
        return _past.epoch();
    }
}
