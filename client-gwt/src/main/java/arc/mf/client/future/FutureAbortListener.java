package arc.mf.client.future;

/**
 * Receives the result of asking a future to abort.
 */
public interface FutureAbortListener {

    /**
     * For future aborts, keep track of what the outcome is.
     */
    enum Outcome {

        /**
         * The abort was successful.
         */
        ABORTED,

        /**
         * The event completed before the abort could take effect.
         */
        COMPLETED,

        /**
         * The operation failed in aborting.
         */
        FAILED,

        /**
         * The event didn't even try to abort, because this future doesn't
         * support it.
         */
        ABORT_NOT_SUPPORTED;

        /**
         * Useful for predicates, returns true if the outcome is terminal.
         * 
         * @return true if completed, failed or aborted.
         */
        public boolean terminated() {
            // ABORT_NOT_SUPPORTED is not terminal, since no abort was attempted.
            switch (this) {
            case ABORTED:
            case COMPLETED:
            case FAILED:
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Called with the status of the abort.
     * 
     * @param outcome
     * @param ae
     *            Set if the outcome is to record a FAILED outcome. Null
     *            otherwise.
     */
    void aborted(Outcome outcome, Throwable ae);

}
