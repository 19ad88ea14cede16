package arc;

import java.io.File;

/**
 * Where a key store is and how to open it.
 */
public interface KeyStoreConfig {

    /**
     * The key store type, or null for the platform's default type.
     */
    String type();

    File file();

    /**
     * The password comes as a supplier of characters rather than a String.
     */
    CharSupplier password();
}
