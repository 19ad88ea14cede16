package arc.mf.client.future;

/**
 * Told how a future ended: its result, or its error.
 */
public interface FutureResultOrError<T> {

    /**
     * Called with the value when the future completes without error.
     */
    void result(T r);

    /**
     * @return true if the error was handled here.
     */
    boolean error(Throwable e);
}
