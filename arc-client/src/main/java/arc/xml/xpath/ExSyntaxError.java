package arc.xml.xpath;

/**
 * An XPath expression is not well formed.
 */
public class ExSyntaxError extends Exception {
    /**
     * Checked exception: callers must catch or declare it.
     */
    public ExSyntaxError(String message) {
        super(message);
    }
}
