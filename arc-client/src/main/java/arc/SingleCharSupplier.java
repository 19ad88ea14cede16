package arc;

/**
 * This provides the ability to supply a single character.
 *
 */
public class SingleCharSupplier implements CharSupplier {

    /**
     * One shared array is returned, so any change a caller makes to it is seen by every later
     * caller.
     */
    private static final char[] SEPARATOR_CHARS = { 'z' };

    @Override
    public char[] getChars() {
        return SEPARATOR_CHARS;
    }
}
