package arc.mf.client;

/**
 * Receives the result of aborting a service request.
 */
public interface ServiceAbortHandler {

    /**
     * There are only two outcomes, so a handler that gets FAILED should read the error argument.
     */
    enum Outcome {

        /**
         * The service was aborted.
         */
        ABORTED,

        /**
         * The abort failed.
         */
        FAILED
    }

    /**
     * @param outcome
     * @param error
     *            Set when the outcome is FAILED. Null otherwise.
     */
    public void abort(Outcome outcome, Throwable error);
}
