package arc;

import java.util.List;

/**
 * A dictionary of symbolic names and the values they stand for.
 */
public interface SymbolDictionary {

    boolean contains(String term);

    /**
     * The value of the term, or null when it is not a term.
     */
    Object lookupValue(String term);

    /**
     * The list is untyped; its element type is not fixed by the signature.
     */
    List getTerms();

    /**
     * The term for the symbolic value, or null when there is none.
     */
    String formatSymbol(SymbolicValue value);

    /**
     * Whether two (possibly null) dictionaries are the same.
     */
    static boolean same(SymbolDictionary a, SymbolDictionary b) {
        // Sameness is whatever ObjectUtil.equal decides.
        return ObjectUtil.equal(a, b);
    }
}
