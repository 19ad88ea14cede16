package arc.xml;

/**
 * Builds an XML document.
 */
public class XmlDocMaker {

    /** The document has no root element. */
    public static class ExNoRootNode extends Exception {
        /**
         * The message is fixed, so callers give no detail.
         */
        public ExNoRootNode() {
            super("The document has no root element");
        }
    }
}
