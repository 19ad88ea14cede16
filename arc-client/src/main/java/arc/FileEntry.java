package arc;

import java.io.File;

/**
 * A cursor over one file, used to match a single file against terms.
 */
public class FileEntry extends FileCompileCallback {

    /**
     * Adds nothing to FileCompileCallback; only the type differs.
     */
    public FileEntry(File file) {
        super(file);
    }
}
