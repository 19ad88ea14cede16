package arc.xml.xpath;

/**
 * An XPath expression.
 */
public class XPath {

    /** The expression cannot be evaluated. */
    public static class ExInvalid extends Exception {
        /**
         * Static, so it is made without an XPath instance.
         */
        public ExInvalid(String message) {
            super(message);
        }
    }
}
