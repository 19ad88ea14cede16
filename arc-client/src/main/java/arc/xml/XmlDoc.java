package arc.xml;

import arc.XmlElement;

import java.io.IOException;

/**
 * An XML document.
 */
public class XmlDoc {

    private XmlElement root;

    /**
     * Parses the text as this document.
     */
    public void parse(String xml) throws IOException {
        // If parsing throws, the assignment never runs and the earlier root is kept.
        root = XmlElement.parse(xml);
    }

    /**
     * The root element, or null before a document is parsed.
     */
    public XmlElement root() {
        return root;
    }

    /** An XML path is not well formed. */
    public static class ExInvalidPathSyntax extends Exception {
        public ExInvalidPathSyntax(String message) {
            super(message);
        }
    }
}
