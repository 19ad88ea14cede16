package app.util;

import arc.CharArraySupplier;

/**
 * A password kept as its own copy of the characters (see CharArraySupplier).
 */
public class CharArrayPassword extends CharArraySupplier implements CharArraySource
{
    /**
     * The given array is passed to CharArraySupplier unchanged.
     */
    public CharArrayPassword(char[] password)
    {
        super(password);
    }
}
