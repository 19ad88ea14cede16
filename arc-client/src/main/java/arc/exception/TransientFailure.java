package arc.exception;

/**
 * A failure that may not happen again: the work can be retried.
 */
public class TransientFailure extends Exception {
    /**
     * The compiler's retry loops catch this and attempt the work again.
     */
    public TransientFailure(Throwable cause) {
        super(cause);
    }
}
