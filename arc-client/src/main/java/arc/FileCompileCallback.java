package arc;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A cursor over a list of files; by default the one root of a compile, whose folders the
 * compiler then walks itself.
 */
public class FileCompileCallback implements CompileCallback {

    private final List files;
    private int index;
    private boolean taken;

    public FileCompileCallback(File root) {
        this(Collections.singletonList(root));
    }

    protected FileCompileCallback(List files) {
        this.files = files;
        this.index = 0;
        this.taken = false;
    }

    @Override
    public boolean hasNext() {
        // A file fetched by getFile is passed over on the next hasNext. If skip already moved past
        // it, it is not skipped twice.
        if (this.taken) {
            skip();
        }
        return this.index < this.files.size();
    }

    @Override
    public File getFile() {
        // Past the end this returns null and leaves taken unchanged.
        if (this.index >= this.files.size()) {
            return null;
        }
        this.taken = true;
        return (File) this.files.get(this.index);
    }

    @Override
    public void skip() {
        // Also advances past a file that was never fetched.
        this.index++;
        this.taken = false;
    }

    @Override
    public File next() {
        return hasNext() ? getFile() : null;
    }
}
