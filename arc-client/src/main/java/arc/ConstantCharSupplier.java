package arc;

import app.util.CharArrayProvider;

/**
 * Hands out the array it was given (see CharArrayProvider).
 */
public class ConstantCharSupplier extends CharArrayProvider {

    /**
     * The passed array's contents are what gets handed out, so it must stay unchanged while this
     * supplier is in use.
     */
    public ConstantCharSupplier(char[] chars) {
        super(chars);
    }
}
