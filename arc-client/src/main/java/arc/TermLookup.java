package arc;

/**
 * Access to the terms of a dictionary.
 */
public interface TermLookup {

    /**
     * Whether the dictionary holds the term at all, in any format.
     */
    boolean contains(String term);

    /**
     * Whether the dictionary can format terms in the given format.
     */
    boolean isValid(String format);

    /**
     * The term in the given format, or null when the dictionary has none for it.
     */
    String format(String term, String format, String language);
}
