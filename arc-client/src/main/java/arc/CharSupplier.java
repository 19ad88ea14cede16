package arc;

/**
 * Supplies a secret as characters, so it need not be held as a String.
 */
public interface CharSupplier {

    /**
     * Whether wiping the returned array clears the stored secret depends on the implementation.
     */
    char[] getChars();
}
