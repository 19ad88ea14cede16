package arc.exception;

import java.io.IOException;

/**
 * An I/O failure that may not happen again: the work can be retried.
 */
public class TransientIOFailure extends IOException {
    /**
     * An IOException as well, which the compiler's retry loops catch separately and retry.
     */
    public TransientIOFailure(Throwable cause) {
        super(cause);
    }
}
