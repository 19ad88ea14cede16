package arc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Thin wrapper over the standard java.util.Base64 encoder; output is padded and has no line
 * breaks.
 */
public class Base64Util {

    /**
     * The Base64 form of the text's UTF-8 bytes, as HTTP Basic credentials are sent.
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
