package arc;

import java.io.File;

/**
 * The local file an asset's content comes from.
 */
public class FileDataSource {

    /**
     * The file is kept as given; whether it exists is not checked here.
     */
    private final File file;

    public FileDataSource(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }
}
