/*
 * Names a key store file, its optional type and a supplier for its password, and returns each of
 * them unchanged.
 */
package arc;

import java.io.File;

/**
 * A key store kept in a file.
 */
public class FileKeyStoreConfig implements KeyStoreConfig {

    private final String type;
    private final File file;
    private final CharSupplier password;

    public FileKeyStoreConfig(File file, CharSupplier password) {
        // The type is left null.
        this(null, file, password);
    }

    public FileKeyStoreConfig(String type, File file, CharSupplier password) {
        this.type = type;
        this.file = file;
        // The supplier is kept as given, so the password is read only when a caller asks for it.
        this.password = password;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public File file() {
        return file;
    }

    @Override
    public CharSupplier password() {
        return password;
    }
}
