package arc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the head of an HTTP message line by line and each line token by token. Bytes are taken
 * one at a time, so after the blank line that ends the head the stream sits at the first byte of
 * the body (or of the tunnelled data).
 */
public class ResponseStream {

    private final InputStream in;
    private String line;
    private int pos;
    private boolean endOfHead;

    public ResponseStream(InputStream in) {
        this.in = in;
    }

    /**
     * Starts a new head.
     */
    public void begin() {
        line = null;
        pos = 0;
        endOfHead = false;
    }

    /**
     * Reads the next line of the head; false at the blank line that ends it or at the end of the
     * stream.
     */
    public boolean hasLine() throws IOException {
        // Once the blank line has been seen, later calls read nothing until begin is called.
        if (endOfHead) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // Each byte becomes one char, which matches the one-byte-per-char text that RawWriter
            // writes.
            sb.append((char) c);
        }
        // Accepts both CRLF and bare LF line endings by dropping a trailing CR.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
            sb.setLength(sb.length() - 1);
        }
        line = sb.toString();
        pos = 0;
        // End of stream with nothing read also gives an empty line, so it ends the head the same
        // way.
        if (line.isEmpty()) {
            endOfHead = true;
            return false;
        }
        return true;
    }

    /**
     * The next token of the current line, up to white space, or null at the end of the line.
     */
    public String nextToken() {
        skipSpace();
        // A null line means hasLine has not been called since begin.
        if (line == null || pos == line.length()) {
            return null;
        }
        int start = pos;
        while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        return line.substring(start, pos);
    }

    /**
     * The rest of the current line without its surrounding white space, or null if nothing is
     * left.
     */
    public String restOfLine() {
        skipSpace();
        if (line == null || pos == line.length()) {
            return null;
        }
        // trim also drops trailing white space. pos moves to the end, so later calls on this line
        // return null.
        String rest = line.substring(pos).trim();
        pos = line.length();
        return rest;
    }

    private void skipSpace() {
        while (line != null && pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
    }

    /**
     * The stream the head was read from, positioned after what has been read.
     */
    public InputStream inputStream() {
        return in;
    }
}
