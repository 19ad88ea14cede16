package app.util;

import arc.FileCompileCallback;

import java.io.File;
import java.util.List;

/**
 * The file cursor under the name the app classes use: over the root of a tree, whose folders the
 * compiler walks itself, or over a list of files.
 */
public class FileTreeCursor extends FileCompileCallback implements FileCursor {

    public FileTreeCursor(File root) {
        super(root);
    }

    public FileTreeCursor(List<File> files) {
        super(files);
    }
}
