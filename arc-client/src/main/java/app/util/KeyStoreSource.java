package app.util;

import arc.KeyStoreConfig;

/**
 * KeyStoreConfig under this package's name.
 */
public interface KeyStoreSource extends KeyStoreConfig
{
}
