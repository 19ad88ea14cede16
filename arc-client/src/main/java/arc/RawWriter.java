package arc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the text of an HTTP head to a stream, one byte per character.
 */
public class RawWriter {

    private final OutputStream out;

    public RawWriter(OutputStream out) {
        this.out = out;
    }

    public void print(String text) throws IOException {
        // ISO-8859-1 turns each char below 256 into one byte. Any other char becomes '?'.
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Pushes what has been printed out to the peer.
     */
    public void send() throws IOException {
        // Printed text may still be held by the wrapped stream until this flush.
        out.flush();
    }
}
