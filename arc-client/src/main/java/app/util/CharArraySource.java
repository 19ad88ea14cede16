package app.util;

import arc.CharSupplier;

/**
 * CharSupplier under this package's name.
 */
public interface CharArraySource extends CharSupplier
{
}
