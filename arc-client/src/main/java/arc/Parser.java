package arc;

/**
 * Parses the text form of a value.
 */
public interface Parser<T> {
    /**
     * Declared to throw any exception, so callers must handle checked parse failures too.
     */
    T parse(String value) throws Exception;
}
