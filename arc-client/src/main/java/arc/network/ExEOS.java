package arc.network;

import java.io.IOException;

/**
 * The stream ended before the data it should hold.
 */
public class ExEOS extends IOException {
    /**
     * An IOException, so callers catching IOException handle it too.
     */
    public ExEOS() {
        super("Unexpected end of stream");
    }
}
