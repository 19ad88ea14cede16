package arc.message;

/**
 * A DIME record.
 */
public class DimeRecord {

    /** The bytes do not follow the DIME format. */
    public static class ExInvalidDIMEFormat extends Exception {
        public ExInvalidDIMEFormat(String message) {
            super(message);
        }
    }
}
