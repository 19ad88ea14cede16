/*
 * Builds a file key store configuration from a file and a password source, with or without a key
 * store type, passing each straight to FileKeyStoreConfig.
 */
package app.util;

import arc.FileKeyStoreConfig;

import java.io.File;

/**
 * FileKeyStoreConfig under this package's names.
 */
public class KeyStoreFile extends FileKeyStoreConfig implements KeyStoreSource
{
    public KeyStoreFile(File file, CharArraySource password)
    {
        super(file, password);
    }

    public KeyStoreFile(String type, File file, CharArraySource password)
    {
        super(type, file, password);
    }
}
