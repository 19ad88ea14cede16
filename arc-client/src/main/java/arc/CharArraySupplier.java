package arc;

/**
 * Keeps its own copy of the characters it is given and hands out a fresh copy on each call, so a
 * caller may wipe what it gets without changing the secret.
 */
public class CharArraySupplier implements CharSupplier {

    private final char[] chars;

    public CharArraySupplier(char[] chars) {
        // The clone means later changes to the caller's array do not reach this supplier; a null
        // array throws NullPointerException.
        this.chars = chars.clone();
    }

    @Override
    public char[] getChars() {
        return chars.clone();
    }
}
