package arc.xml;

/**
 * An XML document.
 */
public class XmlDoc {

    /** An XML path is not well formed. */
    public static class ExInvalidPathSyntax extends Exception {
        public ExInvalidPathSyntax(String message) {
            super(message);
        }
    }
}
