package arc.network;

import java.io.IOException;

/**
 * A network I/O failure: the connection can no longer be used.
 */
public class ExIO extends IOException {
    /**
     * An IOException; DimeRecord throws it for malformed or cut-short records.
     */
    public ExIO(String message) {
        super(message);
    }
}
