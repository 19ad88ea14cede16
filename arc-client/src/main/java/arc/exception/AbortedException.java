package arc.exception;

import java.io.IOException;

/**
 * A transfer was aborted by its caller.
 */
public class AbortedException extends IOException {
    /**
     * As an IOException, it can pass through stream code that declares only IOException.
     */
    public AbortedException() {
        super("Aborted");
    }
}
